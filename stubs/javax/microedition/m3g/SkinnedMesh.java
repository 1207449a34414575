/*
 * Stand-in for JSR-184 javax.microedition.m3g.SkinnedMesh, made only by the Loader: a Mesh with
 * a skeleton Group whose bone Groups find() reaches and on which nodes can be hung. The vertices
 * are not skinned: picking uses the rest positions. Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.List;

public class SkinnedMesh extends Mesh {
    Group skeleton;

    SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        if (skeleton.parent != null) throw new IllegalArgumentException("skeleton has a parent");
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    void pick(int scope, Transform toGroup, float[] org, float[] dir, RayIntersection best) {
        super.pick(scope, toGroup, org, dir, best);
        if (!pickingEnabled) return;
        Transform t = new Transform(), c = new Transform();
        t.set(toGroup);
        getCompositeTransform(c);
        t.postMultiply(c);
        skeleton.pick(scope, t, org, dir, best);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(skeleton);
    }

    void copied() {
        super.copied();
        skeleton = (Group) skeleton.duplicate();
        skeleton.parent = this;
    }
}
