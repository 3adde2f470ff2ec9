/*
 * Wraps an android Bitmap as escpos-coffee's CoffeeImage so the library can read it. Width, height
 * and pixel reads go straight to the bitmap, and a subimage is a new wrapper around the bitmap
 * that Bitmap.createBitmap returns for that rectangle.
 */
package tw.com.pelvivo.domain.models;

import android.graphics.Bitmap;

import com.github.anastaciocintra.escpos.image.CoffeeImage;

/**
 * escpos-coffee's image over an android Bitmap, which the desktop implementation (BufferedImage)
 * can't take.
 */
public class CoffeeImageAndroidImpl implements CoffeeImage {
    private final Bitmap bitmap;

    public CoffeeImageAndroidImpl(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public CoffeeImage getSubimage(int x, int y, int w, int h) {
        // Bitmap.createBitmap throws IllegalArgumentException when x + w or y + h runs past the
        // bitmap's size.
        return new CoffeeImageAndroidImpl(Bitmap.createBitmap(bitmap, x, y, w, h));
    }

    @Override
    public int getRGB(int x, int y) {
        return bitmap.getPixel(x, y);
    }
}
