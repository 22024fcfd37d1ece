// Stand-in for the TextDrawable letter-avatar library (not served here); see README.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Text centred on a filled circle; the border is a ring in a darker shade of the fill. */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int color;
    private final int textColor;
    private final int border;
    private int alpha = 255;

    private TextDrawable(String text, int color, int textColor, int border, boolean bold) {
        this.text = text;
        this.color = color;
        this.textColor = textColor;
        this.border = border;
        // Here bold swaps in the default bold typeface; the library keeps its light sans-serif
        // font and sets fake-bold text instead.
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    private void paintColor(int c) {
        paint.setColor(c);
        paint.setAlpha(Color.alpha(c) * alpha / 255);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        float radius = Math.min(r.width(), r.height()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paintColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (border > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border);
            paintColor(Color.argb(Color.alpha(color), Color.red(color) * 9 / 10, Color.green(color) * 9 / 10, Color.blue(color) * 9 / 10));
            canvas.drawCircle(cx, cy, radius - border / 2f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paintColor(textColor);
        paint.setTextSize(radius);
        canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface IShapeBuilder {

        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    public interface IConfigBuilder {

        IConfigBuilder withBorder(int width);

        IConfigBuilder bold();

        IConfigBuilder textColor(int color);

        IConfigBuilder toUpperCase();

        IShapeBuilder endConfig();
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder {

        private int border;
        private int textColor = Color.WHITE;
        private boolean bold;
        private boolean upperCase;

        public IConfigBuilder beginConfig() {
            return this;
        }

        public IConfigBuilder withBorder(int width) {
            border = width;
            return this;
        }

        public IConfigBuilder bold() {
            bold = true;
            return this;
        }

        public IConfigBuilder textColor(int color) {
            textColor = color;
            return this;
        }

        public IConfigBuilder toUpperCase() {
            upperCase = true;
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(upperCase ? text.toUpperCase() : text, color, textColor, border, bold);
        }
    }
}
