/*
 * Stand-in for JSR-184 javax.microedition.m3g.Sprite3D: keeps its image and appearance.
 * Nothing is rendered and sprites are not picked.
 */
package javax.microedition.m3g;

import java.util.List;

public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) throw new NullPointerException();
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public Appearance getAppearance() { return appearance; }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(image);
        if (appearance != null) out.add(appearance);
    }
}
