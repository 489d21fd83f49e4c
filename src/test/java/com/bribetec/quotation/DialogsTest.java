package com.bribetec.quotation;

import static android.content.DialogInterface.*;
import static com.bribetec.quotation.TestSupport.*;
import static com.bribetec.quotation.util.StorageUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bribetec.quotation.util.PriceUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** All views of the latest dialog of type c, in tree order. */
    private static <T extends View> List<T> all(Class<T> c) {
        List<T> out = new ArrayList<>();
        walk(dialog().getWindow().getDecorView(), c, out);
        return out;
    }

    private static <T extends View> void walk(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            walk(((ViewGroup) v).getChildAt(i), c, out);
    }

    private static Button button(String text, int nth) {
        List<Button> b = new ArrayList<>();
        for (Button x : all(Button.class)) if (x.getText().toString().equals(text)) b.add(x);
        return b.get(nth < 0 ? b.size() + nth : nth);
    }

    private static void edit(int i, String text) { all(EditText.class).get(i).setText(text); }

    @Test
    public void clearKeepsSettings() {
        saveWordDir(ctx, "/w");
        saveRecentFiles(ctx, Arrays.asList("/r.png"));
        savePriceRules(ctx, Arrays.asList(new PriceUtils.PriceRule("窗", Arrays.asList("9"))));
        MainActivity a = start();
        type(groupName(a, 0), "厨房");
        type(item(a, 0, 0, 0), "柜体");
        type(infoField(a, 0), "张三");
        click(a, R.id.btn_clear);
        press(BUTTON_POSITIVE);
        assertEquals(3, itemCount(a));
        assertEquals("", groupName(a, 0).getText().toString());
        assertEquals("", item(a, 0, 0, 0).getText().toString());
        assertEquals("", infoField(a, 0).getText().toString());
        assertEquals(1, loadGroups(ctx).size());
        assertEquals("/w", loadWordDir(ctx));
        assertEquals("[/r.png]", loadRecentFiles(ctx).toString());
        assertEquals("窗", loadPriceRules(ctx).get(0).keyword);
        assertEquals(1, loadSizeFormulas(ctx).size());
    }

    @Test
    public void viewOpensRecentFileByType() {
        String[] recent = {"/d/a.docx", "/d/b.png"};
        saveRecentFiles(ctx, Arrays.asList(recent));
        MainActivity a = start();
        String[] types = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/png"};
        for (int i = 0; i < 2; i++) {
            click(a, R.id.btn_view);
            dialog().getListView().performItemClick(null, i, i);
            idle();
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(types[i], it.getType());
            assertEquals("content://com.bribetec.quotation.fileprovider/root" + recent[i], it.getDataString());
        }
    }

    @Test
    public void foldersAreStoredAndUsedForExport() throws Exception {
        File w = tmp.newFolder(), img = tmp.newFolder();
        MainActivity a = start();
        click(a, R.id.btn_settings);
        assertEquals("图片导出目录", all(EditText.class).get(1).getHint().toString());
        edit(0, " " + w + " ");
        edit(1, img.getPath());
        press(BUTTON_POSITIVE);
        assertEquals(w.getPath(), loadWordDir(ctx));
        assertEquals(img.getPath(), loadImageDir(ctx));
        click(a, R.id.btn_export_image);
        assertTrue(img.list()[0].endsWith(".png"));
    }

    @Test
    public void priceRulesEditedAndUsed() {
        MainActivity a = start();
        click(a, R.id.btn_price_settings);
        edit(0, "木门");
        edit(1, "288");
        button("添加规则", 0).performClick();
        edit(12 * 11, "窗帘");
        edit(12 * 11 + 1, "99");
        button("删除", 1).performClick();
        press(BUTTON_POSITIVE);
        List<PriceUtils.PriceRule> r = loadPriceRules(ctx);
        assertEquals(12, r.size());
        assertEquals("木门 [288, 320, 380, 450, , , , , , ]", r.get(0).keyword + " " + r.get(0).prices);
        assertEquals("石英石", r.get(1).keyword);
        assertEquals("窗帘 [99, , , , , , , , , ]", r.get(11).keyword + " " + r.get(11).prices);
        click(a, R.id.btn_auto_price);
        type(item(a, 0, 0, 0), "窗帘");
        assertEquals("99", item(a, 0, 0, 3).getText().toString());
    }

    @Test
    public void sizeFormulaAddedAndUsed() {
        MainActivity a = start();
        click(a, R.id.btn_size_formula);
        button("添加公式", 0).performClick();
        button("尺寸样式", -1).performClick();
        edit(3, "柜");
        edit(5, "A*B*2");
        press(BUTTON_POSITIVE);
        List<Map<String, Object>> f = loadSizeFormulas(ctx);
        assertEquals("{mode=关键词, formula=A*B*2, style=, keyword=柜, enabled=true}", f.get(1).toString());
        type(groupName(a, 0), "橱柜");
        type(item(a, 0, 0, 1), "2x3");
        assertEquals("12.0", item(a, 0, 0, 2).getText().toString());
    }

    @Test
    public void feedbackOpensAddress() {
        MainActivity a = start();
        click(a, R.id.btn_feedback);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://quotation.example/feedback.php", it.getDataString());
    }

    @Test
    public void cancelChangesNothing() {
        MainActivity a = start();
        click(a, R.id.btn_price_settings);
        edit(0, "木门");
        button("删除", 0).performClick();
        press(BUTTON_NEGATIVE);
        type(groupName(a, 0), "厨房");
        List<PriceUtils.PriceRule> r = loadPriceRules(ctx);
        assertEquals(12, r.size());
        assertEquals("大理石", r.get(0).keyword);
    }
}
