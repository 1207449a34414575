/*
 * Stand-in for JSR-184 javax.microedition.m3g.RayIntersection: the node hit by Group.pick,
 * the ray (origin and unnormalised direction) and the distance in units of the direction.
 */
package javax.microedition.m3g;

public class RayIntersection {
    Node node;
    float distance;
    final float[] ray = {0, 0, 0, 0, 0, 1};

    public RayIntersection() {
    }

    void set(Node node, float distance, float[] org, float[] dir) {
        this.node = node;
        this.distance = distance;
        System.arraycopy(org, 0, ray, 0, 3);
        System.arraycopy(dir, 0, ray, 3, 3);
    }

    public Node getIntersected() { return node; }

    public float getDistance() { return distance; }

    public void getRay(float[] out) {
        if (out.length < 6) throw new IllegalArgumentException();
        System.arraycopy(ray, 0, out, 0, 6);
    }
}
