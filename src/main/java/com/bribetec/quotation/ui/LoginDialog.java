package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 登录中继服务器：账号与服务器地址
 */
public class LoginDialog {

    public interface OnLoginListener {
        void onLogin(String account, String url);
    }

    public static void show(Context ctx, String account, String url, OnLoginListener listener) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);
        EditText accountEdit = DialogViews.field(ctx, "账号", account);
        layout.addView(accountEdit);
        EditText urlEdit = DialogViews.field(ctx, "服务器地址", url);
        layout.addView(urlEdit);

        new AlertDialog.Builder(ctx)
                .setTitle("登录")
                .setView(layout)
                .setPositiveButton("登录", (d, w) -> listener.onLogin(
                        accountEdit.getText().toString().trim(), urlEdit.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }
}
