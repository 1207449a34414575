/*
 * Stand-in for JSR-184 javax.microedition.m3g.Camera: keeps the perspective parameters and
 * gives the spec's projection matrix. Nothing is rendered.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    int type = GENERIC;
    float[] generic;
    float fovy = 60, aspect = 1, near = 0.1f, far = 1;

    public Camera() {
    }

    /**
     * No argument is checked here; JSR-184 throws IllegalArgumentException for non-positive
     * aspect, near or far, or fovy outside (0, 180).
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
        type = PERSPECTIVE;
    }

    public int getProjection(Transform out) {
        if (out != null && type == GENERIC) {
            if (generic == null) out.setIdentity();
            else out.set(generic);
        } else if (out != null) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2), w = aspect * h, d = far - near;
            out.set(new float[] {
                1 / w, 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0});
        }
        return type;
    }
}
