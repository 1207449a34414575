/*
 * Wraps one M3G node (a Sprite3D, a textured quad built here, or a mesh from GraphicsCache) as a
 * scene object whose kind is fixed by the constructor used. Animation tracks arrive through
 * handleEvent, are listed in tracks and share one AnimationController; that controller is anchored
 * at the time of the first update, and update then animates the node for the animated kinds.
 * setPosition(float[]) must run before setPosition(int, int), since the latter writes into the
 * stored array. Every instance reports type id 256, which fails both mask tests in Arena, so Arena
 * attaches the node directly.
 */
package unnamed;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class BillboardSprite extends SceneNode {
    private Node node;
    private float[] position;
    private boolean active;
    private int kind;
    private int imageWidth;
    private int imageHeight;
    private Image2D image;
    /**
     * Tracks currently attached either to the node or to its texture; each one is bound to
     * controller.
     */
    private ObjectList tracks;
    /**
     * A single controller drives every track, so all of them share the start time set in update.
     */
    private AnimationController controller;

    private int topMargin;

    private boolean firstFrame;

    /**
     * Kind 3: a Sprite3D over a blank RGBA image (format 100) of the given size, filled later
     * through setImageData. Kind 3 is never animated in update.
     */
    public BillboardSprite(int imageWidth, int imageHeight, boolean flag, int index) {

        this.tracks = new ObjectList();
        this.controller = new AnimationController();
        this.topMargin = main.GameCanvas.instance.font.getHeight() + 2;
        firstFrame = true;

        this.kind = 3;
        this.active = true;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Only objects built by this constructor have an image, so setImageData relies on it.
        this.image = new Image2D(100, imageWidth, imageHeight);
        this.node = new Sprite3D(false, this.image, createDefaultAppearance());

        this.node.setPickingEnable(false);
    }

    public BillboardSprite(int kind, int animIdx) {

        this.tracks = new ObjectList();
        this.controller = new AnimationController();
        this.topMargin = main.GameCanvas.instance.font.getHeight() + 2;
        firstFrame = true;

        this.kind = kind;
        this.active = true;
        if (this.kind == 2) {

            // Kind 2 is a scaled Sprite3D over a cached image; kinds 4 and 7 are quads from
            // createBillboard with texture repeat 1 and 4.
            this.node = new Sprite3D(true, GraphicsCache.makeImage2D(animIdx), createDefaultAppearance());
        } else if (this.kind == 4) {

            this.node = createBillboard(animIdx, 1);

            // Lifts the flat kind-4 quad 0.1 units above its origin.
            this.node.setTranslation(0.0F, 0.1F, 0.0F);
        } else if (this.kind == 5 || this.kind == 8) {
            // Kinds 5 and 8 use a cached mesh with an opaque white default colour (-1 is
            // 0xFFFFFFFF).
            this.node = GraphicsCache.getMesh(animIdx);
            ((Mesh)this.node).getVertexBuffer().setDefaultColor(-1);

            Appearance appearance;

            // The appearance and texture are duplicated and set back on the mesh, so texture
            // tracks added via event 12294 land on these copies, not on the appearance the mesh
            // came with.
            Texture2D texture = (Texture2D)(appearance = (Appearance)((Mesh)this.node).getAppearance(0).duplicate()).getTexture(0).duplicate();
            appearance.setTexture(0, texture);
            ((Mesh)this.node).setAppearance(0, appearance);
        } else if (this.kind == 6) {
            SpriteSheet sprite = main.GameCanvas.sprites.getSprite(animIdx);
            this.node = new Sprite3D(false, new Image2D(100, sprite.image), createFadeAppearance());
            // Three keyframes of four crop values (x, y, width, height) with step interpolation
            // (180): the crop jumps one frame width at times 0, 120 and 240, so a three-frame
            // strip is shown.
            KeyframeSequence keyframeSequence = new KeyframeSequence(3, 4, 180);

            keyframeSequence.setKeyframe(0, 0, new float[] {0.0F, 0.0F, sprite.frameWidth, sprite.frameHeight});
            keyframeSequence.setKeyframe(1, 120, new float[] {sprite.frameWidth, 0.0F, sprite.frameWidth, sprite.frameHeight});
            keyframeSequence.setKeyframe(2, 240, new float[] {(sprite.frameWidth << 1), 0.0F, sprite.frameWidth, sprite.frameHeight});
            // Looping repeat (193) over a 360-unit duration gives each frame 120 units.
            keyframeSequence.setRepeatMode(193);
            keyframeSequence.setDuration(360);

            // The crop track (259) is added through the same event path that outside callers use.
            this.handleEvent(12291, null, new AnimationTrack(keyframeSequence, 259));
        } else if (this.kind == 7) {
            this.node = createBillboard(animIdx, 4);
        }

        this.node.setPickingEnable(false);
    }

    /**
     * Builds a flat 2x2 square in the XZ plane at y 0, drawn as a single 4-vertex triangle strip,
     * with no culling (162), alpha blending (64) and no depth writes.
     */
    private static Mesh createBillboard(int textureId, int f) {
        short[] compressedCoords = new short[] {
                -1, 0, -1,
                1, 0, -1,
                -1, 0,  1,
                1, 0,  1
        };

        // Positions are shorts (component size 2) and texture coordinates are bytes (size 1).
        VertexArray vertices = new VertexArray(compressedCoords.length / 3, 3, 2);
        vertices.set(0, compressedCoords.length / 3, compressedCoords);
        byte[] compressedCoords2 =
                {
                        0, 0,
                        1, 0,
                        0, (byte)f,
                        1, (byte)f
                };
        VertexArray uvs = new VertexArray(compressedCoords2.length / 2, 2, 1);

        uvs.set(0, compressedCoords2.length / 2, compressedCoords2);

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertices, 1.0F, (float[])null);

        // The scale 1/f applies to both texture axes. With f 4 the raw u of 1 becomes 0.25 while
        // the raw v of 4 becomes 1, so one quarter of the texture width spans the full height;
        // with f 1 the whole texture is used.
        vertexBuffer.setTexCoords(0, uvs, 1.0F / f, (float[])null);

        int[] indices = new int[] {0, 1, 2, 3};
        int[] sizes = new int[] {4};

        TriangleStripArray triangles = new TriangleStripArray(indices, sizes);

        Texture2D textureObj;
        (textureObj = new Texture2D(GraphicsCache.makeImage2D(textureId))).setFiltering(208, 209);

        // Clamps in both directions (240).
        textureObj.setWrapping(240, 240);

        CompositingMode mode = new CompositingMode();
        mode.setDepthWriteEnable(false);
        mode.setBlending(64);

        PolygonMode polyMode = new PolygonMode();
        polyMode.setCulling(162);
        polyMode.setShading(164);
        polyMode.setPerspectiveCorrectionEnable(false);

        Appearance appearance = new Appearance();
        appearance.setPolygonMode(polyMode);
        appearance.setTexture(0, textureObj);
        appearance.setCompositingMode(mode);
        return new Mesh(vertexBuffer, triangles, appearance);
    }

    /**
     * Pixels with alpha below 0.5 are discarded and the rest replace what is behind them (68).
     * Back faces are culled (160).
     */
    private static Appearance createFadeAppearance() {
        Appearance appearance = new Appearance();

        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setAlphaThreshold(0.5F);

        compositingMode.setBlending(68);

        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(160);
        polygonMode.setShading(164);
        polygonMode.setPerspectiveCorrectionEnable(false);

        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
        return appearance;
    }

    /**
     * Alpha blending (64) with back-face culling and flat shading; used for the kind-2 and kind-3
     * sprites.
     */
    private static Appearance createDefaultAppearance() {
        Appearance appearance = new Appearance();

        CompositingMode mode = new CompositingMode();

        mode.setBlending(64);

        PolygonMode polyMode = new PolygonMode();
        polyMode.setCulling(160);
        polyMode.setShading(164);
        polyMode.setPerspectiveCorrectionEnable(false);

        appearance.setCompositingMode(mode);
        appearance.setPolygonMode(polyMode);
        return appearance;
    }


    /**
     * Stores the caller's array itself, so later setPosition(int, int) calls write into that same
     * array.
     */
    public final void setPosition(float[] position) {
        this.position = position;

        this.node.setTranslation(position[0], position[1], position[2]);
    }

    /**
     * targetKind 7 puts the track on the mesh's first texture, which requires the node to be a
     * Mesh with a texture. Any other value puts it on the node.
     */
    private void addTrack(AnimationTrack track, int targetKind) {
        this.tracks.add(track);

        track.setController(this.controller);

        if (targetKind == 7) {
            ((Mesh)this.node).getAppearance(0).getTexture(0).addAnimationTrack(track);
        } else {
            this.node.addAnimationTrack(track);
        }
    }

    public final void update(int time, float delta) {
        if (this.kind != 1) {
            if (this.kind == 2 || this.kind == 4 || this.kind == 5 || this.kind == 6 || this.kind == 8) {

                // The first update anchors sequence time 0 at the current world time, so tracks
                // start when updates begin, not at world time 0.
                if (this.firstFrame) {
                    this.controller.setPosition(0.0F, time);
                    this.firstFrame = false;
                }

                this.node.animate(time);
            }
        }
    }

    /**
     * Copies raw pixel bytes over the whole image; only valid for kind-3 objects from the size
     * constructor.
     */
    public final void setImageData(byte[] imageData) {

        this.image.set(0, 0, this.imageWidth, this.imageHeight, imageData);
    }

    public final Node getNativeNode() {
        return this.node;
    }

    public final boolean isAnimated() {
        return this.active;
    }

    public final float[] getTranslation() {
        return this.position;
    }

    /**
     * Constant type id for all sprites; see Arena for how the masks treat 256.
     */
    public final int getTypeId() {
        return 256;
    }

    /**
     * Keeps the ground position 2 units above TerrainRenderer's height at the new x and z.
     */
    public final void setPosition(int x, int z) {
        this.position[0] = x;
        this.position[2] = z;
        this.position[1] = TerrainRenderer.heightAt(this.position[0], this.position[2]) + 2.0F;

        this.node.setTranslation(this.position[0], this.position[1], this.position[2]);
    }

    public final void handleEvent(int eventType, EventHandler source, Object eventData) {
        switch (eventType) {
            case 12291:
                // Event 12291 adds to the node, 12294 to the texture, and 12292 detaches from the
                // node and the list.
                this.addTrack((AnimationTrack)eventData, 4);
                return;
            case 12292:
                AnimationTrack track = (AnimationTrack)eventData;
                ObjectList tracks;
                (tracks = this.tracks).remove(track);
                this.node.removeAnimationTrack(track);

                return;
            case 12294:
                this.addTrack((AnimationTrack)eventData, 7);
                return;
            case 16386:
                BillboardSprite sprite;
                sprite = this;

                // The count is taken before removal, and index 0 is removed each time because the
                // remaining tracks shift down.
                int count = this.node.getAnimationTrackCount();

                int i;
                for (i = 0; i < count; i++) {
                    sprite.node.removeAnimationTrack(sprite.node.getAnimationTrack(0));
                }
                Texture2D texture2D;
                if (sprite.node instanceof Mesh && (texture2D = ((Mesh)sprite.node).getAppearance(0).getTexture(0)) != null) {

                    // Texture tracks added via event 12294 are cleared the same way.
                    count = texture2D.getAnimationTrackCount();

                    for (i = 0; i < count; i++) {
                        texture2D.removeAnimationTrack(texture2D.getAnimationTrack(0));
                    }

                }
                sprite.tracks.clear();
                // After clearing, the source is answered with event 16385 and the same data, so
                // source must not be null.
                source.handleEvent(16385, this, eventData);
                break;
        }
    }
}
