/*
 * A horizontal gauge view that draws an outlined bar and a gradient fill up to the current value,
 * with nine tick marks labelled from startNum to maxNum and a value-plus-unit label to the right.
 * Callers set the range with setStartNum and then setMaxNum, which builds the nine tick values.
 * setPercent sets the value and triggers a redraw. onSizeChanged makes the bar 78% of the view's
 * width and rebuilds the gradient to that length. onDraw does its position arithmetic with
 * BigDecimal built from decimal strings.
 */
package com.lornevan.showscreen.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import core.common.android.view.metrics.DeviceInfo;
import core.lang.text.builder.StringBuilderUtil;
import utils.number.NumberUtils;

import java.math.BigDecimal;

public class MyProgress extends View {
    public Paint textPaint;
    public Paint strokePaint;
    public Paint progressPaint;
    public Paint tickPaint;
    public float barLength;
    public float percent;
    public int barHeight;
    public float startNum;
    public float maxNum;
    public float[] tickArray;
    public float tickY;
    public int width;
    public Paint unitPaint;
    public String valueText;
    public int leftOffset;
    public String unit;
    public String numberUnit;
    public int labelGap;
    public int tickIn;
    public Context context;
    /**
     * The gradient's colour stops, left to right. initPaints copies them for the first shader, and
     * onSizeChanged passes the array directly.
     */
    public int[] Colors;

    /**
     * Called last in each constructor. Colors and barLength must already be set, because the first
     * gradient is built from them.
     */
    public final void initPaints(Context context) {
        this.context = context;
        this.tickIn = 5;
        // Nine zero ticks let a draw before setMaxNum still label every mark, each as 0.0.
        if (this.tickArray == null || this.tickArray.length == 0) {
            this.tickArray = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        }

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setDither(true);
        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStyle(Paint.Style.FILL);
        int[] cArray = new int[Colors.length];
        System.arraycopy(Colors, 0, cArray, 0, cArray.length);
        // The gradient spans x = 0 to barLength as it is at this point (320). onSizeChanged
        // rebuilds it when barLength changes.
        LinearGradient lg = new LinearGradient(0.0F, 0.0F, this.barLength, 0.0F, cArray, null, Shader.TileMode.CLAMP);
        this.progressPaint.setShader(lg);
        this.progressPaint.setDither(true);
        this.tickPaint = new Paint();
        this.tickPaint.setAntiAlias(true);
        this.tickPaint.setColor(Color.GRAY);
        this.tickPaint.setStrokeWidth(2.0F);
        this.tickPaint.setStyle(Paint.Style.FILL);
        this.tickPaint.setDither(true);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setColor(Color.GRAY);
        this.textPaint.setTextSize(16.0F);
        this.unitPaint = new Paint();
        this.unitPaint.setAntiAlias(true);
        this.unitPaint.setColor(Color.GRAY);
        this.unitPaint.setStrokeWidth(1.0F);
        this.unitPaint.setStyle(Paint.Style.FILL);
        this.unitPaint.setDither(true);
    }

