package com.bribetec.quotation.ui;

import android.content.Context;

/**
 * 导出目录设置：Word 与图片的导出目录，留空使用默认目录
 */
public class SettingsDialog {

    public interface OnSaveListener {
        void onSave(String wordDir, String imageDir);
    }

    public static void show(Context ctx, String wordDir, String imageDir, OnSaveListener listener) {
        DialogViews.showTwoFields(ctx, "导出设置", "留空使用默认目录", "Word 导出目录", wordDir,
                "图片导出目录", imageDir, "确定", listener::onSave);
    }
}
