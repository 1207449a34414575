/*
 * Stand-in for JSR-184 javax.microedition.m3g.Group: scene-graph bookkeeping (children as an
 * index-shifting list, exact parents) and picking against the triangles of pickable meshes.
 * Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.List;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<Node>();

    public Group() {
    }

    /** Re-adding a child of this group is a no-op; a child of another parent is refused. */
    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        if (child.parent == this) return;
        if (child.parent != null || child instanceof World) throw new IllegalArgumentException("node has a parent");
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) throw new IllegalArgumentException("node is an ancestor");
        }
        children.add(child);
        child.parent = this;
    }

    /** Removing null or a node that is not a child does nothing. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this && children.remove(child)) child.parent = null;
    }

    public int getChildCount() { return children.size(); }

    public Node getChild(int index) { return children.get(index); }

    /**
     * Picks through the camera at viewport point (x, y) in 0..1: the ray runs from the near to the
     * far plane, expressed in this group's coordinates. ri receives the closest mesh hit.
     */
    public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
        Transform p = new Transform();
        camera.getProjection(p);
        p.invert();
        float nx = 2 * x - 1, ny = 1 - 2 * y;
        float[] v = {nx, ny, -1, 1, nx, ny, 1, 1};
        p.transform(v);
        for (int i = 0; i < 8; i += 4) {
            for (int k = 0; k < 3; k++) v[i + k] /= v[i + 3];
            v[i + 3] = 1;
        }
        Transform toGroup = new Transform();
        if (!camera.getTransformTo(this, toGroup)) return false;
        toGroup.transform(v);
        float[] org = {v[0], v[1], v[2]};
        float[] dir = {v[4] - v[0], v[5] - v[1], v[6] - v[2]};
        RayIntersection best = new RayIntersection();
        best.set(null, Float.MAX_VALUE, org, dir);
        Transform identity = new Transform();
        for (Node child : children.toArray(new Node[0])) child.pick(scope, identity, org, dir, best);
        if (best.node == null) return false;
        if (ri != null) ri.set(best.node, best.distance, org, dir);
        return true;
    }

    void pick(int scope, Transform toGroup, float[] org, float[] dir, RayIntersection best) {
        if (!pickingEnabled) return;
        Transform t = new Transform(), c = new Transform();
        t.set(toGroup);
        getCompositeTransform(c);
        t.postMultiply(c);
        for (Node child : children.toArray(new Node[0])) child.pick(scope, t, org, dir, best);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.addAll(children);
    }

    void copied() {
        super.copied();
        ArrayList<Node> old = children;
        children = new ArrayList<Node>();
        for (Node n : old) {
            Node copy = (Node) n.duplicate();
            copy.parent = this;
            children.add(copy);
        }
    }
}
