/*
 * Renders a list of groups and their items as a PNG quotation table 1080 pixels wide, writes it to
 * a directory and returns the file's absolute path. export first sizes the bitmap from the row
 * counts and derives column edges from COL_RATIOS. It then draws from top to bottom with a running
 * y: title, header, one shaded row per group followed by its item rows, an owner/address and
 * grand-total row, and a date line. Amounts come from Group and ProjectItem using the same floor
 * flag, so whole numbers print when floor is true and two decimals otherwise.
 */
package com.bribetec.quotation.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageExporter {

    /**
     * Bitmap width in pixels; MARGIN is the blank gap on each side, so the table spans 1024
     * pixels.
     */
    private static final int IMG_W = 1080;
    private static final int MARGIN = 28;

    // 列宽权重：序号 名称 项目 尺寸 数量 单价 小计 合计
    static final int[] COL_RATIOS = {8, 14, 14, 12, 9, 9, 14, 12};
    static final String[] COL_NAMES = {"序号", "名称", "项目", "尺寸", "数量", "单价", "小计", "合计"};
    /**
     * Must equal the length of COL_RATIOS and COL_NAMES, since the loops in export index all three
     * up to this count.
     */
    static final int N_COLS = 8;
    /** 标题，也是未给名称时的文件名前缀；Word 导出共用 */
    static final String TITLE = "八八加二报价系统";

    /**
     * Band heights in pixels; export adds them up before drawing to size the bitmap, so each row
     * drawn must advance y by exactly its constant or later content falls outside the image.
     */
    private static final int TITLE_H  = 78;
    private static final int HEADER_H = 44;
    private static final int GROUP_H  = 44;
    private static final int ROW_H    = 40;  // 投料项每行高度
    private static final int INFO_H   = 44;
    private static final int DATE_H   = 36;
    private static final int CELL_PAD = 8;

    // 颜色常量
    private static final int C_TITLE    = 0xFF1A237E;   // 深蓝，主标题
    private static final int C_HEADER   = 0xFF1E88E5;   // 蓝色，表头背景
    private static final int C_GROUP_BG = 0xFFE3F2FD;   // 浅蓝，组行背景
    private static final int C_BORDER   = 0xFFB0BEC5;   // 边框
    private static final int C_BLACK    = 0xFF000000;   // 纯黑，序号/总计等强调文字
    private static final int C_DARK     = 0xFF333333;   // 深灰，投料项正文

    public static String export(
            List<Group> groups,
            boolean floor,
            String owner, String ownerPart1, String ownerPart2,
            String address, String addressPart1, String addressPart2,
            String exportDir, String namePrefix
    ) throws Exception {

        // ── 计算图片总高度 ────────────────────────────────
        int projectRows = 0;
        for (Group g : groups) projectRows += g.projects.size();
        // The height is fixed before any drawing: e.g. 2 groups holding 3 items in total give
        // 78+44+2*44+3*40+44+36+20 = 430 pixels, the last 20 being spare space below the date
        // line.
        int imgH = TITLE_H + HEADER_H + groups.size() * GROUP_H + projectRows * ROW_H + INFO_H + DATE_H + 20;

        // ── 创建画布 ──────────────────────────────────────
        Bitmap bmp = Bitmap.createBitmap(IMG_W, imgH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        // ── 列坐标 ─────────────────────────────────────────
        int tableW = IMG_W - 2 * MARGIN;
        int[] colW = new int[N_COLS];
        int ratioSum = 0;
        for (int r : COL_RATIOS) ratioSum += r;
        for (int i = 0; i < N_COLS; i++) {
            // Each width is the column's share of tableW, rounded on its own: column 0 gets
            // 1024*8/92 ≈ 89.04, so 89 pixels.
            colW[i] = Math.round((float) tableW * COL_RATIOS[i] / ratioSum);
        }
        // colX holds N_COLS+1 edges so that column c spans colX[c] to colX[c+1]; merged cells
        // simply use edges that are further apart.
        int[] colX = new int[N_COLS + 1];
        colX[0] = MARGIN;
        for (int i = 0; i < N_COLS; i++) colX[i + 1] = colX[i] + colW[i];

        // ── 画笔 ──────────────────────────────────────────
        Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);

        // ── 标题 ──────────────────────────────────────────
        int y = 0;
        pText.setColor(C_TITLE);
        pText.setTextSize(46);
        pText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pText.setTextAlign(Paint.Align.CENTER);
        // Centered horizontally, with a fixed baseline of 55 inside the 78-pixel title band.
        canvas.drawText(TITLE, IMG_W / 2f, 55f, pText);
        y += TITLE_H;

        // 标题下分隔线
        pText.setColor(C_BORDER);
        pText.setStrokeWidth(2f);
        canvas.drawLine(MARGIN, y, IMG_W - MARGIN, y, pText);

        // ── 表头 ──────────────────────────────────────────
        Paint pCellBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pCellBorder.setStyle(Paint.Style.STROKE);
        pCellBorder.setStrokeWidth(1.5f);
        pCellBorder.setColor(C_BORDER);

        Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill.setStyle(Paint.Style.FILL);

        // 表头背景
        pFill.setColor(C_HEADER);
        canvas.drawRect(MARGIN, y, IMG_W - MARGIN, y + HEADER_H, pFill);
        // 表头文字：居中
        Paint pHeader = new Paint(Paint.ANTI_ALIAS_FLAG);
        pHeader.setColor(Color.WHITE);
        pHeader.setTextSize(26);
        pHeader.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pHeader.setTextAlign(Paint.Align.CENTER);
        // Baseline that centers the text vertically: ascent is negative and descent positive, so
        // subtracting their mean puts the middle of the glyph box on the middle of the row;
        // drawCellText uses the same formula.
        float hBL = y + HEADER_H / 2f - (pHeader.ascent() + pHeader.descent()) / 2f;
        for (int c = 0; c < N_COLS; c++) {
            float hCX = (colX[c] + colX[c + 1]) / 2f;
            canvas.drawText(COL_NAMES[c], hCX, hBL, pHeader);
        }
        // 表头单元格边框
        for (int c = 0; c < N_COLS; c++)
            canvas.drawRect(colX[c], y, colX[c + 1], y + HEADER_H, pCellBorder);
        y += HEADER_H;

        // ── 数据行 ────────────────────────────────────────
        Paint pGroupBold = new Paint(Paint.ANTI_ALIAS_FLAG);
        pGroupBold.setColor(C_BLACK);
        pGroupBold.setTextSize(24);
        pGroupBold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));  // bold for 序号和总计

        Paint pGroupName = new Paint(Paint.ANTI_ALIAS_FLAG);
        pGroupName.setColor(Color.WHITE);
        pGroupName.setTextSize(24);
        pGroupName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));  // bold for 组名

        Paint pItem = new Paint(Paint.ANTI_ALIAS_FLAG);
        pItem.setColor(C_DARK);
        pItem.setTextSize(24);
        pItem.setTypeface(Typeface.DEFAULT);

        // A group row fills only the sequence number, name and group total; its item rows fill
        // columns 2 to 6, so the first two columns and the last one stay blank on item rows.
        for (Group g : groups) {
            // 组行背景：浅蓝
            pFill.setColor(C_GROUP_BG);
            canvas.drawRect(MARGIN, y, IMG_W - MARGIN, y + GROUP_H, pFill);
            // 组名列（colX[1]~colX[2]）表头色背景
            pFill.setColor(C_HEADER);
            // Column 1 is refilled with the header colour after the light row background so the
            // white group name stays readable.
            canvas.drawRect(colX[1], y, colX[2], y + GROUP_H, pFill);

            // 序号：bold，居中
            drawCellText(canvas, String.valueOf(g.seq),
                    colX[0], colX[1], y, y + GROUP_H, pGroupBold, Paint.Align.CENTER);
            // 组名：白色 bold，左对齐缩进
            drawCellText(canvas, g.name,
                    colX[1], colX[2], y, y + GROUP_H, pGroupName, Paint.Align.LEFT);
            // 组小计：bold，右对齐
            double gt = g.getGroupTotal(floor);
            // A zero or negative group total leaves the cell empty; otherwise, e.g., 56.7 prints
            // as 56.70 when floor is false.
            String gtStr = gt > 0 ? (floor ? String.format(Locale.US, "%.0f", gt)
                                           : String.format(Locale.US, "%.2f", gt)) : "";
            drawCellText(canvas, gtStr,
                    colX[7], colX[8], y, y + GROUP_H, pGroupBold, Paint.Align.RIGHT);
            // 组行边框
            for (int c = 0; c < N_COLS; c++)
                canvas.drawRect(colX[c], y, colX[c + 1], y + GROUP_H, pCellBorder);
            y += GROUP_H;

            for (ProjectItem p : g.projects) {
                // 投料项文字列
                drawCellText(canvas, p.project, colX[2], colX[3], y, y + ROW_H,
                        pItem, Paint.Align.LEFT);
                drawCellText(canvas, p.size, colX[3], colX[4], y, y + ROW_H,
                        pItem, Paint.Align.CENTER);
                drawCellText(canvas, p.num, colX[4], colX[5], y, y + ROW_H,
                        pItem, Paint.Align.RIGHT);
                drawCellText(canvas, p.price, colX[5], colX[6], y, y + ROW_H,
                        pItem, Paint.Align.RIGHT);
                // A null subtotal, meaning no usable quantity, price or manual value, leaves the
                // cell blank instead of showing 0.
                Double e = p.getSubtotal(floor);
                String eStr = e != null
                        ? (floor ? String.format(Locale.US, "%.0f", e)
                                 : String.format(Locale.US, "%.2f", e)) : "";
                drawCellText(canvas, eStr, colX[6], colX[7], y, y + ROW_H,
                        pItem, Paint.Align.RIGHT);
                // 行边框
                for (int c = 0; c < N_COLS; c++)
                    canvas.drawRect(colX[c], y, colX[c + 1], y + ROW_H, pCellBorder);
                y += ROW_H;
            }
        }

        // ── 底部信息行 ────────────────────────────────────
        // 户主/地址占 colX[0]~colX[6]，其余留给总计
        drawCellText(canvas, infoText(owner, ownerPart1, ownerPart2, address, addressPart1, addressPart2),
                colX[0], colX[6], y, y + INFO_H,
                pItem, Paint.Align.LEFT);
        // Unlike the group totals, the grand total is always printed, even when it is 0.
        double grandTotal = Group.grandTotal(groups, floor);
        String totalStr = floor
                ? String.format(Locale.US, "总计：%.0f", grandTotal)
                : String.format(Locale.US, "总计：%.2f", grandTotal);
        drawCellText(canvas, totalStr,
                colX[6], colX[N_COLS], y, y + INFO_H,
                pGroupBold, Paint.Align.RIGHT);
        // 户主栏 + 总计栏边框
        canvas.drawRect(colX[0], y, colX[6], y + INFO_H, pCellBorder);
        canvas.drawRect(colX[6], y, colX[N_COLS], y + INFO_H, pCellBorder);
        y += INFO_H;

        // ── 制表时间 ──────────────────────────────────────
        String timeStr = "制表时间：" +
                new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date());
        Paint pDate = new Paint(Paint.ANTI_ALIAS_FLAG);
        pDate.setColor(C_DARK);
        pDate.setTextSize(22);
        pDate.setTypeface(Typeface.DEFAULT);
        pDate.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at the table's right edge, with the baseline 24 pixels into the 36-pixel
        // date band.
        canvas.drawText(timeStr, IMG_W - MARGIN, y + 24, pDate);

        // ── 保存文件 ──────────────────────────────────────
        java.io.File dir = new java.io.File(exportDir);
        // mkdirs also creates missing parent directories; if creation fails, the FileOutputStream
        // constructor below throws instead.
        if (!dir.exists()) dir.mkdirs();

        String prefix = namePrefix.isEmpty() ? TITLE : namePrefix;
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name is the prefix, an underscore and a timestamp to the second in yyyyMMdd_HHmmss
        // form, with a .png extension.
        java.io.File outFile = new java.io.File(dir, prefix + "_" + ts + ".png");

        java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile);
        // PNG is lossless, so the quality of 100 is ignored; compress reports failure by returning
        // false, which becomes an IOException once the stream is closed and the bitmap freed.
        boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        // recycle releases the pixel memory, so bmp must not be used after this line.
        bmp.recycle();
        if (!written) throw new java.io.IOException("图片写入失败");

        return outFile.getAbsolutePath();
    }

    /** 底部信息行的户主/地址文字；Word 导出共用 */
    static String infoText(String owner, String ownerPart1, String ownerPart2,
            String address, String addressPart1, String addressPart2) {
        // The 户主/地址 labels are added only when one of the matching part strings has non-blank
        // text; otherwise owner or address is shown bare. The part arguments must be non-null
        // because trim is called on them.
        boolean ownerPartsEmpty = ownerPart1.trim().isEmpty() && ownerPart2.trim().isEmpty();
        boolean addressPartsEmpty = addressPart1.trim().isEmpty() && addressPart2.trim().isEmpty();
        String ownerDisplay   = ownerPartsEmpty ? owner   : "户主：" + owner;
        String addressDisplay = addressPartsEmpty ? address : "地址：" + address;
        StringBuilder infoBuilder = new StringBuilder();
        // Empty pieces are dropped, and four spaces separate owner and address only when both are
        // present; if both are empty the result is an empty string, which drawCellText then skips.
        if (ownerDisplay != null && !ownerDisplay.isEmpty()) infoBuilder.append(ownerDisplay);
        if (addressDisplay != null && !addressDisplay.isEmpty()) {
            if (infoBuilder.length() > 0) infoBuilder.append("    ");
            infoBuilder.append(addressDisplay);
        }
        return infoBuilder.toString();
    }

    /** 单元格文字绘制，自动处理对齐 */
    private static void drawCellText(Canvas c, String text,
            int x0, int x1, int y0, int y1, Paint p, Paint.Align align) {
        // Null or empty text draws nothing, which is how blank cells stay empty.
        if (text == null || text.isEmpty()) return;
        // Alignment is set on the caller's paint on every call because one paint serves cells with
        // different alignments, e.g. pGroupBold is used centered and right-aligned.
        p.setTextAlign(align);
        float cx;
        // LEFT and RIGHT anchor the text CELL_PAD pixels inside the cell edge; CENTER anchors at
        // the midpoint, because Paint.Align.CENTER draws the text around x.
        if (align == Paint.Align.LEFT)   cx = x0 + CELL_PAD;
        else if (align == Paint.Align.RIGHT) cx = x1 - CELL_PAD;
        else cx = (x0 + x1) / 2f;
        float baseline = (y0 + y1) / 2f - (p.ascent() + p.descent()) / 2f;
        c.drawText(text, cx, baseline, p);
    }
}
