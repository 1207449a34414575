/*
 * Stand-in for JSR-184 javax.microedition.m3g.Appearance: holds its rendering components.
 * Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.List;

public class Appearance extends Object3D {
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    /**
     * Eight texture slots are kept whatever the device; JSR-184 bounds the index by the
     * implementation's texture-unit count.
     */
    Texture2D[] textures = new Texture2D[8];

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) { textures[index] = texture; }

    public Texture2D getTexture(int index) { return textures[index]; }

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }

    public CompositingMode getCompositingMode() { return compositingMode; }

    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }

    public void setFog(Fog fog) { this.fog = fog; }

    void references(List<Object3D> out) {
        super.references(out);
        if (compositingMode != null) out.add(compositingMode);
        if (polygonMode != null) out.add(polygonMode);
        if (fog != null) out.add(fog);
        for (Texture2D t : textures) if (t != null) out.add(t);
    }

    void copied() {
        super.copied();
        textures = textures.clone();
    }
}
