/*
 * Wraps one cached mesh in an M3G Group so it can act as a SceneNode, fogged like the terrain when
 * fog exists. setPosition sets it on the terrain surface, update passes ticks to the animated
 * entries of its child list, and handleEvent either sends a fixed network entry or records an
 * owner and enlarges the model.
 */
package unnamed;

import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import main.ExtraMessageHandler;
import main.GameCanvas;

public class Attachment
extends SceneNode {
    private float[] position;
    private Group group;
    private boolean active = false;
    private ObjectList children = new ObjectList();
    public SceneNode owner;
    public float[] lookAtOffset = new float[]{0.0f, -3.0f, 0.0f, 1.0f};
    public float[] cameraOffset = new float[]{0.0f, -10.0f, 0.0f, 1.0f};
    public int value;
    private Mesh mesh;
    public int key;
    /**
     * Colour of the name label, 0xRRGGBB; starts as the colour passed to the constructor.
     */
    public int color;
    private int frameCounter = 0;
    private int renderState = 0;

    /**
     * The mesh is taken from GraphicsCache by attachmentId offset by 10000. The value field is set
     * to 1048576 whatever value is passed; value becomes the label colour.
     */
    public Attachment(int attachmentId, String modelName, int value, boolean hasTexture) {
        this.group = new Group();
        this.mesh = GraphicsCache.getMesh(attachmentId + 10000);
        // A default colour of -1 sets every ARGB bit, so vertices without their own colours draw
        // opaque white.
        this.mesh.getVertexBuffer().setDefaultColor(-1);
        this.group.addChild(this.mesh);
        this.position = new float[3];
        Fog fog = TerrainRenderer.getFog();
        if (fog != null && this.mesh.getAppearance(0) != null) {
            this.mesh.getAppearance(0).setFog(fog);
        }
        this.value = 1048576;
        this.color = value;
    }

    /**
     * Copies the group's current user object to the mesh; it has to be called again after the
     * group's object changes.
     */
    public final void syncUserObject() {
        this.mesh.setUserObject(this.group.getUserObject());
    }

    public final void setActive(boolean v) {
        this.active = v;
    }

    public final void update(int time, float delta) {
        int total = this.children.size();
        int i = 0;
        // total is read once, so the list must not shrink while the loop runs.
        while (i < total) {
            SceneNode child = (SceneNode)this.children.get(i);
            if (child.isAnimated()) {
                child.update(time, delta);
            }
            ++i;
        }
    }

    public final Node getNativeNode() {
        return this.group;
    }

    public final boolean isAnimated() {
        return this.active;
    }

    /**
     * Returns the stored array itself; writing to it does not move the group.
     */
    public final float[] getTranslation() {
        return this.position;
    }

    public final int getTypeId() {
        return this.value;
    }

    public final void setPosition(int x, int y) {
        this.position[0] = x;
        this.position[2] = y;
        // Height is the terrain under (x, z) plus 2: setPosition(5, 7) over height 3 gives the
        // translation (5, 5, 7).
        this.position[1] = TerrainRenderer.heightAt(this.position[0], this.position[2]) + 2.0f;
        this.group.setTranslation(this.position[0], this.position[1], this.position[2]);
    }

    public final void handleEvent(int eventType, EventHandler handler, Object payload) {
        switch (eventType) {
            case 36: 
            case 12289: {
                GameCanvas.connection.writeEntry(ExtraMessageHandler.moduleId, (short)1560, null);
                break;
            }
            case 12290: {
                this.owner = (SceneNode)payload;
                // M3G scale multiplies the current scale, so two such events make the model four
                // times its size.
                this.group.scale(2.0f, 2.0f, 2.0f);
            }
        }
    }
}
