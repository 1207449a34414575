/*
 * Stand-in for JSR-184 javax.microedition.m3g.IndexBuffer: the submesh type of a Mesh.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    /** The vertex indices of the triangles, three per triangle. */
    abstract int[] triangles();
}
