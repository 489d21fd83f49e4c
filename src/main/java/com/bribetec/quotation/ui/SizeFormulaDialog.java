package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 尺寸公式设置：每行一条公式（启用、匹配方式、关键词、尺寸样式、公式），可添加、删除
 */
public class SizeFormulaDialog {

    private static final String MODE_STYLE = "尺寸样式";
    private static final String MODE_KEYWORD = "关键词";

    public interface OnSaveListener {
        void onSave(List<Map<String, Object>> formulas);
    }

    public static void show(Context ctx, List<Map<String, Object>> formulas, OnSaveListener listener) {
        LinearLayout list = DialogViews.vertical(ctx);
        for (Map<String, Object> f : formulas) {
            addRow(ctx, list, (Boolean) f.get("enabled"), (String) f.get("mode"),
                    (String) f.get("keyword"), (String) f.get("style"), (String) f.get("formula"));
        }
        LinearLayout layout = DialogViews.listWithAdd(ctx, list, "添加公式",
                () -> addRow(ctx, list, true, MODE_STYLE, "", "", ""));

        // 保存时才从各行读出新的公式列表，值的类型与 StorageUtils 存取的一致（Boolean / String）
        new AlertDialog.Builder(ctx)
                .setTitle("尺寸公式")
                .setView(layout)
                .setPositiveButton("保存", (d, w) -> {
                    List<Map<String, Object>> saved = new ArrayList<>();
                    for (int i = 0; i < list.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) list.getChildAt(i);
                        Map<String, Object> f = new HashMap<>();
                        f.put("enabled", ((CheckBox) row.getChildAt(0)).isChecked());
                        f.put("mode", ((Button) row.getChildAt(1)).getText().toString());
                        f.put("keyword", DialogViews.text(row, 2));
                        f.put("style", DialogViews.text(row, 3));
                        f.put("formula", DialogViews.text(row, 4));
                        saved.add(f);
                    }
                    listener.onSave(saved);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 一行：启用勾选框、匹配方式按钮（点击在 尺寸样式 / 关键词 间切换）、关键词、尺寸样式、公式、删除按钮
     */
    private static void addRow(Context ctx, LinearLayout list, boolean enabled, String mode,
                               String keyword, String style, String formula) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        CheckBox enabledBox = new CheckBox(ctx);
        enabledBox.setText("启用");
        enabledBox.setChecked(enabled);
        row.addView(enabledBox);
        Button modeBtn = new Button(ctx);
        modeBtn.setText(mode);
        modeBtn.setOnClickListener(v -> modeBtn.setText(
                MODE_KEYWORD.contentEquals(modeBtn.getText()) ? MODE_STYLE : MODE_KEYWORD));
        row.addView(modeBtn);
        row.addView(DialogViews.field(ctx, "关键词", keyword), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(DialogViews.field(ctx, "尺寸样式", style), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(DialogViews.field(ctx, "公式", formula), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        DialogViews.addWithDelete(ctx, list, row);
    }
}
