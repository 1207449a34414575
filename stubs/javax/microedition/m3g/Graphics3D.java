/*
 * Stand-in for JSR-184 javax.microedition.m3g.Graphics3D: a singleton bound to an lcdui Graphics;
 * render(World) only fills the viewport with the World's Background colour (black without one).
 * Nothing 3D is drawn.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public final class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) throw new NullPointerException();
        if (this.target != null) throw new IllegalStateException("already bound");
        if (!(target instanceof Graphics)) throw new IllegalArgumentException("not a Graphics");
        Graphics g = (Graphics) target;
        this.target = g;
        // As JSR-184 implementations do, every bind resets the viewport to the target's clip.
        viewX = g.getClipX();
        viewY = g.getClipY();
        viewWidth = g.getClipWidth();
        viewHeight = g.getClipHeight();
    }

    /** Releasing while nothing is bound does nothing. */
    public void releaseTarget() { target = null; }

    /** May be called while unbound. */
    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void render(World world) {
        if (world == null) throw new NullPointerException();
        if (target == null) throw new IllegalStateException("no target bound");
        int color = world.background == null ? 0 : world.background.color;
        int old = target.getColor();
        target.setColor(color & 0xFFFFFF);
        target.fillRect(viewX, viewY, viewWidth, viewHeight);
        target.setColor(old);
    }
}
