package com.bribetec.quotation.ui;

import android.content.Context;

/**
 * 登录中继服务器：账号与服务器地址
 */
public class LoginDialog {

    public interface OnLoginListener {
        void onLogin(String account, String url);
    }

    public static void show(Context ctx, String account, String url, OnLoginListener listener) {
        DialogViews.showTwoFields(ctx, "登录", null, "账号", account, "服务器地址", url,
                "登录", listener::onLogin);
    }
}
