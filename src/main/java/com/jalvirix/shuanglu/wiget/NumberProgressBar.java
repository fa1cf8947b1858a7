/*
 * Draws a horizontal progress bar as three parts in a row: a thicker blue reached line, the
 * percentage text, and a thinner grey unreached line. The text moves right with progress, and the
 * reached line's length is scaled from the width left after the text and its margins.
 */
package com.jalvirix.shuanglu.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 带百分比文字的水平进度条：已完成部分、百分比、未完成部分
 */
public class NumberProgressBar extends View {
    private int mMax = 100;
    private int mProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public NumberProgressBar(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        int padding = (int) (20 * mDensity);
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    public void setMax(int max) {
        // A max of zero or below is ignored, which keeps the division in onDraw away from zero.
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0..mMax at the time it is set.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits one line of text plus vertical padding; width takes whatever the parent
        // offers.
        int height = (int) (mPaint.descent() - mPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer percent, truncated, e.g. 37 of 120 gives 30%.
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mPaint.measureText(text);
        float offset = 3 * mDensity;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // E.g. 300 px between paddings, 40 px of text and 6 px of margins leave 254 px of track,
        // so at 50% the line ends 127 px in.
        float reachedEnd = left + (right - left - textWidth - 2 * offset) * mProgress / mMax;
        mPaint.setColor(Color.parseColor("#3498DB"));
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mDensity, reachedEnd, centerY + mDensity, mPaint);
        }
        canvas.drawText(text, reachedEnd + offset, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        float unreachedStart = reachedEnd + textWidth + 2 * offset;
        // At full progress the text ends exactly at right, so no grey line is drawn.
        if (unreachedStart < right) {
            mPaint.setColor(Color.parseColor("#CCCCCC"));
            canvas.drawRect(unreachedStart, centerY - mDensity / 2, right, centerY + mDensity / 2, mPaint);
        }
    }
}
