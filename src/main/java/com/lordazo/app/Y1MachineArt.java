/*
 * Loads the "y1_user" drawable once into a static bitmap and draws it two ways. One is directly
 * onto a canvas at a given scale; the other is through a square Drawable usable as an icon. Both
 * keep the image's aspect ratio and draw nothing while the bitmap is null.
 */
package com.lordazo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class Y1MachineArt {
    private static Bitmap image;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Returns early once loaded. If decoding yields null, a later call tries again.
     */
    static void init(Context context) {
        if (image != null) return;
        int resource = context.getResources().getIdentifier("y1_user", "drawable", context.getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling leaves inSampleSize as the only change to the decoded size.
        options.inScaled = false;
        options.inSampleSize = 2; // Decodes the asset at half resolution.
        image = BitmapFactory.decodeResource(context.getResources(), resource, options);
    }

    static Bitmap image(Context context) {
        init(context);
        return image;
    }

    /**
     * The image is 41 times scale tall, from y minus 19 times scale to y plus 22 times scale.
     * Example: scale 2 with a 200x400 bitmap gives width 41 and height 82, spanning y-38 to y+44.
     */
    static void draw(Canvas canvas, float centerX, float y, float scale) {
        if (image == null) return;
        float width = 41f * scale * image.getWidth() / image.getHeight();
        canvas.drawBitmap(image, null, new RectF(centerX - width / 2f, y - 19f * scale,
                centerX + width / 2f, y + scale * 22f), paint);
    }

    /**
     * Reports a square intrinsic size of dp times density, e.g. 24 dp at density 2.625 is 63 px.
     * It draws the image at the bounds height, centred horizontally.
     */
    static Drawable icon(Context context, int color, int dp) {
        init(context);
        int pixels = Math.round(dp * context.getResources().getDisplayMetrics().density);
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                if (image == null) return;
                Rect bounds = getBounds();
                float width = (float) bounds.height() * image.getWidth() / image.getHeight();
                canvas.drawBitmap(image, null, new RectF(bounds.exactCenterX() - width / 2f,
                        bounds.top, bounds.exactCenterX() + width / 2f, bounds.bottom), paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
            @Override public int getIntrinsicWidth() { return pixels; }
            @Override public int getIntrinsicHeight() { return pixels; }
        };
    }
}
