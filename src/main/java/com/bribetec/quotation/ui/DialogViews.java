package com.bribetec.quotation.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 设置对话框共用的视图：输入框、读取输入框、删除本行的按钮
 */
final class DialogViews {
    private DialogViews() {}

    static EditText field(Context ctx, String hint, String value) {
        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setSingleLine();
        et.setText(value);
        return et;
    }

    static String text(LinearLayout row, int col) {
        return ((EditText) row.getChildAt(col)).getText().toString().trim();
    }

    /** 在行尾加删除按钮并把该行加入列表 */
    static void addWithDelete(Context ctx, LinearLayout list, LinearLayout row) {
        Button delBtn = new Button(ctx);
        delBtn.setText("删除");
        delBtn.setOnClickListener(v -> list.removeView(row));
        row.addView(delBtn);
        list.addView(row);
    }
}
