/*
 * Stand-in for JSR-184 javax.microedition.m3g.VertexArray: keeps a copy of the byte or short
 * vertex values (read back only by picking). Nothing is rendered.
 */
package javax.microedition.m3g;

/**
 * Keeps vertex values as shorts, widening byte input, after M3G's range and component-size checks;
 * get, read only by picking, gives 0 for a component past the count.
 */
public class VertexArray extends Object3D {
    final int vertexCount, componentCount, componentSize;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        check(firstVertex, numVertices, src.length, 2);
        System.arraycopy(src, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        check(firstVertex, numVertices, src.length, 1);
        for (int i = 0, n = numVertices * componentCount; i < n; i++) {
            values[firstVertex * componentCount + i] = src[i];
        }
    }

    private void check(int first, int count, int length, int size) {
        if (componentSize != size) throw new IllegalStateException("component size is " + componentSize);
        if (first < 0 || count < 0 || first + count > vertexCount || length < count * componentCount) {
            throw new IllegalArgumentException();
        }
    }

    float get(int vertex, int component) {
        return component < componentCount ? values[vertex * componentCount + component] : 0;
    }

    void copied() {
        super.copied();
        values = values.clone();
    }
}
