/*
 * Stand-in for JSR-184 javax.microedition.m3g.VertexBuffer: holds the position array with its
 * scale and bias, the texture coordinate arrays and the default colour. Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.List;

/**
 * Holds the position array with its scale and bias, eight texture coordinate slots and the default
 * colour, and lists the arrays it refers to.
 */
public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1;
    float[] positionBias = new float[3];
    VertexArray[] texCoords = new VertexArray[8];
    float[][] texCoordScaleBias = new float[8][];
    int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) throw new IllegalArgumentException();
        if (bias != null && bias.length < 3) throw new IllegalArgumentException();
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? new float[3] : new float[] {bias[0], bias[1], bias[2]};
    }

    /** Returns the very array that was set, and its scale and bias in scaleBias[0..3]. */
    public VertexArray getPositions(float[] scaleBias) {
        if (positions != null && scaleBias != null) {
            if (scaleBias.length < 4) throw new IllegalArgumentException();
            scaleBias[0] = positionScale;
            System.arraycopy(positionBias, 0, scaleBias, 1, 3);
        }
        return positions;
    }

    /**
     * Takes any component count and any vertex count here, unlike M3G, which throws
     * IllegalArgumentException on four components or a vertex count that differs from the other
     * arrays.
     */
    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        texCoords[index] = coords;
        float[] sb = new float[4];
        sb[0] = scale;
        if (bias != null) System.arraycopy(bias, 0, sb, 1, Math.min(3, bias.length));
        texCoordScaleBias[index] = sb;
    }

    public void setDefaultColor(int argb) { defaultColor = argb; }

    void references(List<Object3D> out) {
        super.references(out);
        if (positions != null) out.add(positions);
        for (VertexArray a : texCoords) if (a != null) out.add(a);
    }

    void copied() {
        super.copied();
        texCoords = texCoords.clone();
        texCoordScaleBias = texCoordScaleBias.clone();
    }
}
