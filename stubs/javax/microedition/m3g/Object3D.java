/*
 * Stand-in for JSR-184 javax.microedition.m3g.Object3D: user ID and user object, the animation
 * track list, find() through the references, duplicate() and a plain keyframe animate().
 * Nothing is rendered.
 */
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Object3D implements Cloneable {
    int userID;
    Object userObject;
    ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();

    public void setUserID(int id) { userID = id; }

    public int getUserID() { return userID; }

    public void setUserObject(Object o) { userObject = o; }

    public Object getUserObject() { return userObject; }

    public void addAnimationTrack(AnimationTrack track) {
        if (track == null) throw new NullPointerException();
        if (!tracks.contains(track)) tracks.add(track);
    }

    public void removeAnimationTrack(AnimationTrack track) { tracks.remove(track); }

    public int getAnimationTrackCount() { return tracks.size(); }

    public AnimationTrack getAnimationTrack(int index) { return tracks.get(index); }

    /** The objects this one references directly (children, buffers, appearances, tracks...). */
    void references(List<Object3D> out) { out.addAll(tracks); }

    public Object3D find(int id) {
        if (userID == id) return this;
        ArrayList<Object3D> refs = new ArrayList<Object3D>();
        references(refs);
        for (Object3D o : refs) {
            Object3D found = o == null ? null : o.find(id);
            if (found != null) return found;
        }
        return null;
    }

    /** A copy of the same runtime class; see copied() for what each class copies deeply. */
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.copied();
        return copy;
    }

    /** Called on a fresh shallow clone: makes the state that must not be shared its own. */
    void copied() { tracks = new ArrayList<AnimationTrack>(tracks); }

    /**
     * Applies the tracks of this object and of everything it references at worldTime:
     * the values of tracks on the same property are summed by controller weight.
     */
    public int animate(int worldTime) {
        ArrayList<Object3D> refs = new ArrayList<Object3D>();
        references(refs);
        for (Object3D o : refs) {
            if (o != null && !(o instanceof AnimationTrack)) o.animate(worldTime);
        }
        Map<Integer, float[]> sums = new HashMap<Integer, float[]>();
        for (AnimationTrack t : tracks.toArray(new AnimationTrack[0])) {
            AnimationController c = t.controller;
            if (c == null || !c.isActive(worldTime)) continue;
            float[] v = t.sequence.sample(c.sequenceTime(worldTime));
            float[] sum = sums.get(t.property);
            if (sum == null) sums.put(t.property, sum = new float[v.length]);
            for (int i = 0; i < v.length && i < sum.length; i++) sum[i] += c.weight * v[i];
        }
        for (Map.Entry<Integer, float[]> e : sums.entrySet()) applyAnimated(e.getKey(), e.getValue());
        return 0;
    }

    /** Takes an animated property value; classes with such a property override this. */
    void applyAnimated(int property, float[] value) {
    }
}
