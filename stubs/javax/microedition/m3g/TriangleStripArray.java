/*
 * Stand-in for JSR-184 javax.microedition.m3g.TriangleStripArray: keeps the strip indices
 * (implicit or explicit) and gives their triangles to picking. Nothing is rendered.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int n = total(stripLengths);
        if (firstIndex < 0 || firstIndex + n > 65536) throw new IllegalArgumentException();
        indices = new int[n];
        for (int i = 0; i < n; i++) indices[i] = firstIndex + i;
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int n = total(stripLengths);
        // JSR-184 also rejects any index outside 0 to 65535, but here the index values are not
        // checked.
        if (indices.length < n) throw new IllegalArgumentException();
        this.indices = new int[n];
        System.arraycopy(indices, 0, this.indices, 0, n);
    }

    private int total(int[] lengths) {
        if (lengths.length == 0) throw new IllegalArgumentException();
        int n = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] < 3) throw new IllegalArgumentException("strip shorter than 3");
            n += lengths[i];
        }
        stripLengths = lengths.clone();
        return n;
    }

    int[] triangles() {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) count += stripLengths[i] - 2;
        int[] tri = new int[count * 3];
        int t = 0, base = 0;
        for (int s = 0; s < stripLengths.length; s++) {
            for (int i = 0; i + 2 < stripLengths[s]; i++) {
                tri[t++] = indices[base + i];
                tri[t++] = indices[base + i + 1 + (i & 1)];
                tri[t++] = indices[base + i + 2 - (i & 1)];
            }
            base += stripLengths[s];
        }
        return tri;
    }
}
