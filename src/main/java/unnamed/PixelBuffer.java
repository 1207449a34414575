/*
 * Keeps a point 12 units above its owner and turns packed RGB ints into RGBA bytes for a
 * BillboardSprite. render gives every pixel the same alpha, except the key colour, which becomes
 * transparent white.
 */
package unnamed;

final class PixelBuffer {

    float[] position;
    BillboardSprite renderer;
    boolean started;
    float age;
    float speed;
    GameUnit owner;
    private int[] pixels;

    public PixelBuffer(ParticleEmitter emitter, GameUnit owner, BillboardSprite renderer, int[] pixels) {
        this.renderer = renderer;
        this.position = new float[3];
        this.owner = owner;
        this.position[0] = owner.getTranslation()[0];
        this.position[1] = owner.getTranslation()[1] + 12.0F;
        this.position[2] = owner.getTranslation()[2];
        this.pixels = pixels;
        this.resetPosition();
        // (byte)-1 is stored as 0xFF in the alpha bytes, so the first image is fully opaque.
        this.render((byte)-1);
    }

    public final void resetPosition() {
        this.position[0] = this.owner.getTranslation()[0];
        this.position[1] = this.owner.getTranslation()[1] + 12.0F;
        this.position[2] = this.owner.getTranslation()[2];
    }

    public final void render(byte alpha) {
        BillboardSprite sprite = this.renderer;
        int[] source = this.pixels;
        int alphaValue = alpha;
        int[] colors = source;
        // Four bytes per pixel, in R, G, B, A order; the top byte of each int is ignored.
        byte[] rgba = new byte[source.length << 2];

        for (int i = 0; i < colors.length; ++i) {
            // This colour is the transparent key
            if ((colors[i] & 16777215) == 16253176) {
                rgba[i << 2] = -1;
                rgba[(i << 2) + 1] = -1;
                rgba[(i << 2) + 2] = -1;
                rgba[(i << 2) + 3] = 0;
            } else {
                rgba[i << 2] = (byte)(colors[i] >> 16);
                rgba[(i << 2) + 1] = (byte)(colors[i] >> 8);
                rgba[(i << 2) + 2] = (byte)colors[i];
                rgba[(i << 2) + 3] = (byte)alphaValue;
            }
        }

        sprite.setImageData(rgba);
    }
}
