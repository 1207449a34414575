/*
 * Measures frame times for the game loop and also supplies shared random numbers and millisecond
 * timers. tick stores each frame's duration in a five-slot ring and restarts its frame count about
 * once per second. getLoad turns that ring into a capped load figure.
 */
package unnamed;

import java.util.Random;

public final class FrameTimer {

    private static Random random;
    private static long startTime;
    private long lastTime;
    private float load;
    private int lastFrameCount;
    private static int totalFrames;
    private static long markTime;
    private float[] frameTimes;
    private long windowStart;
    private int frameIndex;

    public FrameTimer() {
        this.frameTimes = new float[5];
        // Each new timer restarts the shared start time used by elapsedSinceStart.
        startTime = System.currentTimeMillis();
    }

    public static int nextRandom(int maxValue) {
        // Shifting out the sign bit makes the value non-negative, so the result lies in
        // 0..maxValue-1 for positive maxValue.
        return (random.nextInt() << 1 >>> 1) % maxValue;
    }

    public static void mark() {
        markTime = System.currentTimeMillis();
    }

    public static int elapsedSinceMark() {
        return (int) (System.currentTimeMillis() - markTime);
    }

    public static int elapsedSinceStart() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final float getLoad() {
        // The sum of the last five frame times in ms, times 0.0002, capped at 0.25; e.g. five 100
        // ms frames give 0.1, and a 1250 ms total reaches the cap.
        this.load = (this.frameTimes[0] + this.frameTimes[1] + this.frameTimes[2] + this.frameTimes[3] + this.frameTimes[4]) * 2.0E-4F;
        if (this.load > 0.25F) {
            this.load = 0.25F;
        }
        return this.load;
    }

    public final int elapsed() {
        // Milliseconds from start to the last tick, not a frame duration.
        return (int) this.lastTime;
    }

    public static int getTotalFrames() {
        return totalFrames;
    }

    public final void tick() {
        this.frameTimes[this.frameIndex % 5] = elapsedSinceStart() - this.lastTime;
        this.lastTime = elapsedSinceStart();
        this.frameIndex++;
        totalFrames++;
        if (this.lastTime - this.windowStart > 1000L) {
            this.lastFrameCount = this.frameIndex;
            this.frameIndex = 0;
            this.windowStart = this.lastTime;
        }
    }

    static {
        totalFrames = 0;
        random = new Random();
    }
}
