/*
 * Drives the quotation table through Robolectric to check the PNG and Word exports and the Word
 * import. typed() fills a known table and exported() clicks an export button. It then takes the
 * newest recent-file path, checks the toast, folder and timestamped name, and returns the file for
 * content checks. Import tests build minimal .docx files with docx() or reuse an export, feed them
 * in through pick(), and compare the stored groups as the compact string from dump().
 * BorderRecorder is installed only for the image test and collects stroked rectangles so the drawn
 * cell grid can be measured.
 */
package com.bribetec.quotation;

import static com.bribetec.quotation.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;
import com.bribetec.quotation.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /** 厨房: 瓷砖&"砂浆" 3 × 12.5; 阳台: 门槛 only (total 0); owner and address typed in the info row */
    private static MainActivity typed() {
        MainActivity a = start();
        // Info fields 0 and 3 reappear in the Word export as one "户主：" cell, and the & and angle
        // brackets there check XML escaping.
        type(infoField(a, 0), "张三");
        type(infoField(a, 1), "甲");
        type(infoField(a, 3), "1号&<楼>");
        type(groupName(a, 0), "厨房");
        // The ampersand and double quotes must come out as &amp; and &quot; in document.xml and
        // survive a round trip through import.
        type(item(a, 0, 0, 0), "瓷砖&\"砂浆\"");
        type(item(a, 0, 0, 1), "60x60");
        type(item(a, 0, 0, 2), "3");
        type(item(a, 0, 0, 3), "12.5");
        type(groupName(a, 1), "阳台");
        // 阳台 gets only a project name, so its item has no subtotal and its group total is 0.
        type(item(a, 1, 0, 0), "门槛");
        return a;
    }

    /** Checks folder, name, toast and recent list; returns the exported file. */
    private static File exported(MainActivity a, int button, File dir, String ext) {
        click(a, button);
        // The new export is expected at the head of the recent list, so index 0 is the file just
        // written.
        String path = StorageUtils.loadRecentFiles(a).get(0);
        assertEquals("已导出到: " + path, ShadowToast.getTextOfLatestToast());
        File f = new File(path);
        assertEquals(dir, f.getParentFile());
        // Expected name: the first group's name, eight digits, an underscore, six digits, then the
        // extension.
        assertTrue(f.getName(), f.getName().matches("厨房_\\d{8}_\\d{6}\\." + ext));
        return f;
    }

    private static void pick(MainActivity a, File f) {
        click(a, R.id.btn_import);
        // The import button must ask for ACTION_OPEN_DOCUMENT; receiveResult then answers that
        // request as if the user had picked f.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /**
     * Encodes stored groups as seq, name, then each item as [project|size|num|price]; a table
     * holding one blank group gives "1[|||]".
     */
    private static String dump(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (Group g : StorageUtils.loadGroups(a)) {
            sb.append(g.seq).append(g.name);
            for (ProjectItem p : g.projects) sb.append('[').append(String.join("|", p.project, p.size, p.num, p.price)).append(']');
        }
        return sb.toString();
    }

    /** A .docx holding only a word/document.xml with these table rows; "~x" is a vMerge continue cell. */
    private static File docx(String[]... rows) throws Exception {
        // No namespace declarations are written, so the import has to read these tags by their
        // prefixed names.
        StringBuilder sb = new StringBuilder("<w:document><w:body><w:tbl>");
        for (String[] row : rows) {
            sb.append("<w:tr>");
            for (String c : row)
                sb.append(c.startsWith("~") ? "<w:tc><w:tcPr><w:vMerge w:val=\"continue\"/></w:tcPr>" : "<w:tc>")
                  .append("<w:p><w:r><w:t xml:space=\"preserve\">").append(c.replace("~", "")).append("</w:t></w:r></w:p></w:tc>");
            sb.append("</w:tr>");
        }
        // With no rows the table is empty, which the import must reject as having no valid data.
        File f = File.createTempFile("imp", ".docx");
        // Closing the stream at the end of the try block finishes the zip before the file is read.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write((sb + "</w:tbl></w:body></w:document>").getBytes("UTF-8"));
        }
        return f;
    }

    /** Keeps the cell borders (stroked rectangles) that the image export draws. */
    @Implements(Canvas.class)
    public static class BorderRecorder extends ShadowLegacyCanvas {
        /**
         * Static so the test can read the rectangles after the export has drawn through the
         * shadow.
         */
        static final List<RectF> borders = new ArrayList<>();

        @Implementation
        protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only stroked rectangles are kept, so filled backgrounds do not count as borders.
            if (paint.getStyle() == Paint.Style.STROKE) borders.add(new RectF(left, top, right, bottom));
        }
    }

    @Test
    @Config(shadows = BorderRecorder.class)
    public void exportImageWritesPng() throws Exception {
        File f = exported(typed(), R.id.btn_export_image,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "png");
        byte[] png = Files.readAllBytes(f.toPath());
        // The first eight bytes must be the fixed PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        // 3 groups (the trailing blank one included) with 5 item rows: 78+44+3*44+5*40+44+36+20
        assertEquals(554, ImageIO.read(new ByteArrayInputStream(png)).getHeight());
        // 8 cells in each of 9 rows, then the info row's two cells, owner/address and total, which
        // no column border cuts through
        List<RectF> b = BorderRecorder.borders;
        assertEquals(9 * 8 + 2, b.size());
        // The 73rd and 74th stroked rectangles are the info row's owner/address cell and its total
        // cell.
        RectF info = b.get(72), total = b.get(73);
        // 554 − 20 − 36 − 44 = 454, so the info row is the 44-pixel band just above the last two
        // bands.
        assertEquals(554 - 20 - 36 - 44, info.top, 0);
        // The two info cells must together span the table: owner/address starts at the first
        // cell's left edge, and total begins where it ends and stops at the eighth cell's right
        // edge.
        assertEquals(b.get(0).left, info.left, 0);
        assertEquals(info.right, total.left, 0);
        assertEquals(b.get(7).right, total.right, 0);
    }

    @Test
    public void exportWordWritesDocx() throws Exception {
        MainActivity a = typed();
        // Flooring is switched on before the export, so the document carries truncated numbers.
        click(a, R.id.btn_floor);
        File f = exported(a, R.id.btn_export_word, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "报价单"), "docx");
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(f))) {
            // Each zip entry is read whole into the map under its entry name.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) parts.put(e.getName(), z.readAllBytes());
        }
        assertTrue(parts.keySet().containsAll(Arrays.asList("[Content_Types].xml", "_rels/.rels", "word/document.xml")));
        // Every part must parse as XML, which an unescaped & or < in typed text would break.
        for (byte[] xml : parts.values()) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        String doc = new String(parts.get("word/document.xml"), "UTF-8");
        // floor: 3 × 12.5 = 37.5 is written as 37; 阳台's total 0 is written too
        for (String s : new String[]{">厨房<", ">瓷砖&amp;&quot;砂浆&quot;<", ">60x60<", ">12.5<", ">37<", ">阳台<", ">门槛<", ">0<",
                ">户主：张三    1号&amp;&lt;楼&gt;<", ">总计：37<", "制表时间：",
                "<w:vMerge w:val=\"restart\"/>", "<w:vMerge w:val=\"continue\"/>"})
            assertTrue(s, doc.contains(s));
    }

    @Test
    public void importWordRestoresExportedGroupsAndRefusesEmptyDocument() throws Exception {
        MainActivity a = typed();
        File f = exported(a, R.id.btn_export_word, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "报价单"), "docx");
        // Clearing needs the confirm dialog's positive button and leaves a single blank group.
        click(a, R.id.btn_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1[|||]", dump(a));

        // Re-importing the export brings back both groups. 阳台's exported total "0" is not taken as
        // an item value, so its item stays [门槛|||].
        pick(a, f);
        assertEquals("导入成功，共 2 个分组", ShadowToast.getTextOfLatestToast());
        assertEquals("1厨房[瓷砖&\"砂浆\"|60x60|3|12.5]2阳台[门槛|||]", dump(a));
        // The on-screen row is rebuilt from the import, not only the stored groups.
        assertEquals("阳台", groupName(a, 1).getText().toString());

        // An import that finds no rows is refused and leaves the current groups untouched.
        pick(a, docx());
        assertEquals("导入失败：未找到有效数据", ShadowToast.getTextOfLatestToast());
        assertEquals("1厨房[瓷砖&\"砂浆\"|60x60|3|12.5]2阳台[门槛|||]", dump(a));
    }

    @Test
    public void importKeepsOnlyGroupRowsAndTheirFilledItems() throws Exception {
        MainActivity a = start();
        pick(a, docx(
                new String[]{"", "", "早项", "", "1", "2", "", ""},          // before any group: dropped
                new String[]{"4", "客厅", "", "", "", "", "", "100"},
                new String[]{"序号", "名称", "项目", "尺寸", "数量", "单价", "小计", "合计"}, // first header: skipped
                new String[]{"~", "~", "地板", "10", "2", "50", "100", ""},
                new String[]{"~7", "~门", "灯", "", "1", "", "", "5"},      // continue cells are read as empty
                new String[]{"", "", "", "3x3", "", "", "", ""},          // a size alone: dropped
                new String[]{"", "", "踢脚线", "", "", "", "总计：100", ""},  // total row: skipped
                new String[]{"序号", "名称", "项目", "尺寸", "数量", "单价", "小计", "合计"}, // a later one is an item
                new String[]{"5", "空组", "", "", "", "", "", "0"},
                new String[]{"~", "~", "", "2x2", "", "", "", ""}));      // no item left: group dropped
        // Only 客厅 survives: 空组's one row holds just a size and is dropped, and a group left
        // without items is dropped with it.
        assertEquals("导入成功，共 1 个分组", ShadowToast.getTextOfLatestToast());
        // Trace: the row with seq 4 opens 客厅. The first header row is skipped, and 地板 becomes an
        // item. 灯 is kept because its merged seq and name cells read as empty. The size-only row
        // and the 总计 row are skipped, and the second header row is stored as an ordinary item.
        // Subtotal and total columns are never stored.
        assertEquals("4客厅[地板|10|2|50][灯||1|][项目|尺寸|数量|单价]", dump(a));
    }
}
