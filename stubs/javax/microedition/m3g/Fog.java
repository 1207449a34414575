/*
 * Stand-in for JSR-184 javax.microedition.m3g.Fog: stores its settings only.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {
    int mode = 81, color;
    float near, far = 1, density = 1;

    public Fog() {
    }

    /**
     * Unlike JSR-184, unknown modes are not rejected.
     */
    public void setMode(int mode) { this.mode = mode; }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb) { color = rgb & 0xFFFFFF; }
}
