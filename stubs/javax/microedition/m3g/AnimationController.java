/*
 * Stand-in for JSR-184 javax.microedition.m3g.AnimationController: maps world time to sequence
 * time (reference point, speed) within the active interval; weight for blending.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    int activeStart, activeEnd;
    float speed = 1, weight = 1, refSequenceTime;
    int refWorldTime;

    public AnimationController() {
    }

    public void setPosition(float sequenceTime, int worldTime) {
        refSequenceTime = sequenceTime;
        refWorldTime = worldTime;
    }

    /** Unlike the spec, start > end is accepted (the game's data can give it): never active then. */
    public void setActiveInterval(int start, int end) {
        activeStart = start;
        activeEnd = end;
    }

    boolean isActive(int worldTime) {
        return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd);
    }

    float sequenceTime(int worldTime) {
        return refSequenceTime + speed * (worldTime - refWorldTime);
    }
}
