package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 导出目录设置：Word 与图片的导出目录，留空使用默认目录
 */
public class SettingsDialog {

    public interface OnSaveListener {
        void onSave(String wordDir, String imageDir);
    }

    public static void show(Context ctx, String wordDir, String imageDir, OnSaveListener listener) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);
        EditText wordEdit = DialogViews.field(ctx, "Word 导出目录", wordDir);
        layout.addView(wordEdit);
        EditText imageEdit = DialogViews.field(ctx, "图片导出目录", imageDir);
        layout.addView(imageEdit);

        new AlertDialog.Builder(ctx)
                .setTitle("导出设置")
                .setMessage("留空使用默认目录")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> listener.onSave(
                        wordEdit.getText().toString().trim(), imageEdit.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }
}
