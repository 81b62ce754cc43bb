/*
 * Draws a circular progress indicator sized to fit the smaller side of the view. It draws a faint
 * full ring, then a clockwise arc from the top whose sweep and opacity grow with progress, then
 * the whole-number percentage centred inside. setProgress stores a fraction expected in 0..1 and
 * requests a redraw, so it can be called from any thread.
 */
package com.dratavia.ideallife.updater;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    protected static final String TAG = "CircleProgressView";

    protected Context mContext;

    protected float mProgress;

    protected Handler mHandler;

    protected Paint mOutCirclePaint;

    protected Paint mProgressPaint;

    protected Paint mTextPaint;

    public CircleProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context) {
        mContext = context;
        mHandler = new Handler();
        mProgress = 0f;

        mOutCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOutCirclePaint.setColor(0x10000000);
        mOutCirclePaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(0xff33a78f);
        mProgressPaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xff33a78f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int d = w < h ? w : h;
        // d becomes the radius: for a 200x300 view, d = 200 / 2 = 100.
        d /= 2;
        int x = w / 2;
        int y = h / 2;
        // d / 20 is integer division before the float conversion, so d = 30 gives a stroke width
        // of 1.0, not 1.5.
        float l = d / 20;
        mOutCirclePaint.setStrokeWidth(l);
        // Insetting the radius by half the stroke keeps the whole stroke inside the view; with d =
        // 100 and l = 5 the radius is 97.5.
        canvas.drawCircle(x, y, d - l / 2, mOutCirclePaint);

        // The arc's bounds use the same half-stroke inset, so the arc lies exactly on the
        // background ring.
        RectF rect = new RectF(x - d + l / 2, y - d + l / 2, x + d - l / 2, y + d - l / 2);
        // Opacity rises linearly from 102 at progress 0 to 255 at progress 1; values outside 0..1
        // push alpha outside 0..255.
        mProgressPaint.setAlpha((int) (255 * (0.4 + mProgress * 0.6)));
        mProgressPaint.setStrokeWidth(l);
        // The sweep starts at -90 degrees (12 o'clock), so progress 0.25 draws a quarter arc
        // ending at 3 o'clock.
        canvas.drawArc(rect, -90, mProgress * 360, false, mProgressPaint);

        float fontSize = d / 2.5f;
        mTextPaint.setTextSize(fontSize);
        // The percentage is truncated, so 0.999 shows 99%; the baseline is shifted down by
        // fontSize / 2.7 so the digits sit near the vertical centre.
        canvas.drawText((int) (mProgress * 100) + "%", x, y + fontSize / 2.7f, mTextPaint);
        super.onDraw(canvas);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        // postInvalidate, unlike invalidate, may be called off the UI thread, such as from a
        // download callback.
        postInvalidate();
    }
}
