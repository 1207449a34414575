/*
 * Stand-in for JSR-184 javax.microedition.m3g.Node: parent link, rendering and picking flags,
 * scope, and getTransformTo through the parents' composite transforms.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;
    int scope = -1;

    public Node getParent() { return parent; }

    public boolean isRenderingEnabled() { return renderingEnabled; }

    public void setRenderingEnable(boolean enable) { renderingEnabled = enable; }

    public void setPickingEnable(boolean enable) { pickingEnabled = enable; }

    /** Writes the transform from this node to its root into out and returns the root. */
    Node toRoot(Transform out) {
        Transform t = new Transform(), c = new Transform();
        Node n = this;
        while (true) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t = c;
            c = new Transform();
            if (n.parent == null) break;
            n = n.parent;
        }
        out.set(t);
        return n;
    }

    /** out = inverse(target to root) * (this to root); false, out untouched, without a common root. */
    public boolean getTransformTo(Node target, Transform out) {
        if (target == null || out == null) throw new NullPointerException();
        Transform mine = new Transform(), theirs = new Transform();
        if (toRoot(mine) != target.toRoot(theirs)) return false;
        theirs.invert();
        theirs.postMultiply(mine);
        out.set(theirs);
        return true;
    }

    void copied() {
        super.copied();
        parent = null;
    }

    void applyAnimated(int property, float[] v) {
        if (property == AnimationTrack.VISIBILITY && v.length > 0) renderingEnabled = v[0] >= 0.5f;
        else if (property == AnimationTrack.PICKABILITY && v.length > 0) pickingEnabled = v[0] >= 0.5f;
        else super.applyAnimated(property, v);
    }

    /** Collects the ray hits of this node and its pickable descendants; toGroup maps the parent to the picking group. */
    void pick(int scope, Transform toGroup, float[] org, float[] dir, RayIntersection best) {
    }
}
