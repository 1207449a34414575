/*
 * Stand-in for JSR-184 javax.microedition.m3g.Transform: a real 4x4 matrix, stored row-major
 * (translation in elements 3, 7 and 11), with the products, inverse and vector transform.
 */
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /**
     * Package-private here, while JSR-184 has a public set(Transform) that copies another
     * transform.
     */
    void set(Transform t) { System.arraycopy(t.m, 0, m, 0, 16); }

    public void get(float[] matrix) {
        if (matrix.length < 16) throw new IllegalArgumentException();
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * b (b row-major). */
    void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += m[i * 4 + k] * b[k * 4 + j];
                r[i * 4 + j] = s;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    /**
     * Package-private here, while the JSR-184 postMultiply(Transform) is public.
     */
    void postMultiply(Transform t) { postMultiply(t.m); }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    /**
     * Package-private here, while JSR-184 offers postScale as a public method.
     */
    void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Multiplies by a rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            if (angle != 0) throw new IllegalArgumentException("zero rotation axis");
            return;
        }
        ax /= len;
        ay /= len;
        az /= len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
        postMultiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1});
    }

    /** Gauss-Jordan inverse with partial pivoting; ArithmeticException when singular. */
    public void invert() {
        double[] a = new double[16], b = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            b[i] = i % 5 == 0 ? 1 : 0;
        }
        for (int col = 0; col < 4; col++) {
            int p = col;
            for (int r = col + 1; r < 4; r++) if (Math.abs(a[r * 4 + col]) > Math.abs(a[p * 4 + col])) p = r;
            if (Math.abs(a[p * 4 + col]) < 1e-12) throw new ArithmeticException("singular transform");
            for (int k = 0; k < 4; k++) {
                double t = a[col * 4 + k]; a[col * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = b[col * 4 + k]; b[col * 4 + k] = b[p * 4 + k]; b[p * 4 + k] = t;
            }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                b[col * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + col];
                if (r == col || f == 0) continue;
                for (int k = 0; k < 4; k++) {
                    a[r * 4 + k] -= f * a[col * 4 + k];
                    b[r * 4 + k] -= f * b[col * 4 + k];
                }
            }
        }
        for (int i = 0; i < 16; i++) m[i] = (float) b[i];
    }

    /** Multiplies each 4-element vector (x, y, z, w) of the array by this matrix, in place. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) throw new IllegalArgumentException();
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int i = 0; i < 4; i++) {
                vectors[v + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
            }
        }
    }
}
