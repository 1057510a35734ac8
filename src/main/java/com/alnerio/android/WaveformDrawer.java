/*
 * Draws a scrolling audio waveform as line segments from a 1500-sample circular buffer, with an
 * optional vertical splitter line at the centre. init must run before the first onSizeChanged,
 * because that callback reads the arrays init allocates. onSizeChanged fills the x coordinates of
 * each segment, and refreshPaint fills the y coordinates from the buffer. forward and backward
 * write samples and move the write head, and onDraw draws slices of the shared segment array in
 * two paints chosen by drawStart, midPoint and drawEnd.
 */
package com.alnerio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WaveformDrawer extends View {
    /**
     * Full-scale magnitude of a signed 16-bit sample, used by getPixelValue to map amplitude to
     * half the view height.
     */
    private static final int MAX_AMPLITUDE = 32768;

    Context context;
    public WaveformDrawer(Context context) {
        super(context);
        this.context = context;
    }

    public WaveformDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public int width;
    public int height;

    public float yScale = 1;
    public float xScale = 1;

    /**
     * Circular sample buffer; queueHead is the next slot forward writes.
     */
    private int[] innerDataList;
    private int queueHead = 0;


    private int[] tickMarks;
    private float[] tickPoints;
    private float[] waveformPoints;
    private float[] splitterPoints;
    /**
     * Floats per segment in waveformPoints and tickPoints: x0, y0, x1, y1.
     */
    private int pointUnitSize;

    public double pointToPixelRatio;
    public float[] xCordinates;

    public int tickMarkGap = 36; //in pixel

    public Paint waveformPencilFirst = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint waveformPencilSecond = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean rolling = false;

    public Paint tickMarkPencil = new Paint();
    public Paint splitterPencil = new Paint();
    public boolean showSplitter;

    public int splitterMargin = 20;

    public int midPoint;
    public int drawStart;
    public int drawEnd;


    public void reset() {
        // Keeps the buffer length set by init, so init must have run first; every sample becomes
        // zero.
        innerDataList = new int[innerDataList.length];
        queueHead = 0;
        rolling = false;
        xScale = 1;
        yScale = 1;
    }

    public int getInnerDataListSize() {
        return innerDataList.length;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        if (Constants.DEBUG) {
            Log.d("WaveformDrawer", "onSizeChanged");
            Log.d("width/height: ", width + " " + height);
        }

        if (w != oldw) {
            //really changed
            pointToPixelRatio = (double) innerDataList.length / width;

            for (int i = 0; i < xCordinates.length; i++) {
                // Spreads the 1500 samples evenly across the width, e.g. width 750 puts sample 2
                // at x 1.0; segment i-1 runs from sample i-1 to sample i.
                xCordinates[i] = (float) i * width / xCordinates.length;
                if (i > 0) {
                    waveformPoints[(i - 1) * pointUnitSize] = xCordinates[i - 1];
                    waveformPoints[(i - 1) * pointUnitSize + 2] = xCordinates[i];
                }
            }

            // Tick positions are built only once, so later width changes keep the first layout's
            // ticks; e.g. width 1080 with gap 36 gives 31 marks at 0, 36, …, 1080.
            if (tickMarks == null) {
                tickMarks = new int[width / tickMarkGap + 1]; //one tick mark every tickMarkGap pixels, Horizontal
                if (Constants.DEBUG) {
                    Log.d("tickMarks length", "" + tickMarks.length);
                }

                for (int i = 0; i <= width / tickMarkGap; i++) {
                    tickMarks[i] = tickMarkGap * i;
                }
            }

            tickPoints = new float[tickMarks.length * pointUnitSize];
            //tick mark pixel position Changed, refresh tick mark array
        }

        // Vertical centre line, inset by splitterMargin at the top and bottom.
        splitterPoints[0] = width / 2;
        splitterPoints[1] = splitterMargin;
        splitterPoints[2] = width / 2;
        splitterPoints[3] = height - splitterMargin;

        refreshPaint();
    }

    public void init() {
        if (Constants.DEBUG) Log.d("trace: ", "waveform drawer init");
        //set up measurements and initiate

        waveformPencilFirst.setStrokeWidth(1.5f);
        waveformPencilFirst.setColor(getResources().getColor(R.color.colorBackgroundDark));

        waveformPencilSecond.setStrokeWidth(1.5f);
        waveformPencilSecond.setColor(getResources().getColor(R.color.colorAccent));

        tickMarkPencil.setStrokeWidth(1f);
        tickMarkPencil.setColor(getResources().getColor(R.color.colorSecondary));

        showSplitter = false;
        splitterPencil.setStrokeWidth(1f);
        splitterPencil.setColor(getResources().getColor(R.color.colorSecondary));

        innerDataList = new int[1500];
        xCordinates = new float[innerDataList.length];

        pointUnitSize = 4;

        waveformPoints = new float[(innerDataList.length - 1) * pointUnitSize];
        splitterPoints = new float[4];

        drawStart = 0;
        midPoint = 0;
        drawEnd = 0;
    }

    public void refreshPaint() {
        //recompute the y values of all line segments from the data list
        if (innerDataList != null) {
            // Each segment i-1 joins sample i-1 to sample i, so 1500 samples make 1499 segments.
            for (int i = 1; i < innerDataList.length; i++) {

                int lastVal, val;
                // Once the head has wrapped, the oldest sample sits at queueHead, so reading
                // starts there to keep time order; e.g. queueHead 10 makes segment 0 join indices
                // 10 and 11.
                if (rolling) {
                    lastVal = getPixelValue(innerDataList[(queueHead + i - 1) % innerDataList.length]);
                    val = getPixelValue(innerDataList[(queueHead + i) % innerDataList.length]);

                } else {
                    lastVal = getPixelValue(innerDataList[i - 1]);
                    val = getPixelValue(innerDataList[i]);
                }

                waveformPoints[(i - 1) * pointUnitSize + 1] = lastVal;
                waveformPoints[(i - 1) * pointUnitSize + 3] = val;
            }
        } else {
            if (Constants.DEBUG)
                Log.e("WaveformDrawer refresh:", "innerDataList is Null");
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Scales around the view centre, so zoom keeps the middle of the waveform fixed.
        canvas.scale(xScale, yScale, width / 2, height / 2);

        try {
            if (showSplitter) {
                // drawLines takes offset and count in floats, hence segment indices are multiplied
                // by pointUnitSize.
                canvas.drawLines(splitterPoints, splitterPencil);

                canvas.drawLines(waveformPoints, drawStart * pointUnitSize, (midPoint - drawStart) * pointUnitSize, waveformPencilSecond);
                canvas.drawLines(waveformPoints, midPoint * pointUnitSize, (drawEnd - midPoint) * pointUnitSize, waveformPencilFirst);
            } else {
                // Without the splitter, segments drawStart to drawEnd use the second paint and
                // segments before drawStart use the first.
                canvas.drawLines(waveformPoints, drawStart * pointUnitSize, (drawEnd - drawStart) * pointUnitSize, waveformPencilSecond);
                canvas.drawLines(waveformPoints, 0, drawStart * pointUnitSize, waveformPencilFirst);
            }
        } catch (Exception e) {
            if(Constants.DEBUG) {
                e.printStackTrace();
                Log.e("drawStart", "" + drawStart);
                Log.e("midPoint", "" + midPoint);
                Log.e("drawEnd", "" + drawEnd);
            }
        }


        canvas.restore();
    }

    public int getPixelValue(int val) {
        //val is the recorded val, clamped to the range of -32768 to 32767

        //start from middle
        //first half in minus direction
        //second half in plus direction

        if (val > 32767) {
            val = 32767;
        } else if (val < -32768) {
            val = -32768;
        }

        // Positive samples go up from the centre in integer arithmetic, e.g. height 400: 32767
        // gives 1, 0 gives 200, -32768 gives 400.
        return -(height * val / 2) / (MAX_AMPLITUDE) + height / 2;
    }

    public void forward(int val) {
        innerDataList[queueHead] = val;
        // Writes then advances, so queueHead always points one past the newest sample.
        moveQueueHead(1);
    }

    public void backward(int val) {
        // Steps back before writing, so it overwrites the slot just behind the head.
        moveQueueHead(-1);
        innerDataList[queueHead] = val;
    }

    public void moveQueueHead(int movement) {
        queueHead += movement;

        // Only a forward wrap sets rolling; a backward wrap leaves it unchanged.
        if (queueHead >= innerDataList.length) {
            rolling = true;
            queueHead = queueHead % innerDataList.length;
        }

        if (queueHead < 0) {
            //basically a backward method in this case
            queueHead = queueHead + innerDataList.length;
        }
    }

    public void setScale(float x, float y) {
        yScale = y;
        xScale = x;
    }

}
