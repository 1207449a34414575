/*
 * Stand-in for JSR-184 javax.microedition.m3g.Mesh: holds its vertex buffer, submeshes and
 * appearances; picking tests its triangles. Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.List;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    /**
     * Package-private here, while JSR-184 makes this array constructor public; there an empty
     * submeshes array or an appearances array shorter than submeshes gives
     * IllegalArgumentException, whereas here the first gives NullPointerException and the second
     * is not checked.
     */
    Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes.length == 0) throw new NullPointerException();
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submeshes = submeshes.clone();
        this.appearances = appearances.clone();
    }

    public VertexBuffer getVertexBuffer() { return vertices; }

    public Appearance getAppearance(int index) { return appearances[index]; }

    public void setAppearance(int index, Appearance appearance) { appearances[index] = appearance; }

    void pick(int scope, Transform toGroup, float[] org, float[] dir, RayIntersection best) {
        if (!pickingEnabled || (this.scope & scope) == 0) return;
        Transform t = new Transform(), c = new Transform();
        t.set(toGroup);
        getCompositeTransform(c);
        t.postMultiply(c);
        float[] sb = new float[4];
        VertexArray positions = vertices.getPositions(sb);
        if (positions == null) return;
        float[] p = new float[12];
        for (int s = 0; s < submeshes.length; s++) {
            int[] tri = submeshes[s].triangles();
            for (int i = 0; i + 2 < tri.length; i += 3) {
                for (int k = 0; k < 3; k++) {
                    for (int j = 0; j < 3; j++) p[k * 4 + j] = positions.get(tri[i + k], j) * sb[0] + sb[1 + j];
                    p[k * 4 + 3] = 1;
                }
                t.transform(p);
                float d = intersect(org, dir, p);
                if (d >= 0 && d < best.distance) best.set(this, d, org, dir);
            }
        }
    }

    /** Moller-Trumbore: the ray parameter of the hit on triangle p (three xyzw points), or -1. */
    static float intersect(float[] o, float[] d, float[] p) {
        float e1x = p[4] - p[0], e1y = p[5] - p[1], e1z = p[6] - p[2];
        float e2x = p[8] - p[0], e2y = p[9] - p[1], e2z = p[10] - p[2];
        float hx = d[1] * e2z - d[2] * e2y, hy = d[2] * e2x - d[0] * e2z, hz = d[0] * e2y - d[1] * e2x;
        float a = e1x * hx + e1y * hy + e1z * hz;
        if (a == 0) return -1;
        float sx = o[0] - p[0], sy = o[1] - p[1], sz = o[2] - p[2];
        float u = (sx * hx + sy * hy + sz * hz) / a;
        if (u < 0 || u > 1) return -1;
        float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
        float v = (d[0] * qx + d[1] * qy + d[2] * qz) / a;
        if (v < 0 || u + v > 1) return -1;
        return (e2x * qx + e2y * qy + e2z * qz) / a;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(vertices);
        for (int i = 0; i < submeshes.length; i++) {
            out.add(submeshes[i]);
            out.add(appearances[i]);
        }
    }

    void copied() {
        super.copied();
        appearances = appearances.clone();
    }
}
