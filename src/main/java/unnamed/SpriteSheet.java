/*
 * Image cut into equal frames laid out row by row, drawn one frame at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public Image image;
    public short frameWidth = 0;
    public short frameHeight = 0;
    private byte columns = 0;
    private byte rows = 0;

    /**
     * With a zero frame size no image is loaded, and draw then does nothing.
     */
    public SpriteSheet(String resource, int frameW, int frameH) {
        if (frameW != 0 && frameH != 0) {
            this.frameWidth = (short) frameW;
            this.frameHeight = (short) frameH;
            this.image = ResourceUtil.loadImage(resource);
            this.columns = (byte) (this.image.getWidth() / this.frameWidth);
            this.rows = (byte) (this.image.getHeight() / this.frameHeight);
        }
    }

    public SpriteSheet(String resource, boolean singleFrame) {
        this.image = ResourceUtil.loadImage(resource);
        this.frameWidth = (short) this.image.getWidth();
        this.frameHeight = (short) this.image.getHeight();
        this.columns = 1;
        this.rows = 1;
    }

    public final void draw(Graphics g, int x, int y, int frameIndex, int transform) {
        if (this.image != null) {
            // Frames run left to right, then down: with 16x16 frames on a 64-pixel-wide image (4
            // columns), frame 6 comes from (32, 16). Anchor 20 is Graphics.TOP | Graphics.LEFT.
            int srcX = this.frameWidth * (frameIndex % this.columns);
            int srcY = this.frameHeight * (frameIndex / this.columns);
            ResourceUtil.drawRegion(g, this.image, srcX, srcY, this.frameWidth, this.frameHeight, transform, x, y, 20);
        }
    }
}
