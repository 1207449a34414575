/*
 * Stand-in for JSR-184 javax.microedition.m3g.Transformable: keeps the translation T, rotation R,
 * scale S and generic matrix M apart; the composite is T*R*S*M.
 */
package javax.microedition.m3g;

/**
 * Unlike JSR-184, this stub has no setScale, getScale, getOrientation or getTransform.
 */
public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float sx = 1, sy = 1, sz = 1;
    Transform rotation = new Transform();
    Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float dx, float dy, float dz) {
        tx += dx;
        ty += dy;
        tz += dz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) throw new IllegalArgumentException();
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        rotation = r;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        rotation.postRotate(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        r.postMultiply(rotation);
        rotation = r;
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    /** Copies t into the generic matrix M; null means identity. */
    public void setTransform(Transform t) {
        if (t == null) matrix.setIdentity();
        else matrix.set(t);
    }

    public void getCompositeTransform(Transform out) {
        out.setIdentity();
        out.postTranslate(tx, ty, tz);
        out.postMultiply(rotation);
        out.postScale(sx, sy, sz);
        out.postMultiply(matrix);
    }

    void copied() {
        super.copied();
        Transform r = new Transform(), g = new Transform();
        r.set(rotation);
        g.set(matrix);
        rotation = r;
        matrix = g;
    }

    void applyAnimated(int property, float[] v) {
        if (property == AnimationTrack.TRANSLATION && v.length >= 3) {
            setTranslation(v[0], v[1], v[2]);
        } else if (property == AnimationTrack.SCALE) {
            if (v.length >= 3) { sx = v[0]; sy = v[1]; sz = v[2]; }
            else if (v.length == 1) { sx = sy = sz = v[0]; }
        } else if (property == AnimationTrack.ORIENTATION && v.length >= 4) {
            float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] + v[3] * v[3]);
            float s = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            if (len == 0 || s == 0) { rotation = new Transform(); return; }
            float angle = (float) Math.toDegrees(2 * Math.atan2(s, v[3]));
            setOrientation(angle, v[0], v[1], v[2]);
        }
    }
}
