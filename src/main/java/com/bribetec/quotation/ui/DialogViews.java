package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.BiConsumer;

/**
 * 设置对话框共用的视图：输入框、读取输入框、可增删的行列表、两栏输入对话框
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

    static LinearLayout vertical(Context ctx) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** 对话框内容：顶部的添加按钮，下面是可滚动的行列表 list */
    static LinearLayout listWithAdd(Context ctx, LinearLayout list, String addText, Runnable onAdd) {
        LinearLayout layout = vertical(ctx);
        layout.setPadding(40, 20, 40, 0);
        Button addBtn = new Button(ctx);
        addBtn.setText(addText);
        addBtn.setOnClickListener(v -> onAdd.run());
        layout.addView(addBtn);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(list);
        layout.addView(scroll);
        return layout;
    }

    /** 在行尾加删除按钮并把该行加入列表 */
    static void addWithDelete(Context ctx, LinearLayout list, LinearLayout row) {
        Button delBtn = new Button(ctx);
        delBtn.setText("删除");
        delBtn.setOnClickListener(v -> list.removeView(row));
        row.addView(delBtn);
        list.addView(row);
    }

    /** 两个输入框的对话框；按 ok 时把两栏去掉首尾空白后交回，取消不交回 */
    static void showTwoFields(Context ctx, String title, String message, String hint1, String value1,
                              String hint2, String value2, String ok, BiConsumer<String, String> onOk) {
        LinearLayout layout = vertical(ctx);
        layout.setPadding(40, 20, 40, 0);
        EditText edit1 = field(ctx, hint1, value1);
        layout.addView(edit1);
        EditText edit2 = field(ctx, hint2, value2);
        layout.addView(edit2);

        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setView(layout)
                .setPositiveButton(ok, (d, w) -> onOk.accept(
                        edit1.getText().toString().trim(), edit2.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }
}
