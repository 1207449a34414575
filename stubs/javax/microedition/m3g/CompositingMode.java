/*
 * Stand-in for JSR-184 javax.microedition.m3g.CompositingMode: stores its settings only.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    int blending = 68;
    float alphaThreshold;
    boolean depthTest = true, depthWrite = true;

    public CompositingMode() {
    }

    /**
     * Stores any value; JSR-184 rejects unknown modes with IllegalArgumentException.
     */
    public void setBlending(int mode) { blending = mode; }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0 || threshold > 1) throw new IllegalArgumentException();
        alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) { depthTest = enable; }

    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }
}
