package com.bribetec.quotation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 工具栏上的电脑在线状态指示灯：在线为绿色，离线为灰色
 */
public class IndicatorView extends View {
    private static final int COLOR_ONLINE = 0xFF43A047;
    private static final int COLOR_OFFLINE = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean online;

    public IndicatorView(Context ctx) { this(ctx, null); }

    public IndicatorView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        paint.setColor(COLOR_OFFLINE);
    }

    public void setOnline(boolean online) {
        this.online = online;
        paint.setColor(online ? COLOR_ONLINE : COLOR_OFFLINE);
        invalidate();
    }

    public boolean isOnline() { return online; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
