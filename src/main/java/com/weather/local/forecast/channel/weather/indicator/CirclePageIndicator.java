/*
 * Draws one dot per adapter page in a centred row, filling the dot of the selected page and
 * outlining the rest. setViewPager wires it up: it registers this view as the pager's page-change
 * listener and a DataSetObserver on the adapter, so a selection moves the filled dot and a change
 * in page count re-measures and redraws. All three page-change callbacks go on to the optional
 * outside listener after the view's own handling. Radius, colours and page count feed onMeasure
 * and onDraw, so their setters request layout or a redraw.
 */
package com.weather.local.forecast.channel.weather.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager, one per page; the current page's dot is filled, the others are
 * outlined. It listens to the pager itself and hands the pager's events on to the listener set
 * with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private int currentPage;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener listener;
    /**
     * A change in the adapter's count alters the measured width, so the view asks for layout as
     * well as a redraw.
     */
    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // Default dot radius of 3 dp, with a 1 dp outline set below.
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.LTGRAY);
    }

    /** Follows the pager and its current adapter; call again after the pager gets a new adapter. */
    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager and adapter first keeps a pager switched away from
        // still moving this indicator.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(pagesObserver);
        }
        viewPager = pager;
        adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(pagesObserver);
        }
        pager.addOnPageChangeListener(this);
        // Starts from the pager's current page, since onPageSelected only reports later changes.
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    private int getPageCount() {
        // Zero pages without an adapter, which makes onDraw draw nothing.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        // Dot diameters plus one radius of gap between neighbours plus one stroke width; 3 pages
        // at radius 6 with stroke 2 give 36 + 12 + 2 = 50 px before padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + stroke);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Dots are 3 radii apart and centred in the view.
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // Left edge of the row, chosen so that any spare inner width splits evenly on both sides.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * 3 * radius;
            // Outlined dots shrink by half the stroke width, so the stroke's outer edge lands on
            // the filled dot's radius.
            canvas.drawCircle(cx, cy, i == currentPage ? radius : radius - strokePaint.getStrokeWidth() / 2,
                    i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection moves the filled dot; scrolling between pages does not.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
