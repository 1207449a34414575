/*
 * Scene node that places a terrain tile mesh on the height map at whole-unit X/Z, rotated by one
 * of four quarter turns. The mesh is drawn shifted by -5 on X and Z, and the height is sampled at
 * that shifted point. position keeps the unshifted X and Z, and equals and hashCode compare only
 * those two.
 */
package unnamed;

import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

public final class MeshTile extends SceneNode {

    private Mesh mesh;
    private float[] position;
    private static final int[] ANGLES;

    static {
        int[] rotations = new int[4];
        rotations[0] = 0;
        rotations[1] = 90;
        rotations[2] = 180;
        rotations[3] = 270;
        ANGLES = rotations;
    }

    private int offsetX = -5;
    private int offsetZ = -5;

    public MeshTile(Mesh tile, int x, int z, int variant) {
        this.mesh = tile;
        this.position = new float[3];
        this.position[0] = x;
        // E.g. a tile at (20, 30) reads heightAt(15, 25) and draws its mesh at X 15, Z 25.
        this.position[1] = TerrainRenderer.heightAt(x + offsetX, z + offsetZ);
        this.position[2] = z;

        mesh.setTranslation(position[0] + offsetX, position[1], position[2] + offsetZ);
        // variant selects 0, 90, 180 or 270 degrees about Y and must be 0..3.
        tile.setOrientation(ANGLES[variant], 0.0F, 1.0F, 0.0F);
    }

    public final int getTypeId() {
        return 1;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof MeshTile) {
            MeshTile other;
            if ((other = (MeshTile) obj).position[0] == this.position[0] && other.position[2] == this.position[2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The height is sampled again and the mesh is moved exactly as in the constructor.
     */
    public final void setPosition(int x, int z) {
        this.position[0] = x;
        this.position[1] = TerrainRenderer.heightAt(x + this.offsetX, z + this.offsetZ);
        this.position[2] = z;
        this.mesh.setTranslation(this.position[0] + this.offsetX, this.position[1], this.position[2] + this.offsetZ);
    }

    public final int hashCode() {
        // built from the same coordinates that equals compares
        return 265 + (this.position != null ? ((int) this.position[0] * 31 + (int) this.position[2]) : 0);
    }

    public final void update(int index, float value) {
        // no-op
    }

    public final Node getNativeNode() {
        return this.mesh;
    }

    public final boolean isAnimated() {
        return false;
    }

    /**
     * Returns the stored array itself. Moving the tile rewrites it and changes hashCode, so a hash
     * table already holding the tile would no longer find it.
     */
    public final float[] getTranslation() {
        return this.position;
    }

    public final void handleEvent(int eventType, EventHandler source, Object payload) {
        // no-op
    }

    /**
     * Only the first appearance gets the fog; a mesh without one is left unchanged.
     */
    public final void setFog(Fog fog) {
        if (this.mesh.getAppearance(0) != null) {
            this.mesh.getAppearance(0).setFog(fog);
        }
    }
}
