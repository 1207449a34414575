/*
 * Stand-in for JSR-184 javax.microedition.m3g.Texture2D: keeps its image and settings (and,
 * as a Transformable, its texture transform). Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.List;

public class Texture2D extends Transformable {
    Image2D image;
    int blending = 227, blendColor;
    int wrapS = 241, wrapT = 241;
    int levelFilter = 208, imageFilter = 210;

    /** Unlike the spec, image sizes that are not powers of two are accepted (they come from data). */
    public Texture2D(Image2D image) { setImage(image); }

    public void setImage(Image2D image) {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }

    public void setBlending(int func) { blending = func; }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(image);
    }
}
