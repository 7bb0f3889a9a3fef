/*
 * Draws one anti-aliased filled circle in a single color. The paint holds the color, the alpha and
 * the color filter, and setting alpha or a filter repaints through invalidateSelf.
 */
package com.qualario.wear.calendar.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one color, centred in the bounds, with radius half the shorter side.
 */
public class ColorCircleDrawable extends Drawable {

    private final Paint mPaint;

    public ColorCircleDrawable(int color) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side keeps the circle inside bounds that are not square. Bounds of 40
        // by 30 give a radius of 15, centred on the exact centre, which can fall on a half pixel.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Outside the circle is transparent
        return PixelFormat.TRANSLUCENT;
    }
}
