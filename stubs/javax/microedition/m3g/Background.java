/*
 * Stand-in for JSR-184 javax.microedition.m3g.Background: stores its colour, image, image modes
 * and crop. Graphics3D.render clears the viewport to the colour only.
 */
package javax.microedition.m3g;

import java.util.List;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int modeX = BORDER, modeY = BORDER;
    int cropX, cropY, cropWidth, cropHeight;

    public Background() {
    }

    public void setColor(int argb) { color = argb; }

    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) setCrop(0, 0, image.width, image.height);
    }

    /**
     * Any mode value is stored; JSR-184 throws IllegalArgumentException for values other than
     * BORDER and REPEAT.
     */
    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        if (width < 0 || height < 0) throw new IllegalArgumentException();
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    void references(List<Object3D> out) {
        super.references(out);
        if (image != null) out.add(image);
    }
}
