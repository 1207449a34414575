/*
 * Builds a flat, textured M3G mesh of 3x3 vertices, two by two cells of 10 units each, that lies
 * over the terrain and follows a target point. moveTo snaps the mesh to whole cells around the
 * target, shifts the texture by the leftover offset and rewrites every vertex height from
 * TerrainRenderer. handleEvent triggers moveTo and can swap the texture image. update asks Arena
 * to remove the node once its anchor has left the scene and, when pulsing, swings the vertex alpha
 * up and down.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class AnimatedMeshNode extends SceneNode {

    /**
     * Half a cell: cells are halfCell << 1 = 10 units wide. invCellSize (0.1) is computed from
     * this and is declared after it, since static initializers run in source order.
     */
    private static short halfCell = 5;
    private Mesh         mesh;
    private SceneNode anchor = null;
    /**
     * 16777215 is 0xFFFFFF, white; update ORs the alpha into the top byte.
     */
    private int          baseColor = 16777215;
    private int          alpha;
    /**
     * Fractional accumulator for the pulse: alpha holds its truncated int value and alphaStep, +1
     * or -1, its direction.
     */
    private float        alphaValue = 128.0F;
    private int          alphaStep = 1;
    private static final float invCellSize = 1.0F / (halfCell << 1);
    /**
     * Starts at (-5, 1, 5); getTranslation hands out this same array, and moveTo overwrites it
     * from the mesh.
     */
    private float[]      translation = new float[]{(float)(-halfCell), 1.0F, (float)halfCell};
    private VertexArray  positions;
    /**
     * Working copy of the positions as x, y, z shorts per vertex; moveTo rewrites the y values
     * here and then uploads them all.
     */
    private short[]      vertices;
    private boolean      pulsing;
    private Texture2D texture;
    private boolean      animated;

    public AnimatedMeshNode(boolean pulsing, SceneNode anchor) {
        this.animated = true;
        this.pulsing = pulsing;
        // 3x3 grid of vertices around the origin
        short[] grid = new short[]{(short)(-halfCell << 1), 0, (short)(halfCell << 1), 0, 0, (short)(halfCell << 1), (short)(halfCell << 1), 0,
                (short)(halfCell << 1), (short)(-halfCell << 1), 0, 0, 0, 0, 0, (short)(halfCell << 1), 0, 0, (short)(-halfCell << 1), 0,
                (short)(-halfCell << 1), 0, 0, (short)(-halfCell << 1), (short)(halfCell << 1), 0, (short)(-halfCell << 1)};
        this.vertices = grid;
        // Nine vertices of three 16-bit components; x and z take -10, 0 or 10 and y starts at 0.
        VertexArray positionArray = new VertexArray(grid.length / 3, 3, 2);
        positionArray.set(0, grid.length / 3, grid);
        // Byte texture coordinates; after texture.scale(0.1) they become -0.5, 0.5 or 1.5, so the
        // grid spans two texture widths.
        byte[] texCoords = new byte[]{-5, -5, 5, -5, 15, -5, -5, 5, 5, 5, 15, 5, -5, 15, 5, 15, 15, 15};
        VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 1);
        texCoordArray.set(0, texCoords.length / 2, texCoords);
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, 1.0F, null);
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0F, null);
        // Two strips of six indices, four triangles each: 0,3,1,4,2,5 joins the first and second
        // vertex rows and 3,6,4,7,5,8 the second and third.
        int[] indices = new int[]{0, 3, 1, 4, 2, 5, 3, 6, 4, 7, 5, 8};
        int[] stripLengths = new int[]{6, 6};
        TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
        this.texture = new Texture2D(GraphicsCache.makeImage2D(8));
        // Modulate (227) multiplies the texture by the vertex colour, so the alpha set in
        // update reaches the image.
        this.texture.setBlending(227);
        this.texture.scale(0.1F, 0.1F, 0.1F);
        // Base-level filtering with linear image filtering. Clamp wrapping (240) on both axes
        // repeats the edge texels outside 0..1 instead of tiling the image.
        this.texture.setFiltering(208, 209);
        this.texture.setWrapping(240, 240);
        CompositingMode compositing = new CompositingMode();
        // With depth writes off and alpha blending (64), the translucent overlay does not occlude
        // geometry drawn after it.
        compositing.setDepthWriteEnable(false);
        compositing.setBlending(64);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(161);
        polygonMode.setShading(164);
        polygonMode.setPerspectiveCorrectionEnable(true);
        Appearance appearance;
        (appearance = new Appearance()).setPolygonMode(polygonMode);
        appearance.setTexture(0, this.texture);
        appearance.setCompositingMode(compositing);
        this.mesh = new Mesh(vertexBuffer, strips, appearance);
        this.mesh.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
        float[] scaleBias = new float[4];
        // The vertex buffer's own position array is kept, so moveTo can change heights in place;
        // scaleBias only receives the scale and bias.
        this.positions = this.mesh.getVertexBuffer().getPositions(scaleBias);
        this.mesh.setPickingEnable(false);
        this.mesh.setUserID(50000);
        this.anchor = anchor;
    }

    public final void update(int time, float delta) {
        // An anchor whose node has no parent counts as gone. The removal request does not end this
        // call, so the pulse below still runs.
        if (this.anchor == null || this.anchor.getNativeNode().getParent() == null) {
            Arena.getInstance().removeObject(this);
        }

        if (this.pulsing && this.mesh != null) {
            // Alpha moves 30 units per unit of delta: from 128 with delta 0.5 and step 1 it
            // reaches 143.
            this.alphaValue += 30.0F * delta * (float)this.alphaStep;
            this.alpha = (int)this.alphaValue;
            // At either bound the direction flips, alphaValue is nudged one unit back, and no
            // colour is set on that call. Example: 250 + 15 = 265 flips to -1 and becomes 264.
            // Only alphas from 41 to 255 ever reach the colour.
            if (this.alpha >= 256) {
                this.alphaStep = -this.alphaStep;
                this.alphaValue += (float)this.alphaStep;
            } else if (this.alpha <= 40) {
                this.alphaStep = -this.alphaStep;
                this.alphaValue += (float)this.alphaStep;
            } else {
                // Alpha goes in bits 24 to 31 above the RGB of baseColor; alpha 200 on white gives
                // 0xC8FFFFFF.
                this.mesh.getVertexBuffer().setDefaultColor(this.baseColor | (this.alpha << 24));
            }
        }
    }

    public final Node getNativeNode() {
        return this.mesh;
    }

    public final boolean isAnimated() {
        return this.animated;
    }

    public final float[] getTranslation() {
        // Returns the field itself, not a copy.
        return this.translation;
    }

    public final void setPosition(int x, int z) {

    }

    public final int getTypeId() {
        return 256;
    }

    /**
     * Type 17 moves to a float[3] position; 8193 replaces the texture image with the one made from
     * an Integer index; 8194 counts whole cells toward the target before moving.
     */
    public final void handleEvent(int type, EventHandler source, Object data) {
        switch (type) {
            case 17:
                this.moveTo((float[])data);
                break;
            case 8193:
                int imageIndex = (Integer)data;
                // The texture is read back from the mesh's appearance before its image is
                // replaced.
                this.texture = ((Mesh)this.mesh).getAppearance(0).getTexture(0);
                this.texture.setImage(GraphicsCache.makeImage2D(imageIndex));
                break;
            case 8194:
                float[] target = (float[])data;
                // The cast and integer division truncate toward zero: a difference of 27 gives 2
                // cells and -27 gives -2.
                int cells = (int)(target[0] - this.translation[0]) / (halfCell << 1);
                this.translation[0] += (float)(cells * (halfCell << 1));
                cells = (int)(target[2] - this.translation[2]) / (halfCell << 1);
                this.translation[2] += (float)(cells * (halfCell << 1));
                this.moveTo(target);
                break;
            default:
                break;
        }

    }

    private void moveTo(float[] target) {
        // Starts from the mesh's actual translation, overwriting whatever this.translation held.
        this.mesh.getTranslation(this.translation);

        // Snap the grid to whole cells around the target
        while (target[0] - this.translation[0] < (float)(-halfCell)) {
            this.translation[0] -= (float)(halfCell << 1);
        }

        // Each loop steps 10 units until the target lies within halfCell of the translation on
        // that axis. Example: target x 27 from -5 steps to 5, 15, 25, leaving an offset of 2.
        while (target[0] - this.translation[0] > (float)halfCell) {
            this.translation[0] += (float)(halfCell << 1);
        }

        while (target[2] - this.translation[2] < (float)(-halfCell)) {
            this.translation[2] -= (float)(halfCell << 1);
        }

        while (target[2] - this.translation[2] > (float)halfCell) {
            this.translation[2] += (float)(halfCell << 1);
        }

        this.mesh.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
        // The leftover offset, in cells, shifts the texture: an x offset of 2 gives -0.2. x is
        // negated and z is not.
        float textureX = -(target[0] - this.translation[0]) * invCellSize;
        float textureY = (target[2] - this.translation[2]) * invCellSize;
        this.texture.setTranslation(textureX, textureY, 0.0F);

        // Follow the terrain height at each vertex
        for (int i = 0; i < this.vertices.length / 3; ++i) {
            // World coordinates add the TerrainRenderer offsets, and the cell index is |world| /
            // 10 + 1: world x 35 reads index 4. Because of Math.abs, -35 reads the same index. The
            // z index is passed first.
            float worldX = (float)this.vertices[i * 3] + this.translation[0] + TerrainRenderer.offsetX;
            float worldZ = (float)this.vertices[i * 3 + 2] + this.translation[2] + TerrainRenderer.offsetY;
            float height = TerrainRenderer.getCellValue((int)Math.abs(worldZ * invCellSize) + 1, (int)Math.abs(worldX * invCellSize) + 1);
            // The height is truncated to a short, dropping any fraction.
            this.vertices[i * 3 + 1] = (short)(int)height;
        }

        // Uploads all nine positions into the array shared with the mesh's vertex buffer.
        this.positions.set(0, this.vertices.length / 3, this.vertices);
    }
}
