/*
 * Draws expanding, fading concentric circles centered in the view. Each circle is a pair of
 * decimal strings, alpha and radius offset, held in two parallel lists. onDraw paints every
 * circle, advances them only while running, and calls invalidate so the view is redrawn every
 * frame even before start. stop freezes the circles where they are.
 */
package com.brivanix.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WhewView extends View {

    /**
     * A circle stops growing when its offset reaches this value or its alpha reaches 0. Alpha runs
     * out first, after 150 frames at offset 300.
     */
    private int limit = 240 * 2;
    private Paint paint;
    private List<String> alphas;
    private List<String> radii;
    private boolean running;

    public WhewView(Context context) {
        super(context);
        this.running = false;
        this.alphas = new ArrayList<String>();
        this.radii = new ArrayList<String>();
        initCircles();
    }

    public WhewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.running = false;
        this.alphas = new ArrayList<String>();
        this.radii = new ArrayList<String>();
        initCircles();
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.running = false;
        this.alphas = new ArrayList<String>();
        this.radii = new ArrayList<String>();
        initCircles();
    }

    private void initCircles() {
        paint = new Paint();
        // Only the RGB part matters, because setAlpha in onDraw replaces this alpha for each
        // circle.
        paint.setColor(0x1effffff);
        alphas.add("150");
        radii.add("0");
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setBackgroundColor(Color.TRANSPARENT);
        for (int i = 0; i < radii.size(); i++) {
            int a = Integer.parseInt(alphas.get(i));
            int r = Integer.parseInt(radii.get(i));
            paint.setAlpha(a);
            // Offsets start at 0, so the smallest circle drawn has a radius of 150 px.
            canvas.drawCircle(getWidth()/2, getHeight()/2, r + 150, paint);
            if (running) {
                if (a > 0 && r < limit) {
                    alphas.set(i, "" + --a);
                    radii.set(i, "" + (r+2));
                }
            }
        }

        if (running) {
            // Offsets rise by 2 from 0, so the newest circle reaches exactly 160 after 80 frames,
            // and a new circle is added then.
            if (Integer.parseInt(radii.get(radii.size()-1)) == limit/3) {
                alphas.add("150");
                radii.add("0");
            }
        }

        if (running) {
            // Adding the fourth circle drops the oldest in the same frame, so at most three are
            // drawn.
            if (radii.size() == 4) {
                radii.remove(0);
                alphas.remove(0);
            }
        }
        invalidate();
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

}