    /**
     * Draws the outline, then the fill, then the nine ticks with labels, then the value label. All
     * x positions are measured from leftOffset.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int space = 0;
        String str = "";
        // Building BigDecimal from String.valueOf keeps the float's printed digits; for example,
        // 0.1 stays 0.1 rather than its long binary expansion.
        BigDecimal lengthValue = new BigDecimal(String.valueOf(this.barLength));
        BigDecimal offsetValue = new BigDecimal(String.valueOf(this.leftOffset));
        float endX = lengthValue.add(offsetValue).floatValue();
        int startX = this.leftOffset;
        // The outline runs from leftOffset to endX. With the defaults that is x 25 to 345, at a
        // height of 30.
        canvas.drawRect((float)(space + startX), 0.0F, endX, (float)this.barHeight, this.strokePaint);
        str = "";
        BigDecimal percentValue = new BigDecimal(String.valueOf(this.percent));
        BigDecimal startValue = new BigDecimal(String.valueOf(this.startNum));
        BigDecimal maxValue = new BigDecimal(String.valueOf(this.maxNum));

        // progress end: the value's share of the range, times barLength
        float x = percentValue.subtract(startValue).multiply(lengthValue).
                divide(maxValue.subtract(startValue), 2, 4).add(offsetValue).floatValue();
        // The division rounds to 2 places, half up. Example: start 0, max 100, percent 50,
        // barLength 320, offset 25 gives 50 × 320 / 100 + 25 = 185. Values past the
        // end are clamped to endX. If maxNum equals startNum, the divisor is 0 and divide throws
        // ArithmeticException.
        if (x > endX) {
            x = endX;
        }

        canvas.drawRect((float)(space + startX), 0.0F, x, (float)this.barHeight, this.progressPaint);
        // Nine ticks split the bar into eight gaps. With barLength 320 the gap is 40, so ticks
        // fall at x 25, 65, … 345.
        float tick = this.barLength / 8.0F;

        if (TextUtils.isEmpty(this.numberUnit)) {
            this.numberUnit = "";
        }

        int adjust;
        for(adjust = 0; adjust < 9; ++adjust) {
            canvas.save();
            float xPosition = tick * (float)adjust + (float)(space + this.leftOffset);
            canvas.translate(xPosition, 0.0F);
            float drawY = this.tickY;
            canvas.drawLine(0.0F, drawY, 0.0F, drawY + 10.0F, this.tickPaint);
            // Tick values above 100000 go through NumberUtils formatting. Smaller ones use the
            // float's own text, such as 12.5 → "12.5" or 0 → "0.0", followed by numberUnit.
            if (this.tickArray[adjust] > 100000.0F) {
                str = NumberUtils.formatNumber(new BigDecimal(String.valueOf(this.tickArray[adjust])).doubleValue());
                str = StringBuilderUtil.startBuilder(str) + this.numberUnit;
            } else {
                str = this.tickArray[adjust] + this.numberUnit;
            }

            Paint.FontMetricsInt fontMetrics = this.textPaint.getFontMetricsInt();
            // The label sits 20 px below the tick's top plus half the font's height, so it clears
            // the 10 px tick line.
            float baseline = this.tickY + 20.0F + (float)((fontMetrics.bottom - fontMetrics.top) / 2);
            Paint paint = this.textPaint;
            float xOffset;
            if (TextUtils.isEmpty(str)) {
                xOffset = 0.0F;
            } else {
                xOffset = paint.measureText(str);
            }

            // The canvas is translated to the tick's x, so shifting by minus half the text width
            // centres the label on the tick: a 30 px label starts at -15.
            xOffset /= -2.0F;
            canvas.drawText(str, xOffset, baseline, this.textPaint);
            canvas.restore();
        }

        float value = this.percent;
        if (TextUtils.isEmpty(this.unit)) {
            this.unit = "";
        }

        // The value label uses the same 100000 threshold as the ticks, and a space separates the
        // number from unit.
        str = String.valueOf(value);
        if (value > 100000.0F) {
            str = NumberUtils.formatNumber(new BigDecimal(String.valueOf(value)).doubleValue());
        }

        str = StringBuilderUtil.joinToBuilder(str, " ").toString();
        this.valueText = str + this.unit;
        Paint paint = this.unitPaint;
        paint.setTextSize(16.0F);
        paint = this.unitPaint;
        String text = this.valueText;
        paint.measureText(text);
        // With the defaults, x is 320 + 25 + 5 = 350 and y is (30 + 10) / 2 = 20. The division is
        // an integer one, so an odd sum drops its half.
        float paintX = this.barLength + (float) this.leftOffset + this.labelGap;
        adjust = this.barHeight;
        int paintY = (adjust + 10) / 2;
        canvas.drawText(text, paintX, paintY, this.unitPaint);
    }

    /**
     * Defaults: range 0 to 100, bar 320 × 30 px, offset 25, unit "m". tickArray starts null, so
     * initPaints fills it with zeros.
     */
    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        percent = 0.0F;
        barLength = 320.0F;
        barHeight = 30;
        startNum = 0.0F;
        maxNum = 100.0F;
        tickArray = null;
        tickY = 30.0F;
        unit = "m";
        numberUnit = "";
        labelGap = 5;
        leftOffset = 25;
        Colors = new int[]{Color.parseColor("#12c2e9"), Color.parseColor("#c471ed"), Color.parseColor("#f64f59")};
        initPaints(context);
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.percent = 0.0F;
        this.barLength = 320.0F;
        this.barHeight = 30;
        this.startNum = 0.0F;
        this.maxNum = 100.0F;
        this.tickArray = null;
        this.tickY = 30.0F;
        this.unit = "m";
        this.numberUnit = "";
        this.labelGap = 5;
        this.leftOffset = 25;
        this.Colors = new int[]{Color.parseColor("#12c2e9"), Color.parseColor("#c471ed"), Color.parseColor("#f64f59")};
        this.initPaints(context);
    }

    /**
     * EXACTLY uses the given size. Any other mode, including AT_MOST, gives 500 dp in pixels, and
     * this applies to width and height alike.
     */
    public final int measureDimension(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = (int) DeviceInfo.dpToPx(this.context, 500.0F);
        }

        return result;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.measureDimension(widthMeasureSpec);
        int height = this.measureDimension(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    /**
     * The bar takes 78% of the width, so a width of 500 px gives 390. The gradient is rebuilt so
     * its colours span the new length.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = this.getWidth();
        int height = this.getHeight();
        this.barLength = (float)this.width * 0.78f;
        this.progressPaint.setShader(new LinearGradient(0.0F, 0.0F, this.barLength, 0.0F, Colors, null, Shader.TileMode.CLAMP));
    }

    /**
     * onDraw reads indexes 0 through 8, so the array given here needs nine entries. A null or
     * empty argument is stored as a zero-length array.
     */
    public void setTikeArray(float[] arr) {
        this.tickArray = arr;
        this.tickIn = 5;
        if (this.tickArray == null || this.tickArray.length == 0) {
            this.tickArray = new float[0];
        }

    }

    /**
     * startNum must be set first, because it seeds the first tick and the step. Example: start 0,
     * num 100 gives a step of 12.5 and ticks 0, 12.5, 25, … 87.5, 100.
     */
    public void setMaxNum(float num) {
        float tickValue = num;
        // maxNum is truncated to a whole number, for example 99.9 → 99. The step below still uses
        // the untruncated num.
        this.maxNum = (new BigDecimal(tickValue)).intValue();
        float[] arr = new float[9];
        arr[0] = this.startNum;

        for(int i = 1; i < 9; ++i) {
            // Each tick adds the step to the previous, already rounded tick, then rounds to one
            // decimal place. Rounding can therefore accumulate from tick to tick.
            tickValue = (float)Float.valueOf(num - this.startNum) / 8.0F + arr[i - 1];
            arr[i] = (new BigDecimal(tickValue)).setScale(1, 4).floatValue();
        }

        // The last tick is overwritten with maxNum, so any accumulated rounding never shows at the
        // bar's end.
        arr[8] = Float.valueOf(this.maxNum);
        this.setTikeArray(arr);
    }

    /**
     * Only the upper end is clamped, to maxNum. The value is in the gauge's own units, and onDraw
     * converts it to a bar length.
     */
    public void setPercent(float percent) {
        if (percent > this.maxNum) {
            this.percent = this.maxNum;
        } else {
            this.percent = percent;
        }

        this.invalidate();
    }

    /**
     * Truncates to an integer. It does not redraw or rebuild the ticks, so call setMaxNum
     * afterwards.
     */
    public void setStartNum(float start) {
        float value = start;
        this.startNum = (new BigDecimal(value)).intValue();
    }

    /**
     * The unit is appended after the value label's space, and the view redraws.
     */
    public void setUnit(String str) {
        this.unit = str;
        this.invalidate();
    }

    /**
     * numberUnit follows every tick label; an empty or null value is drawn as nothing.
     */
    public void setNumberUnit(String numberUnit) {
        this.numberUnit = numberUnit;
        this.invalidate();
    }

}
