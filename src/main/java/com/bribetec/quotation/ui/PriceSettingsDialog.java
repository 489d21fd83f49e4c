package com.bribetec.quotation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.bribetec.quotation.util.PriceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 单价规则设置：每行一个关键词和 10 个价格位，可添加、删除
 */
public class PriceSettingsDialog {

    private static final int PRICE_SLOTS = 10;

    public interface OnSaveListener {
        void onSave(List<PriceUtils.PriceRule> rules);
    }

    public static void show(Context ctx, List<PriceUtils.PriceRule> rules, OnSaveListener listener) {
        LinearLayout list = DialogViews.vertical(ctx);
        for (PriceUtils.PriceRule r : rules) addRow(ctx, list, r);
        LinearLayout layout = DialogViews.listWithAdd(ctx, list, "添加规则",
                () -> addRow(ctx, list, new PriceUtils.PriceRule()));

        // 保存时才从各行读出新的规则列表，传入的列表不被修改
        new AlertDialog.Builder(ctx)
                .setTitle("单价规则")
                .setView(layout)
                .setPositiveButton("保存", (d, w) -> {
                    List<PriceUtils.PriceRule> saved = new ArrayList<>();
                    for (int i = 0; i < list.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) list.getChildAt(i);
                        List<String> prices = new ArrayList<>();
                        for (int j = 1; j <= PRICE_SLOTS; j++) prices.add(DialogViews.text(row, j));
                        saved.add(new PriceUtils.PriceRule(DialogViews.text(row, 0), prices));
                    }
                    listener.onSave(saved);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 一行：关键词、价格1~价格10、删除按钮
     */
    private static void addRow(Context ctx, LinearLayout list, PriceUtils.PriceRule rule) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(DialogViews.field(ctx, "关键词", rule.keyword), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        for (int j = 0; j < PRICE_SLOTS; j++) {
            String price = j < rule.prices.size() ? rule.prices.get(j) : "";
            row.addView(DialogViews.field(ctx, "价格" + (j + 1), price), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        DialogViews.addWithDelete(ctx, list, row);
    }
}
