/*
 * Draws a wheel of strings whose state is one float, offset, with item i centred when offset
 * equals i * itemHeight. Drags change offset directly; a fling hands it to an OverScroller. When
 * the touch ends, the settle runnable plays out that scroll one animation frame at a time, snaps
 * to the nearest item and reports the wrapped index. setOffset is the single place that clamps the
 * offset when looping is off and asks for a redraw, and setTextSize sets itemHeight.
 */
package com.alnerio.android.WheelPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items with the selected one in the middle. It can be dragged or flung,
 * settles on an item and reports that item's index. By default it wraps around; after setNotLoop
 * it stops at the first and last items.
 */
public class LoopView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private List<String> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    private boolean loop = true;
    private float itemHeight;
    /**
     * Scroll distance in pixels; item i sits in the middle at i * itemHeight.
     */
    private float offset;

    /**
     * Each pass plays out a fling or snap still in progress; once that ends, it starts a snap if
     * the nearest item is a pixel or more away, else it lands exactly and reports. Example:
     * itemHeight 40, offset 95 gives raw item 2, target 80, and a scroll of -15.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                setOffset(scroller.getCurrY());
                postOnAnimation(this);
                return;
            }
            float target = getSelectedItemRaw() * itemHeight;
            if (Math.abs(target - offset) >= 1) {
                scroller.startScroll(0, (int) offset, 0, Math.round(target - offset));
                postOnAnimation(this);
            } else {
                setOffset(target);
                if (listener != null) listener.onItemSelected(getSelectedItem());
            }
        }
    };

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(17.0f);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling and any pending settle, so the finger takes over the
                // wheel.
                scroller.forceFinished(true);
                removeCallbacks(settle);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, so moving up raises the offset
                // and moves toward later items.
                setOffset(offset + distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // When looping, the bounds are half the int range, which leaves the fling
                // practically unbounded; otherwise they run from item 0 to the last item. The
                // velocity is negated because the offset grows opposite to the finger's motion.
                int min = loop ? Integer.MIN_VALUE / 2 : 0;
                int max = loop ? Integer.MAX_VALUE / 2 : (int) ((items.size() - 1) * itemHeight);
                scroller.fling(0, (int) offset, 0, (int) -velocityY, 0, 0, min, max);
                return true;
            }
        });
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        invalidate();
    }

    public void setInitPosition(int position) {
        scroller.forceFinished(true);
        // Moves without animation and without a listener call; it needs itemHeight, which the
        // constructor has already set.
        setOffset(position * itemHeight);
    }

    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        // The selected item is read before itemHeight changes, so the same item stays centred at
        // the new size.
        int selected = getSelectedItemRaw();
        paint.setTextSize(px);
        centerPaint.setTextSize(px * 1.1f);
        // Rows are twice the text height; 17 sp at a scaled density of 2 gives 34 px text and 68
        // px rows.
        itemHeight = px * 2;
        setOffset(selected * itemHeight);
    }

    public void setNotLoop() {
        loop = false;
        // Re-clamps the current offset to the non-looping range at once.
        setOffset(offset);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        int n = items.size();
        // Wraps raw indices that are negative or past the end; with 5 items, raw -1 gives ((-1 %
        // 5) + 5) % 5 = 4.
        return n == 0 ? 0 : ((getSelectedItemRaw() % n) + n) % n;
    }

    private int getSelectedItemRaw() {
        // Guards the call from setTextSize inside the constructor, which runs before itemHeight
        // has a value.
        return itemHeight == 0 ? 0 : Math.round(offset / itemHeight);
    }

    private void setOffset(float value) {
        // Without looping the offset stays between 0 and (n - 1) * itemHeight; with no items that
        // range is just 0.
        if (!loop) value = Math.max(0, Math.min(value, Math.max(0, items.size() - 1) * itemHeight));
        offset = value;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Removed before it is posted, so only one settle chain runs at a time.
            removeCallbacks(settle);
            postOnAnimation(settle);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = items.size();
        if (n == 0) return;
        float middle = getHeight() / 2f;
        // Starts two rows above the row at the middle and draws VISIBLE_ITEMS + 1 rows, covering
        // partly visible rows at both edges; offset 95 and itemHeight 40 give floor(2.375) = 2,
        // first = 0, and rows 0 to 5.
        int first = (int) Math.floor(offset / itemHeight) - VISIBLE_ITEMS / 2;
        for (int i = first; i <= first + VISIBLE_ITEMS; i++) {
            if (!loop && (i < 0 || i >= n)) continue;
            float y = middle + i * itemHeight - offset;
            // Only the row within half a row of the middle uses the larger black paint.
            boolean centre = Math.abs(y - middle) < itemHeight / 2;
            Paint p = centre ? centerPaint : paint;
            // Shifting by half of ascent plus descent centres the text vertically on y instead of
            // sitting its baseline there.
            canvas.drawText(items.get(((i % n) + n) % n), getWidth() / 2f, y - (p.ascent() + p.descent()) / 2, p);
        }
        // The two lines mark the edges of the selected row's band.
        canvas.drawLine(0, middle - itemHeight / 2, getWidth(), middle - itemHeight / 2, paint);
        canvas.drawLine(0, middle + itemHeight / 2, getWidth(), middle + itemHeight / 2, paint);
    }
}
