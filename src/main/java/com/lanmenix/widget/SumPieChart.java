/*
 * Draws a ring chart of up to nine segments, where each segment's arc is sized by the magnitude of
 * its numeric string. Each segment gets a dot, a bent leader line running to the left or right
 * edge, its value above the line and its type name below it. setData stores the arrays and strips
 * minus signs, onMeasure fixes the height, and onDraw walks the segments in order through
 * drawPoint, drawLine and drawText. lineXPosition and lineYPosition carry the previous leader
 * line's end from one segment to the next so that nearby labels are pushed apart.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.math.BigDecimal;

public class SumPieChart extends View {
    private static final double RADIANS_PER_DEGREE = Math.PI / 180;

    // 图表的半径
    private int chartRadius;
    // 内圈的宽度
    private int chartWidth;
    // 第一条点线与圆周的距离
    private int firstLineLength;
    /**
     * Pixel value that drawChart adds to sweep angles as extra degrees, so that neighbouring arcs
     * overlap.
     */
    private int arcOffset;
    private int textSize;
    // 小圆点的半径
    private int circleRadius;
    // 小圆点与内圈的距离
    private int circlePadding;

    // 线的Y坐标，防止在一个方向重叠
    private float lineYPosition = 0;
    private float lineXPosition = 0;

    // 圆心
    private int cx, cy;
    // 图表的宽高
    private int width, height;
    /**
     * Segment colours indexed by segment position, so the resource array needs at least as many
     * entries as there are values.
     */
    private int[] mColors;

    private RectF rectF;

    private Paint textPaint, chartPaint, linePaint, circlePaint;
    private String[] typeNames;
    private String[] values;
    /**
     * Copies of values with every "-" removed, used for sums and angles so that negative entries
     * count by their magnitude.
     */
    private String[] plusValues;
    private BigDecimal totalValue;

    public SumPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        chartRadius = ActivityHelper.dpToPx(context, 55.0F);
        chartWidth = ActivityHelper.dpToPx(context, 35.0F);
        circlePadding = ActivityHelper.dpToPx(context, 30.0F);
        circleRadius = ActivityHelper.dpToPx(context, 3.0F);
        arcOffset = ActivityHelper.dpToPx(context, 1.0F);
        firstLineLength = ActivityHelper.dpToPx(context, 45.0F);
        textSize = ActivityHelper.spToPx(context, 12.0F);
        rectF = new RectF();
        initPaint(context);
        mColors = getResources().getIntArray(R.array.chart_colors);
    }

    private void drawArc(Canvas canvas, float start, float sweep) {
        canvas.drawArc(rectF, start, sweep, false, chartPaint);
    }

    private void drawChart(Canvas canvas) {
        // Empty arrays, missing data or more than nine entries draw nothing.
        if (typeNames == null || values == null || typeNames.length == 0
                || values.length == 0 || typeNames.length > 9 || values.length > 9)
            return;
        totalValue();
        cx = width / 2;
        cy = height / 2;
        // 重画时第一条线不与上次画的最后一条比较
        lineXPosition = 0;
        float start = 0, sweep;
        rectF.set(cx - chartRadius, cy - chartRadius, cx + chartRadius, cy + chartRadius);
        for (int i = 0; i < values.length; i++) {
            chartPaint.setColor(mColors[i]);
            circlePaint.setColor(mColors[i]);
            linePaint.setColor(mColors[i]);
            // The last segment takes whatever angle is left so that rounding never leaves a gap,
            // e.g. three equal values give 120.00, 120.00, then 360 - 240 = 120.
            if (i == values.length - 1)
                sweep = 360 - start;
            else
                sweep = (float) valueToDegree(plusValues[i]);
            drawArc(canvas, start, sweep + arcOffset);
            drawPoint(canvas, start, sweep, i);
            start += sweep;
        }
        //每个扇形间都有间隙，最后长出来一截补上
        chartPaint.setColor(mColors[0]);
        // After the loop start is 360, so this short arc in the first colour covers the join at 0
        // degrees.
        drawArc(canvas, start, 2 * arcOffset);
    }

    private void drawLine(Canvas canvas, float[] p, float start, float sweep, int i) {
        float[] l = getCoordinate(firstLineLength, start, sweep);
        // Must run before lineXPosition is overwritten, because setLinePosition compares against
        // the previous segment's point.
        setLinePosition(l);
        lineXPosition = l[0];
        canvas.drawLine(p[0], p[1], l[0], lineYPosition, linePaint);
        // p[2] is the sign of the mid-angle cosine: negative runs the line to the left edge,
        // otherwise to the right edge.
        int lineEndX = p[2] < 0 ? 0 : width;
        canvas.drawLine(l[0], lineYPosition, lineEndX, lineYPosition, linePaint);
        // Passing 1 puts the value above the line, and -1 puts the type name below it.
        drawText(canvas, values[i], lineYPosition, p[2], 1);
        drawText(canvas, typeNames[i], lineYPosition, p[2], -1);
    }


    private void drawPoint(Canvas canvas, float start, float sweep, int i) {
        float[] pointF = getCoordinate(circlePadding, start, sweep);
        canvas.drawCircle(pointF[0], pointF[1], circleRadius, circlePaint);
        drawLine(canvas, pointF, start, sweep, i);
    }

    private void drawText(Canvas canvas, String str, float y, float x, int p) {
        float left;
        // Left-side text starts at x 0, and right-side text is right-aligned to the view width.
        if (x < 0)
            left = 0;
        else {
            float width = textPaint.measureText(str);
            left = this.width - width;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Below the line the baseline is moved down by the ascent so the text hangs under it, and
        // above the line it is lifted by the descent.
        canvas.drawText(str, left, p < 0 ? y + Math.abs(metrics.top) : y - Math.abs(metrics.bottom), textPaint);
    }

    private float[] getCoordinate(float d, float start, float sweep) {
        // Uses the angle at the middle of the segment, e.g. start 0 with sweep 90 gives 45
        // degrees, which is right of and below the centre because canvas y grows downward.
        double t = RADIANS_PER_DEGREE * (start + sweep / 2);
        float r = chartRadius + d;
        return new float[]{(float) (cx + r * Math.cos(t)), (float) (cy + r * Math.sin(t)), (float) (Math.cos(t) / Math.abs(Math.cos(t)))};
    }

    private void initPaint(Context context) {
        textPaint = new Paint();
        chartPaint = new Paint();
        linePaint = new Paint();
        circlePaint = new Paint();
        chartPaint.setAntiAlias(true);
        linePaint.setAntiAlias(true);
        circlePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(ActivityHelper.dpToPx(context, 0.7f));
        textPaint.setColor(Color.rgb(102, 102, 102));
        textPaint.setAntiAlias(true);
        chartPaint.setStrokeWidth(chartWidth);
        chartPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(textSize);
    }

    private void setLinePosition(float[] l) {
        float y = l[1];
        // Adjusts only when a previous line exists and both the x and y distances from it are
        // within chartRadius.
        if (lineXPosition != 0 && Math.abs(lineXPosition - l[0]) <= chartRadius
                && Math.abs(lineYPosition - l[1]) <= chartRadius) {
            // On the right half a line that is not at least 2 * textSize below the previous one
            // moves to 3 * textSize below it, e.g. with textSize 36, previous 500 and new 520 it
            // lands at 608. The left half does the mirror of this upward.
            if (l[0] > width / 2f)
                y = l[1] <= lineYPosition || l[1] - lineYPosition < 2 * textSize
                        ? lineYPosition + 3 * textSize : l[1];
            else
                y = l[1] >= lineYPosition || lineYPosition - l[1] < 2 * textSize
                        ? lineYPosition - 3 * textSize : l[1];
        }
        lineYPosition = y;
    }

    private void totalValue() {
        totalValue = new BigDecimal(0);
        // A string that is not a number throws NumberFormatException from the BigDecimal
        // constructor.
        for (String value : plusValues)
            totalValue = totalValue.add(new BigDecimal(value));
    }

    private double valueToDegree(String str) {
        // 合计为零时各段都是零度, 最后一段补满一圈
        if (totalValue.signum() == 0)
            return 0;
        BigDecimal value = new BigDecimal(str);
        // Computes value * 360 / total, rounded half up to two decimals, e.g. 1 of 3 gives 120.00.
        BigDecimal sweep = value.multiply(new BigDecimal(360))
                .divide(totalValue, 2, BigDecimal.ROUND_HALF_UP);
        return sweep.doubleValue();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int fontHeight = (int) (Math.abs(metrics.bottom) + Math.abs(metrics.top)) + 1;
        // Height is fixed, from twice the radius plus the ring, first leader line, two text lines
        // and padding, whatever the height spec asks for.
        height = (chartRadius << 1) + chartWidth + firstLineLength + (fontHeight << 1)
                + arcOffset + (textSize << 1);
        setMeasuredDimension(width, height);
    }

    public void setData(String[] typeNames, String[] values) {
        this.typeNames = typeNames;
        this.values = values;
        // Arrays are kept by reference, and plusValues is built only from values, so its length
        // follows values.
        plusValues = new String[values.length];
        for (int i = 0; i < plusValues.length; i++)
            plusValues[i] = this.values[i].replace("-", "");
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }
}
