/*
 * Draws a filled curve of how long each character of a typed text took, 100 pixels tall and as
 * wide as its parent allows. setText has to run before the first draw, since it replays the
 * recorded keystroke stream into a time per character and turns those times into smoothed
 * per-character intervals. onDraw builds the outline from those intervals once and caches it. When
 * the view's animation ends it shows a label and tells the After object, on its UI thread, that
 * the graph is ready.
 */
package com.rentedor.typingtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class GraphView extends View {

    private static final int FRAME_DURATION = 50;
    private static final int FRAMES = 20;
    private RectF rect = new RectF(0,0,0,0);

    private Paint bgPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * getY scales heights by frame/FRAMES, so starting at FRAMES draws full heights.
     */
    private int frame = FRAMES;
    private After after;
    private int[] intervals;
    private int padding;
    private Path path;
    private String text;
    private boolean animationOver;
    /**
     * One smoothed interval per character of the text, in the units of the input intervals.
     */
    private float[] effectiveIntervals;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bgPaint.setARGB(0xff, 0, 0, 0);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(0xffbbbbbb);
        textPaint.setTextSize(20);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // the width fills the available space, the height is fixed
        int measuredHeight = 100;
        setMeasuredDimension(widthSize, measuredHeight);
        
    }
    
    /**
     * The intervals array mixes plain values and markers. A plain value is the time since the
     * previous key, and the running total is inserted at cursor k. A -1 followed by a time is a
     * deletion that removes the entry just before k. A -2 followed by selection start, selection
     * end and a time moves k to the selection end without adding an entry. Times beyond nText
     * characters are dropped, and differences between neighbouring times become the intervals.
     */
    public void setText(After after, String text, int[] intervals, int nText, int padding) {
        this.after = after;
        this.padding = padding;
        this.text = text;
        this.intervals = intervals;
        
        List<Integer> times = new LinkedList<Integer>();
        int time = 0;
        int selEnd, interval, intervalCount;
        int i = 0, k = 0;
        while (i < intervals.length) {
            if (intervals[i] == -2) {
                // skip the selection start
                ++i;
                selEnd = intervals[++i];
                interval = intervals[++i];
                time += interval;
                
                // <correct> <incorrect> <correct>
                k = selEnd;
            }
            else if (intervals[i] == -1) {
                interval = intervals[++i];
                time += interval;
                k--;
                times.remove(k);
            }
            else {
                time += intervals[i];
                times.add(k,time);
                k++;
            }
            
            i++;
        }
        
        // lets strip any excess end intervals
        i = times.size() - 1;
        while (i >= nText) {
            times.remove(i);
            i--;
        }
        
        int effectiveInterval;
        int prevEffectiveInterval = 0;
        int realIntervalIndex = 0;
        int[] effectiveIntervalCount = new int[nText];
        effectiveIntervals = new float[nText];
        for (i = 0; i < times.size(); i++) {
            effectiveInterval = times.get(i) - prevEffectiveInterval;
            
            effectiveIntervals[i] = effectiveInterval;
            
            // A zero difference, from characters sharing one time, is counted against the last
            // nonzero interval's index, so that interval can be shared out below.
            if (effectiveInterval != 0) {
                realIntervalIndex = i;
            }
            effectiveIntervalCount[realIntervalIndex]++;
            prevEffectiveInterval = times.get(i);
        }

        // average out results if insufficient number of input intervals
        int remaining = 0;
        float avg = 0;
        // Times 100, 100, 100, 250 give differences 100, 0, 0, 150 with counts 3 at index 0 and 1
        // at index 3, so the result is 33.3, 33.3, 33.3, 150.
        for (i = 0; i < nText; i++) {
            intervalCount = effectiveIntervalCount[i];
            if (remaining == 0) {
                avg = effectiveIntervals[i] / intervalCount;
                remaining = intervalCount;
            }

            remaining--;
            effectiveIntervals[i] = avg;
        }
    }

    public void onDraw(Canvas canvas) {
        if (effectiveIntervals.length == 0) return; 
        
        // The path is built once from the size at the first draw, and later draws reuse it even
        // after another setText call.
        if (path == null) {
            
            int w = getWidth() - 2 * padding;
            int h = getHeight();
            float charWidth = w / (float)effectiveIntervals.length;
            float halfCharWidth = charWidth/2;

            // Vertical gradient from red at the top to blue at the bottom, so taller points,
            // meaning longer intervals, show redder.
            Shader grad = new LinearGradient(0, 0, 0, h, Color.RED, Color.BLUE, Shader.TileMode.CLAMP);
            linePaint.setShader(grad);

        
            path = new Path();
            // The outline starts on the baseline under the first point, runs through every point
            // and returns along the baseline, enclosing the area that FILL_AND_STROKE fills.
            path.moveTo(padding + halfCharWidth, h);
            for (int i = 0; i < (effectiveIntervals.length); i++) {
                path.lineTo(getX(w, halfCharWidth, i), getY(h, i));
            }
            path.lineTo(getX(w, halfCharWidth, effectiveIntervals.length-1), h);
            path.lineTo(padding + halfCharWidth, h);
        }
        canvas.drawPath(path, linePaint);
        if (animationOver) {
            canvas.drawText("Response time", 25, 22, textPaint);
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        System.out.println("onAnimationEnd");
        animationOver = true;
        invalidate();

        after.runOnUiThread(new Runnable() {
            public void run() {
                after.graphReady();
            }
        });
    }

    private float getX(int w, float halfCharWidth, int i) {
        // Centres bar i in its slot. With w 300, padding 10 and 3 characters, halfCharWidth is 50
        // and bar 1 sits at 10 + 50 + 100 = 160.
        return padding + halfCharWidth + (float) w * i / effectiveIntervals.length;
    }

    /**
     * Measures the scaled interval up from the bottom and caps it at the view height; with h 100,
     * an interval of 40 maps to y 60 and 250 is capped to y 0.
     */
    private float getY(int h, int i) {
        return h - Math.min(h, effectiveIntervals[i] * frame / FRAMES);
    }
}
