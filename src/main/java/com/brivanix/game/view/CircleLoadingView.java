/*
 * Shows loading progress by painting a translucent black overlay into an offscreen bitmap,
 * clearing a ring and a growing pie sector in it, and setting that bitmap as the view's
 * background. setPercent drives drawFrame. At 100, a cleared circle widens from the ring radius
 * toward the corners in posted 25 ms steps, and then the view hides itself. The bitmap and
 * geometry exist only once setupBitmap sees a measured size, which happens through onSizeChanged,
 * so frames requested before then are dropped.
 */
package com.brivanix.game.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.brivanix.game.R;

public class CircleLoadingView extends View {
    public CircleLoadingView(Context context) {
        this(context, null);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(0xaa000000);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // State 2 means idle or finished, 0 means progress is shown and the pulse can start, and 1
        // means the pulse is running.
        state = 2;

        // Style indices: 0 is the radius, 1 the stroke width, 2 the pulse duration, which the 25
        // ms frame step treats as milliseconds (default 300). A value of -1 means derive it from
        // the width.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleLoadingView);
        try {
            currentRadius = a.getDimensionPixelSize(0, -1);
            duration = a.getFloat(2, 300);
            strokeWidth = a.getDimensionPixelSize(1, -1);

            setupBitmap();
        }finally {
            a.recycle();
        }

    }

    private void setupBitmap() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (w == 0 || h == 0)
            return;
        if (w <= 0 || h <= 0)
            return;

        // The default radius is a quarter of the width, for example 75 px in a 300 px view;
        // baseRadius keeps it so the pulse can reset.
        if (currentRadius < 0) {
            currentRadius = w / 4;
            baseRadius = currentRadius;
        } else {
            baseRadius = currentRadius;
        }
        centerX = (float) (w / 2.0);
        centerY = (float) (h / 2.0);
        arcBounds = new RectF(w / 2 - currentRadius, h / 2 - currentRadius,
                w / 2 + currentRadius, h / 2 + currentRadius);

        ringPaint.setStyle(Paint.Style.STROKE);
        if (strokeWidth < 0)
            strokeWidth = w / 36;
        ringPaint.setStrokeWidth(strokeWidth);
        // Color 0 with SRC_IN gives zero alpha wherever these paints draw, so the ring, sector and
        // pulse appear as transparent holes in the overlay.
        ringPaint.setColor(0);
        PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        ringPaint.setXfermode(srcInMode);

        progressPaint.setXfermode(srcInMode);
        progressPaint.setColor(0);

        pulsePaint.setXfermode(srcInMode);
        pulsePaint.setColor(0);

        // The pulse ends at half the diagonal, which covers the whole view. Example: 300 by 400
        // gives maxRadius 250. With radius 75 and duration 300 (12 frames) the step is about
        // 14.58, but currentRadius is an int, so each += truncates to 14 and the pulse takes 13
        // steps.
        maxRadius = (float) (Math.sqrt(w * w + h * h) / 2.0);
        radiusStep = (float) ((maxRadius - currentRadius) / (duration / 25.0));

        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            setupBitmap();
            drawFrame();
        }
    }

    private void drawFrame() {
        if (bitmap == null)
            return;
        // SRC replaces every pixel with the overlay color, wiping the previous frame's holes
        // before the new ones are drawn.
        canvas.drawPaint(backgroundPaint);
        if (percent == 0) {
            setBackground(new BitmapDrawable(getResources(), bitmap));
            if (state == 2)
                state = 0;
        } else if (percent < 100) {
            canvas.drawCircle(centerX, centerY, baseRadius, ringPaint);
            canvas.drawArc(arcBounds, -90, (float) (360.0 * (percent / 100.0)), true, progressPaint);
            if (state == 2)
                state = 0;
            setBackground(new BitmapDrawable(getResources(), bitmap));
        } else if (percent == 100 && state == 0) {
            canvas.drawCircle(centerX, centerY, currentRadius, pulsePaint);
            currentRadius += radiusStep;
            state = 1;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawFrame();
                }
            }, 100);
            setBackground(new BitmapDrawable(getResources(), bitmap));
        } else if (state == 1) {
            canvas.drawCircle(centerX, centerY, currentRadius, pulsePaint);
            currentRadius += radiusStep;
            // After the last step the state becomes 2 and one more frame is posted; with percent
            // still 100, that frame lands in the final branch, which removes the background and
            // hides the view.
            if (currentRadius >= maxRadius) {
                state = 2;
                currentRadius = baseRadius;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawFrame();
                    }
                }, 25);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawFrame();
                    }
                }, 25);
            }
            setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            setBackground(null);
            setVisibility(INVISIBLE);
        }
    }


    private int percent;
    private int state;
    private int strokeWidth;

    /**
     * Repeating the current value does nothing, so a second 100 does not restart the pulse. While
     * the bitmap is missing, the value is stored but nothing is drawn.
     */
    public void setPercent(int p) {
        if (percent == p)
            return;
        percent = p;
        drawFrame();
    }

    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint pulsePaint;
    private Canvas canvas;
    private Bitmap bitmap;
    private int currentRadius;
    private int baseRadius;
    private float radiusStep;
    private float maxRadius;
    private RectF arcBounds;
    private float centerX;
    private float centerY;
    private float duration;
}
