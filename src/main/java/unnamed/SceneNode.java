/*
 * Abstract base for scene objects backed by an M3G Node: subclasses supply the native node,
 * translation, type id, positioning and per-tick update, while this class keeps the visibility,
 * selection and enabled flags, an id, a name, the isoX/isoY pair and a layer index.
 */
package unnamed;

import javax.microedition.m3g.Node;

public abstract class SceneNode implements EventHandler {
    private boolean visible;
    private boolean selected;
    public boolean enabled = true;
    public long nodeId;
    public String name = "";
    public int isoX;
    public int isoY;

    public short layerIndex;

    public abstract void update(int time, float delta);

    public abstract Node getNativeNode();

    public abstract boolean isAnimated();

    public abstract float[] getTranslation();

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract int getTypeId();

    public abstract void setPosition(int x, int z);

    public String toString() {
        return getTranslation() != null ? "BaseNode<" + getTranslation()[0] +
               "," + getTranslation()[1] + "," + getTranslation()[2] + ">  " +
               Integer.toHexString(getTypeId()) + getNativeNode() :
               "BaseNode " + Integer.toHexString(getTypeId()) +
               getNativeNode();
    }

    /**
     * Nodes with the same non-zero nodeId are equal even when they are different objects; when
     * both ids are 0, only the same object is equal, and an id of 0 never equals a non-zero id.
     */
    public boolean equals(Object other) {
        if (!(other instanceof SceneNode)) {
            return false;
        } else if (nodeId == 0L && ((SceneNode) other).nodeId == 0L) {
            return super.equals(other);
        } else {
            SceneNode otherNode = (SceneNode) other;
            return otherNode.nodeId == nodeId;
        }
    }
}
