/*
 * Stand-in for JSR-184 javax.microedition.m3g.PolygonMode: stores its settings only.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    int culling = 160, shading = 165, winding = 168;
    boolean twoSidedLighting, localCameraLighting, perspectiveCorrection;

    public PolygonMode() {
    }

    /**
     * Any mode value is stored here, whereas JSR-184 throws IllegalArgumentException for an
     * unknown one.
     */
    public void setCulling(int mode) { culling = mode; }

    public void setShading(int mode) { shading = mode; }

    public void setPerspectiveCorrectionEnable(boolean enable) { perspectiveCorrection = enable; }

    public void setTwoSidedLightingEnable(boolean enable) { twoSidedLighting = enable; }
}
