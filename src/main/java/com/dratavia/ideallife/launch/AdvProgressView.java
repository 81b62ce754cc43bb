/*
 * Draws a round control for the launch advert: a translucent dark disc, a faint white ring, a
 * brighter white arc that grows clockwise from the top as progress goes from 0 to 1, and a centred
 * label. Every constructor runs init, which builds the four paints once. onDraw then works out
 * stroke, radius and text size from the current view size on each pass, so the control scales to
 * whatever size the layout gives it. Callers drive it with setProgress, which triggers a redraw,
 * and setText, which takes effect on the next redraw.
 */
package com.dratavia.ideallife.launch;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular countdown/skip button shown over the launch advert.
 */
public class AdvProgressView extends View {
    protected static final String TAG = AdvProgressView.class.getSimpleName();
    protected Context mContext;
    protected Handler mHandler;
    protected Paint   mTextPaint;
    protected String  mText = "跳过";

    protected Paint   mOutCirclePaint;
    protected Paint   mProgressPaint;
    protected Paint   mBackgroundPaint;

    protected float mProgress;

    public AdvProgressView(Context context) {
        super(context);
        init(context);
    }

    public AdvProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdvProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context) {
        mContext = context;
        mHandler = new Handler();
        mProgress = 0;
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(0x40000000);

        mOutCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutCirclePaint.setColor(0x80ffffff);
        mOutCirclePaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(0xffffffff);
        mProgressPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width       = getWidth();
        int height      = getHeight();
        // Sizes come from the shorter side so the circle always fits: for a 100x80 px view, min is
        // 80, radiusO is 40 and strokeWidth is 4, giving circles of radius 38 so the stroke stays
        // inside the view.
        int min         = width < height ? width : height;
        int radiusO     = min / 2;
        int centerX     = width / 2;
        int centerY     = height / 2;
        int strokeWidth = min / 2 / 10;

        canvas.drawCircle(centerX, centerY, radiusO - strokeWidth / 2.f, mBackgroundPaint);

        mOutCirclePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radiusO - strokeWidth / 2.f, mOutCirclePaint);
        RectF rectF = new RectF(centerX - radiusO + strokeWidth / 2.f,
                                centerY - radiusO + strokeWidth / 2.f,
                                centerX + radiusO - strokeWidth / 2.f,
                                centerY + radiusO - strokeWidth / 2.f);

        // Arc opacity rises with progress: 0 gives alpha 102, 0.5 gives 178 and 1 gives 255.
        mProgressPaint.setAlpha((int) ((mProgress * 0.6 + 0.4) * 255.0));
        mProgressPaint.setStrokeWidth(strokeWidth);
        // A start angle of -90 degrees is twelve o'clock, and the sweep runs clockwise, reaching
        // 180 degrees at progress 0.5.
        canvas.drawArc(rectF, -90, mProgress * 360.f, false, mProgressPaint);

        float textSize = radiusO / 1.6f;
        mTextPaint.setTextSize(textSize);
        // Shifting the baseline down by textSize/2.7 roughly centres the glyphs vertically; with
        // radiusO 40 the text is 25 px and drops about 9 px.
        canvas.drawText(mText, centerX, centerY + textSize / 2.7f, mTextPaint);
        super.onDraw(canvas);
    }


    public void setText(String text) {
        mText = text;
    }

    /**
     * postInvalidate rather than invalidate lets progress be set from a non-UI thread.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        postInvalidate();
    }

}
