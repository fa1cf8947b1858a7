/*
 * Full-size, translucent dark overlay that cuts a transparent hole around one target area,
 * outlines it with a white dashed border and draws a tip image beside it. Callers pass the hole's
 * bounds (left, top, right, bottom), a drawable id and a shape to setRectLocation, which triggers
 * a redraw. Until that call, only the dark background is drawn.
 */
package com.jalvirix.shuanglu.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 指导自定义view
 * */
@SuppressLint("DrawAllocation")
public class TipsView extends FrameLayout {

    // left top right bottom
    private int[]  mRectLocation;
    private int mTipId;
    private int mType;

    public TipsView(Context context) {
        this(context, null);
    }

    public TipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setBackgroundColor(      Color.parseColor("#7f000000"));
        // Drawn in its own software layer, so CLEAR opens the overlay and not the window beneath.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * @param type 0：矩形；1：圆形
     */
    public void setRectLocation(int[] location ,int tipId,int type){
        mRectLocation = location;
        mTipId = tipId;
        mType = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRectLocation != null) {
            Paint paintarc = new Paint(Paint.ANTI_ALIAS_FLAG);
            PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paintarc.setXfermode(porterDuffXfermode);
            paintarc.setAntiAlias(true);

            RectF rectF = new RectF(mRectLocation[0],mRectLocation[1],mRectLocation[2],mRectLocation[3]);

            Paint paintdashed = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintdashed.setStyle(Paint.Style.STROKE);
            paintdashed.setColor(Color.WHITE);
            paintdashed.setStrokeWidth(2);



            // 设置虚线
            PathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 0);
            // Dashes alternate 10 px drawn with 10 px of gap.
            paintdashed.setPathEffect(pathEffect);
            // Type 1 gives an oval inscribed in the bounds (a full 360-degree sweep through the
            // centre); any other value gives a rectangle.
            if (1 == mType){
                canvas.drawArc(rectF, 0, 360, true, paintarc);
                canvas.drawArc(rectF,0,360,true,paintdashed);
            }else{
                canvas.drawRect(rectF, paintarc);
                canvas.drawRect(rectF,paintdashed);
            }
            Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The tip image is decoded on every draw, with its left edge at the hole's right edge
            // and its bottom at the hole's top: bounds 100,200,300,260 and an 80 px tall image
            // place it at 300,120.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mTipId);
            int startX = mRectLocation[2];
            int startY = mRectLocation[1];
            int height = bitmap.getHeight();
            startY = startY-height;
            canvas.drawBitmap(bitmap, startX, startY, paintImage);
        }
    }
}
