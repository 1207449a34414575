/*
 * Stand-in for JSR-184 javax.microedition.m3g.KeyframeSequence: keyframes, duration, repeat
 * mode and valid range; sampled with step or linear interpolation (spline and squad kinds are
 * sampled linearly, quaternions renormalised by the target).
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public static final int STEP = 180;
    public static final int CONSTANT = 192;
    public static final int LOOP = 193;

    final int keyframeCount, componentCount;
    int interpolation, repeatMode = CONSTANT, duration;
    int validFirst, validLast;
    int[] times;
    float[][] values;

    /** Unlike the spec, an unknown interpolation (0 from the game's data) is accepted. */
    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        if (numKeyframes < 1 || numComponents < 1) throw new IllegalArgumentException();
        keyframeCount = numKeyframes;
        componentCount = numComponents;
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        validLast = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        if (time < 0 || value.length < componentCount) throw new IllegalArgumentException();
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, componentCount);
    }

    /** Unlike the spec, an unknown mode (0 from the game's data) is accepted and acts as CONSTANT. */
    public void setRepeatMode(int mode) { repeatMode = mode; }

    public void setDuration(int duration) {
        if (duration <= 0) throw new IllegalArgumentException();
        this.duration = duration;
    }

    public int getDuration() { return duration; }

    /** The value at sequence time t. */
    float[] sample(float t) {
        if (repeatMode == LOOP && duration > 0) {
            t %= duration;
            if (t < 0) t += duration;
        }
        int first = validFirst, last = validLast < validFirst ? keyframeCount - 1 : validLast;
        if (t <= times[first]) return values[first].clone();
        int k = first;
        while (k < last && times[k + 1] <= t) k++;
        if (k == last || interpolation == STEP) return values[k].clone();
        float span = times[k + 1] - times[k], f = span <= 0 ? 0 : (t - times[k]) / span;
        float[] v = new float[componentCount];
        for (int i = 0; i < componentCount; i++) v[i] = values[k][i] + f * (values[k + 1][i] - values[k][i]);
        return v;
    }

    void copied() {
        super.copied();
        times = times.clone();
        float[][] v = new float[keyframeCount][];
        for (int i = 0; i < keyframeCount; i++) v[i] = values[i].clone();
        values = v;
    }
}
