package top.defaults.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import colorpicker.widget.CheckerDrawable;
import colorpicker.widget.ClickThrottle;
import colorpicker.widget.ColorChangeListener;
import colorpicker.widget.ColorDispatcher;
import colorpicker.widget.ThemeAttrs;
import colorpicker.widget.TouchListener;

/**
 * Stand-in for top.defaults.colorpicker.ColorPickerView (the colour-picker library, which no
 * registry serves), built on the project's colorpicker/widget pieces. It draws a hue/saturation
 * wheel, a brightness strip and, with alpha enabled, an alpha strip over a CheckerDrawable. A touch
 * picks the colour (ClickThrottle thins out the moves) and ColorDispatcher hands it to the
 * subscribed listeners. Its XML attributes are ThemeAttrs (enableAlpha, enableBrightness,
 * onlyUpdateOnTouchEventUp).
 */
public class ColorPickerView extends View implements TouchListener {
    private final ColorDispatcher dispatcher = new ColorDispatcher();
    private final ClickThrottle throttle = new ClickThrottle(this);
    private final CheckerDrawable checker = new CheckerDrawable(new CheckerDrawable.Config());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private final float strip;
    private int alpha = 255;
    private boolean enableAlpha;
    private boolean enableBrightness;
    private boolean onlyUpdateOnTouchEventUp;
    // Part that the gesture started on: 0 wheel, 1 brightness strip, 2 alpha strip.
    private int touchPart;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.ATTRS);
        enableAlpha = a.getBoolean(0, false);
        enableBrightness = a.getBoolean(1, true);
        onlyUpdateOnTouchEventUp = a.getBoolean(2, false);
        a.recycle();
        strip = 28 * context.getResources().getDisplayMetrics().density;
    }

    public void setInitialColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        dispatcher.notifyColor(getColor(), false, true);
    }

    public void setEnabledBrightness(boolean enable) {
        enableBrightness = enable;
        invalidate();
    }

    public void setEnabledAlpha(boolean enable) {
        enableAlpha = enable;
        if (!enable) alpha = 255;
        invalidate();
    }

    public void setOnlyUpdateOnTouchEventUp(boolean onlyUp) {
        onlyUpdateOnTouchEventUp = onlyUp;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void subscribe(ColorChangeListener listener) {
        dispatcher.addListener(listener);
    }

    private float wheelSize() {
        int strips = (enableBrightness ? 1 : 0) + (enableAlpha ? 1 : 0);
        return Math.max(0f, Math.min(getWidth(), getHeight() - strips * strip * 1.5f));
    }

    // Top of strip n (0 brightness, 1 alpha), below the wheel.
    private float stripTop(int n) {
        int index = n == 1 && !enableBrightness ? 0 : n;
        return wheelSize() + strip * 0.5f + index * strip * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = wheelSize() / 2f;
        float cx = getWidth() / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        paint.setStyle(Paint.Style.FILL);
        // The paint's alpha also scales its shaders: keep it opaque for them.
        paint.setColor(Color.BLACK);
        if (r > 0) {
            paint.setShader(new SweepGradient(cx, r, hues, null));
            canvas.drawCircle(cx, r, r, paint);
            paint.setShader(new RadialGradient(cx, r, r, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, r, r, paint);
            paint.setShader(null);
            paint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255), 0, 0, 0));
            canvas.drawCircle(cx, r, r, paint);
        }
        int pure = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        float w = getWidth();
        paint.setColor(Color.BLACK);
        if (enableBrightness) {
            float top = stripTop(0);
            paint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, pure, Shader.TileMode.CLAMP));
            canvas.drawRect(0, top, w, top + strip, paint);
            drawMark(canvas, hsv[2] * w, top);
        }
        if (enableAlpha) {
            float top = stripTop(1);
            canvas.save();
            canvas.clipRect(0, top, w, top + strip);
            checker.draw(canvas);
            canvas.restore();
            int opaque = Color.HSVToColor(hsv);
            paint.setShader(new LinearGradient(0, 0, w, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(0, top, w, top + strip, paint);
            drawMark(canvas, alpha / 255f * w, top);
        }
        paint.setShader(null);
        if (r > 0) {
            double angle = Math.toRadians(hsv[0]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strip / 10f);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(cx + (float) Math.cos(angle) * hsv[1] * r, r + (float) Math.sin(angle) * hsv[1] * r, strip / 4f, paint);
        }
    }

    private void drawMark(Canvas canvas, float x, float top) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strip / 10f);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(x - strip / 8f, top, x + strip / 8f, top + strip, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float y = event.getY();
                if (y < wheelSize()) touchPart = 0;
                else if (enableAlpha && (!enableBrightness || y >= stripTop(1) - strip * 0.25f)) touchPart = 2;
                else touchPart = enableBrightness ? 1 : 0;
                throttle.dispatch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                throttle.dispatch(event);
                return true;
            case MotionEvent.ACTION_UP:
                // The last position always counts, however soon after the previous move.
                onTouch(event);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        float x = event.getX();
        float w = Math.max(1, getWidth());
        if (touchPart == 0) {
            float r = Math.max(1f, wheelSize() / 2f);
            float dx = x - getWidth() / 2f;
            float dy = event.getY() - r;
            hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) % 360.0);
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / r);
        } else if (touchPart == 1) {
            hsv[2] = Math.max(0f, Math.min(1f, x / w));
        } else {
            alpha = Math.round(Math.max(0f, Math.min(1f, x / w)) * 255);
        }
        invalidate();
        if (!onlyUpdateOnTouchEventUp || event.getActionMasked() == MotionEvent.ACTION_UP) {
            dispatcher.notifyColor(getColor(), true, true);
        }
    }
}
