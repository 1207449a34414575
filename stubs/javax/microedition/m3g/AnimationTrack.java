/*
 * Stand-in for JSR-184 javax.microedition.m3g.AnimationTrack: binds a keyframe sequence and a
 * controller to an animated property.
 */
package javax.microedition.m3g;

import java.util.List;

public class AnimationTrack extends Object3D {
    public static final int ORIENTATION = 268;
    public static final int PICKABILITY = 269;
    public static final int SCALE = 270;
    public static final int TRANSLATION = 275;
    public static final int VISIBILITY = 276;

    final KeyframeSequence sequence;
    final int property;
    AnimationController controller;

    /** Unlike the spec, a property outside 256..276 or a component count mismatch is accepted. */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        if (sequence == null) throw new NullPointerException();
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) { this.controller = controller; }

    public AnimationController getController() { return controller; }

    public KeyframeSequence getKeyframeSequence() { return sequence; }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(sequence);
        if (controller != null) out.add(controller);
    }
}
