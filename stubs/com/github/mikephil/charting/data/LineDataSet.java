// Stand-in for MPAndroidChart 3.x LineDataSet: one line's points and style; draws itself for the stand-in LineChart.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LineDataSet implements ILineDataSet {
    // Opacity of a plain colour fill, so the line stays visible over it.
    private static final int FILL_ALPHA = 85;

    private List<Entry> values;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidthDp = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillColor = Color.rgb(140, 234, 255);
    private float valueTextSizeDp = 9f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;

    /**
     * The label is dropped here; the library keeps it for the legend.
     */
    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
    }

    public void setValues(List<Entry> values) {
        this.values = values == null ? new ArrayList<Entry>() : values;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        this.lineWidthDp = width;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        this.valueTextSizeDp = size;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    /**
     * Draws the points in x order as a line inside bounds, y running from yMin (bottom) to yMax
     * (top), then the area below it if filled, the circles if asked, and a label above each point.
     * A NaN limit is taken from the points.
     */
    public void draw(Canvas canvas, RectF bounds, float yMin, float yMax, float density,
            int dataSetIndex, ViewPortHandler viewPortHandler) {
        if (values.isEmpty()) {
            return;
        }
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            xMin = Math.min(xMin, e.x);
            xMax = Math.max(xMax, e.x);
            dataMin = Math.min(dataMin, e.y);
            dataMax = Math.max(dataMax, e.y);
        }
        float low = Float.isNaN(yMin) ? dataMin : yMin;
        float high = Float.isNaN(yMax) ? dataMax : yMax;
        if (high <= low) {
            high = low + 1f;
        }
        float xSpan = xMax > xMin ? xMax - xMin : 1f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(valueTextColor);
        textPaint.setTextSize(valueTextSizeDp * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineWidth = lineWidthDp * density;
        float circleRadius = drawCircles ? 4f * density : 0f;
        float labelGap = lineWidth + circleRadius + 3f * density;

        // Room above the highest point for its label, and beside the first and last for theirs.
        float side = textPaint.getTextSize();
        RectF plot = new RectF(bounds.left + side, bounds.top + textPaint.getTextSize() + labelGap,
                bounds.right - side, bounds.bottom - lineWidth / 2f);

        float[] px = new float[values.size()];
        float[] py = new float[values.size()];
        Path line = new Path();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            px[i] = xMax > xMin ? plot.left + (e.x - xMin) / xSpan * plot.width() : plot.centerX();
            py[i] = plot.bottom - (e.y - low) / (high - low) * plot.height();
            if (i == 0) {
                line.moveTo(px[i], py[i]);
            } else {
                line.lineTo(px[i], py[i]);
            }
        }

        if (drawFilled) {
            Path fill = new Path(line);
            fill.lineTo(px[px.length - 1], bounds.bottom);
            fill.lineTo(px[0], bounds.bottom);
            fill.close();
            if (fillDrawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                fillDrawable.setBounds((int) px[0], (int) bounds.top, (int) Math.ceil(px[px.length - 1]),
                        (int) Math.ceil(bounds.bottom));
                fillDrawable.draw(canvas);
                canvas.restore();
            } else {
                Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(fillColor);
                fillPaint.setAlpha(FILL_ALPHA);
                canvas.drawPath(fill, fillPaint);
            }
        }

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(lineWidth);
        canvas.drawPath(line, linePaint);

        if (drawCircles) {
            // Solid dots are drawn; the library's default circle has a hole in it.
            Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(color);
            for (int i = 0; i < px.length; i++) {
                canvas.drawCircle(px[i], py[i], circleRadius, circlePaint);
            }
        }

        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            // Without a formatter, one decimal is shown here; the library uses a default formatter
            // instead.
            String text = valueFormatter != null
                    ? valueFormatter.getFormattedValue(e.y, e, dataSetIndex, viewPortHandler)
                    : String.format(Locale.getDefault(), "%.1f", e.y);
            canvas.drawText(text, px[i], py[i] - labelGap, textPaint);
        }
    }
}
