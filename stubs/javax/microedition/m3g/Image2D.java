/*
 * Stand-in for JSR-184 javax.microedition.m3g.Image2D: keeps a copy of its pixels as bytes of
 * its format (taken from an lcdui Image at construction). Nothing is rendered.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * Converts each ARGB pixel of a source Image into the format's bytes, with luminance as (30 r + 59
 * g + 11 b) / 100, so white gives 255. The size-only constructor gives a mutable zero-filled
 * buffer that set fills row by row, where pixel (x, y) starts at byte (y * width + x) * bpp.
 */
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format, width, height;
    final boolean mutable;
    byte[] pixels;

    public Image2D(int format, Object image) {
        this.format = format;
        int bpp = bytesPerPixel(format);
        if (image == null) throw new NullPointerException();
        if (!(image instanceof Image)) throw new IllegalArgumentException("not an Image");
        Image img = (Image) image;
        width = img.getWidth();
        height = img.getHeight();
        mutable = false;
        int[] argb = new int[width * height];
        img.getRGB(argb, 0, width, 0, 0, width, height);
        pixels = new byte[argb.length * bpp];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i], a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            int lum = (r * 30 + g * 59 + b * 11) / 100, o = i * bpp;
            switch (format) {
            case ALPHA: pixels[o] = (byte) a; break;
            case LUMINANCE: pixels[o] = (byte) lum; break;
            case LUMINANCE_ALPHA: pixels[o] = (byte) lum; pixels[o + 1] = (byte) a; break;
            default:
                pixels[o] = (byte) r;
                pixels[o + 1] = (byte) g;
                pixels[o + 2] = (byte) b;
                if (format == RGBA) pixels[o + 3] = (byte) a;
            }
        }
    }

    public Image2D(int format, int width, int height) {
        this(format, width, height, true, new byte[width * height * bytesPerPixel(format)]);
    }

    /** For the Loader: an image whose pixels are already in this format's layout. */
    Image2D(int format, int width, int height, boolean mutable, byte[] pixels) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
        this.pixels = pixels;
    }

    static int bytesPerPixel(int format) {
        switch (format) {
        case ALPHA: case LUMINANCE: return 1;
        case LUMINANCE_ALPHA: return 2;
        case RGB: return 3;
        case RGBA: return 4;
        default: throw new IllegalArgumentException("format " + format);
        }
    }

    public void set(int x, int y, int w, int h, byte[] image) {
        if (!mutable) throw new IllegalStateException("immutable Image2D");
        int bpp = bytesPerPixel(format);
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height || image.length < w * h * bpp) {
            throw new IllegalArgumentException();
        }
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * bpp, pixels, ((y + row) * width + x) * bpp, w * bpp);
        }
    }

    void copied() {
        super.copied();
        pixels = pixels.clone();
    }
}
