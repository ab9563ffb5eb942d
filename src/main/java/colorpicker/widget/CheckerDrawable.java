/*
 * Draws a two-colour checkerboard that covers the whole canvas. The constructor paints one block
 * of four tiles into a bitmap and installs it as a repeating shader on the shared paint. After
 * that, draw only has to flood the canvas with that paint, and setAlpha and setColorFilter adjust
 * the same paint.
 */
package colorpicker.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CheckerDrawable extends Drawable {
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int tileSize = 40;
	public int colorA = -4013374;
	public int colorB = -789517;

	public CheckerDrawable(final Config config) {
		super();

		// The 80 by 80 bitmap holds exactly two tiles of the default 40 per side. tileSize is read
		// only here, so changing it afterwards does not rebuild the pattern.
		final Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		final Canvas canvas = new Canvas(bitmap);

		final Rect tileRect = new Rect(0, 0, tileSize, tileSize);
		paint.setColor(colorA);
		canvas.drawRect(tileRect, paint);
		// Trace with 40: colorA fills (0,0)-(40,40) and then (40,40)-(80,80). colorB then fills
		// (0,40)-(40,80) and (40,0)-(80,40), so each colour sits on one diagonal.
		tileRect.offset(tileSize, tileSize);
		canvas.drawRect(tileRect, paint);

		paint.setColor(colorB);
		tileRect.offset(-tileSize, 0);
		canvas.drawRect(tileRect, paint);
		tileRect.offset(tileSize, -tileSize);
		canvas.drawRect(tileRect, paint);

		this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(final int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void draw(final Canvas canvas) {
		canvas.drawPaint(paint);
	}

	public static final class Config {
	}
}
