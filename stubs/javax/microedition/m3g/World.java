/*
 * Stand-in for JSR-184 javax.microedition.m3g.World: a Group that keeps its active camera and
 * background (Graphics3D.render clears to the background colour).
 */
package javax.microedition.m3g;

import java.util.List;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) { activeCamera = camera; }

    public void setBackground(Background background) { this.background = background; }

    void references(List<Object3D> out) {
        super.references(out);
        if (activeCamera != null && activeCamera.parent == null) out.add(activeCamera);
        if (background != null) out.add(background);
    }
}
