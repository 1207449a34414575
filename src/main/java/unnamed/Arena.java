/*
 * Holds the single World that contains the game's scene objects and decides, frame by frame, which
 * of their nodes are attached as children. Every added object goes into activeObjects. Objects
 * whose type id passes the 0x11112b6 test go into a pending set capped at 15 and ranked by squared
 * distance to TargetSelector.current, and are only attached when update rebuilds that set on every
 * fifth frame. Other objects are attached at once and then detached or reattached by the
 * isVisibleToCamera test. TargetSelector.counter rises with each addChild and falls with each
 * removeChild, and removeObject hands the object's meshes to GraphicsCache.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Arena extends World {
    /**
     * Every object passed to addObject, whether or not its node is attached right now;
     * removeObject and the type-1 branch of update are the only places entries leave it.
     */
    private ObjectList activeObjects;
    /**
     * Objects passing the 0x11112b6 type test that currently qualify for attachment; addWithLimit
     * keeps it at 15 entries or fewer.
     */
    private ObjectList pendingObjects;
    public ObjectList animatedObjects;

    // keeps at most 15 pending objects, replacing the farthest one when full
    private final void addWithLimit(SceneNode object) {

        int count;

        // Below 15 entries the object is simply appended; at 15 or more it can only enter by
        // evicting the entry farthest from TargetSelector.current.
        if ((count = this.pendingObjects.size()) >= 15) {
            int newDistance = SceneMath.distanceSquared(object, TargetSelector.current);
            int maxDistance = -1;

            SceneNode farthest = null;

            for (int i = 0; i < count; i++) {
                int dist;
                SceneNode entry;
                // maxDistance starts at -1, so the first entry with a non-negative distance always
                // becomes the first candidate for eviction.
                if ((dist = SceneMath.distanceSquared(entry = (SceneNode)this.pendingObjects.get(i), TargetSelector.current)) > maxDistance) {
                    maxDistance = dist;
                    farthest = entry;
                }
            }
            // The comparison is strict: a new object exactly as far away as the farthest entry is
            // dropped. Only the list changes here; attaching nodes is left to update.
            if (newDistance < maxDistance) {
                this.pendingObjects.remove(farthest);
                this.pendingObjects.add(object);
            }
        } else {
            this.pendingObjects.add(object);
        }
    }


    /**
     * Private, so the only instance is the one getInstance creates lazily.
     */
    private Arena() {


        this.activeObjects = new ObjectList();
        this.pendingObjects = new ObjectList();


        this.animatedObjects = new ObjectList();


        new ObjectList();
        new Transform();

        setUserID(2147483547);
    }

    public final void transformPoint(Node parent, float[] pointArray) {

        Transform transform = new Transform();
        // Fills the transform that maps the parent's local coordinates into this world's
        // coordinates. Transform.transform then rewrites pointArray in place, so it must hold
        // 4-component vectors (x, y, z, w).
        parent.getTransformTo(this, transform);

        transform.transform(pointArray);
    }

    public static Arena getInstance() {
        if (Arena.instance == null) {
            Arena.instance = new Arena();
        }
        return Arena.instance;
    }


    public final void addObject(SceneNode object, boolean visible) {
        // The OR equals the mask only when the type id sets no bit outside 0x11110b6. For example,
        // BillboardSprite's 256 (0x100) sets a bit that the mask lacks, so it fails this test and
        // also the 0x11112b6 test.
        if ((object.getTypeId() | 0x11110b6) == 17895606) {
            this.animatedObjects.add(object);
        }

        if ((object.getTypeId() | 0x11112b6) == 17896118) {
            // Capped-type objects are not attached here. Their nodes only join the scene when
            // update attaches the pending list on the next rebuild frame.
            this.addWithLimit(object);
        } else {
            addChild(object.getNativeNode());
            TargetSelector.counter++;
        }
        // The caller's flag is stored through setSelected. While Theme.musicEnabled is on,
        // isVisibleToCamera rejects any object that is not selected.
        object.setSelected(visible);
        object.setVisible(true);
        this.activeObjects.add(object);
    }


    public final boolean removeObject(SceneNode object) {
        GameUnit unit;
        boolean removed = false;

        object.setSelected(false);

        // Only a node whose parent is this world is detached and uncounted. Otherwise the object
        // just leaves the lists, and removed stays false.
        if (object.getNativeNode().getParent() == this) {
            if ((object.getTypeId() | 0x11110b6) == 17895606) {
                this.animatedObjects.remove(object);
            }


            removeChild(object.getNativeNode());
            this.activeObjects.remove(object);

            TargetSelector.counter--;
            removed = true;
        } else {
            this.animatedObjects.remove(object);
            this.activeObjects.remove(object);
        }

        if (object.getNativeNode() != null) {
            if (object.getNativeNode() instanceof Group) {
                // A scale of -1 marks non-GameUnit objects, whose child meshes are recycled
                // without rescaling.
                float scale = -1.0F;
                if (object instanceof GameUnit) {
                    (unit = (GameUnit)object).cleanupAttachments();
                    // Each child mesh is multiplied by the inverse of the unit's scale before it
                    // is recycled, e.g. a unit scale of 2 multiplies the mesh by 0.5.
                    scale = 1.0F / unit.scale;
                }

                Group group = (Group)object.getNativeNode();

                for (int i = 0; i < group.getChildCount(); i++) {
                    Node child;
                    if ((child = group.getChild(i)) instanceof Mesh) {
                        if (scale > 0.0F) {
                            child.scale(scale, scale, scale);
                        }

                        group.removeChild(child);
                        // Removing a child shifts the later children down, so the index steps back
                        // to avoid skipping one.
                        i--;

                        GraphicsCache.recycleMesh((Mesh)child);
                    }
                }
            } else if (object.getNativeNode() instanceof Mesh) {

                GraphicsCache.recycleMesh((Mesh)object.getNativeNode());
            }
        }
        return removed;
    }

    public final void update(int time, float delta) {

        int i;
        // every fifth frame the pending and animated sets are rebuilt
        if (FrameTimer.getTotalFrames() % 5 == 0) {
            this.pendingObjects.clear();

            this.animatedObjects.clear();

            // Rebuild pass: each capped-type object is detached if it has any parent and is
            // re-queued only if it passes the camera test. Qualifying animated-type objects are
            // collected again. Then every surviving pending entry is attached.
            i = this.activeObjects.size();
            for (int j = 0; j < i; j++) {
                SceneNode object;
                if (((object = (SceneNode)this.activeObjects.get(j)).getTypeId() | 0x11112b6) == 17896118) {
                    if (object.getNativeNode().getParent() != null) {
                        TargetSelector.counter--;
                        removeChild(object.getNativeNode());
                    }

                    // isVisibleToCamera also writes the object's visible flag, which the per-frame
                    // loop below reads.
                    if (isVisibleToCamera(object)) {
                        this.addWithLimit(object);
                    }
                }
                if (object.isVisible() && object.isSelected() && (object.getTypeId() | 0x11110b6) == 17895606) {
                    this.animatedObjects.add(object);
                }
            }

            // Entries were all detached above, so each one is attached exactly once here and
            // counted once.
            i = this.pendingObjects.size();
            for (int j = 0; j < i; j++) {
                this.addChild(((SceneNode)this.pendingObjects.get(j)).getNativeNode());
                TargetSelector.counter++;
            }
        }

        i = this.activeObjects.size();
        for (int j = 0; j < i; j++) {
            SceneNode object;
            if ((object = (SceneNode)this.activeObjects.get(j)) != null) {
                if (object.isVisible() && object.isSelected()) {
                    // An attached and selected object has left the view. Type-1 objects are
                    // removed entirely and handed to TargetSelector as markers. Capped-type
                    // objects stay attached until the next rebuild frame.
                    if (!isVisibleToCamera(object)) {
                        if (object.getTypeId() == 1) {
                            this.removeObject(object);
                            // removeObject took the object out of activeObjects, so both the index
                            // and the bound shrink to keep the loop on the next entry.
                            j--;
                            i--;
                            TargetSelector.instance.addMarker(object);
                        } else if ((object.getTypeId() | 0x11112b6) != 17896118) {
                            removeChild(object.getNativeNode());
                            TargetSelector.counter--;
                        }

                        if ((object.getTypeId() | 0x11110b6) == 17895606) {
                            this.animatedObjects.remove(object);
                        }
                    }
                } else if (isVisibleToCamera(object)) {
                    // A hidden object that passes the test again is reattached here, unless it has
                    // the capped type, which waits for the next rebuild.
                    if ((object.getTypeId() | 0x11112b6) != 17896118) {
                        this.addChild(object.getNativeNode());
                        TargetSelector.counter++;
                    }

                    if ((object.getTypeId() | 0x11110b6) == 17895606) {
                        this.animatedObjects.add(object);
                    }
                }

                // Animation runs for every active object reporting isAnimated, attached or not.
                if (object.isAnimated()) {
                    object.update(time, delta);
                }
            }
        }
    }


    private static boolean isVisibleToCamera(SceneNode object) {
        // With Theme.musicEnabled off, culling is skipped and every object counts as visible; its
        // visible flag is left unchanged.
        if (!Theme.musicEnabled) {
            return true;
        }

        if (!object.isSelected()) {
            return false;
        }

        // Reads elements 3, 7 and 11 of the camera matrix as the camera's x, height and z. The x
        // values of both the camera and the object are negated before use.
        int originX = -(int)main.GameCanvas.instance.camera.matrix[3];
        int originZ = (int)main.GameCanvas.instance.camera.matrix[11];

        float sinYaw = main.GameCanvas.instance.camera.sinYaw;
        float cosYaw = main.GameCanvas.instance.camera.cosYaw;

        float px = -object.getTranslation()[0];
        float py = object.getTranslation()[1];
        float pz = object.getTranslation()[2];

        // The offset from the camera is rotated by the yaw into a lateral component and a depth
        // component.
        float lateral = (px - originX) * sinYaw - (pz - originZ) * cosYaw;
        float depth = (px - originX) * cosYaw + (pz - originZ) * sinYaw;


        float lateralAdj = lateral;
        // Lateral values under 80 get a 40-unit allowance before the first bound is checked.
        if (lateral < 80.0F) {
            lateralAdj = lateral + 40.0F;
        }


        // First bound: the adjusted lateral value must reach invAspect times depth, less 50.
        if (lateralAdj >= main.GameCanvas.instance.camera.invAspect * depth - 50.0F) {
            // 46225 is 215 squared minus the squared height difference. With the camera at the
            // object's height, the lateral value must then lie within plus or minus 215.
            int radiusSq = (int)(46225.0F - (main.GameCanvas.instance.camera.matrix[7] - py) * (main.GameCanvas.instance.camera.matrix[7] - py));
            int minY = (int)((main.GameCanvas.instance.camera.matrix[7] - py) * main.GameCanvas.instance.camera.zoom);

            // Second bound: the lateral value must also be at least the height difference times
            // zoom, minus 40. The outcome is written to the object's visible flag as well as
            // returned.
            if (lateral * lateral <= radiusSq && lateral >= minY - 40) {
                object.setVisible(true);
                return true;
            }
        }

        object.setVisible(false);
        return false;
    }


    private static Arena instance;
}
