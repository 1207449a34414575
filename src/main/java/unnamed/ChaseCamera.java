/*
 * Keeps an M3G camera behind and above a followed scene node and turns it by a heading angle.
 * pitchForMode picks a preset: the pitch, follow distance and far plane, plus shared Theme sizes
 * and terrain fog for some presets. height and zoom are derived from that pitch. move and setMode
 * rebuild transform from the target's position, the heading and the pitch. applyTransform then
 * copies transform into matrix, sets dirty and hands it to the camera node. An optional
 * MapScroller decides whether each requested scroll step is allowed.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import main.GameCanvas;

public final class ChaseCamera extends Camera {

    private float pitch;
    private float height;
    public Transform transform;
    public Transform projection;
    /**
     * Row-major 4x4 copy of transform, refreshed by applyTransform and by move when the heading
     * changes.
     */
    public float[] matrix;
    /**
     * Set whenever applyTransform pushes a pose; only clearDirty resets it, so a caller can tell
     * whether the camera moved since it last cleared the flag.
     */
    boolean dirty;
    public float heading;
    /**
     * 2 / aspectRatio; e.g. a 240x320 screen gives aspect 0.75 and invAspect about 2.667.
     */
    public float invAspect;
    private float aspectRatio;
    public MapScroller bounds;
    private float tanFov;
    /**
     * 1 / tan(90 + pitch degrees), which equals tan(-pitch), e.g. 1 at pitch -45 and about 0.52 at
     * -27.5; times the follow distance it lifts the camera so a ray tilted down by the pitch angle
     * reaches the target.
     */
    public float zoom;
    private float baseHeight;
    private float farPlane;
    private int mode;
    private boolean locked;
    private int flags;
    float sinYaw;
    float cosYaw;
    private SceneNode target;
    private float targetDistance;

    public ChaseCamera(int width, int height, int mode, float tilt) {
        this.pitch = -30.0F;
        this.height = 5.0F;
        this.matrix = new float[16];
        this.tanFov = 0.0F;
        this.zoom = 0.0F;
        this.baseHeight = 0.0F;
        this.farPlane = 195.0F;
        this.locked = false;
        this.flags = 0;
        this.transform = new Transform();
        this.projection = new Transform();
        this.mode = mode;
        this.aspectRatio = (float) width / (float) height;
        this.invAspect = 2.0F / this.aspectRatio;
        // pitchForMode runs before setPerspective because it sets farPlane and targetDistance.
        this.pitch = pitchForMode(mode);
        this.baseHeight = tilt;
        // The height offset grows with the pitch: pitch -45 gives baseHeight - 10, -27.5 about
        // baseHeight + 1.67, and -15 gives baseHeight + 10.
        this.height = this.baseHeight + (this.pitch + 30.0F) * 2.0F / 3.0F;
        this.setPerspective(40.0F, this.aspectRatio, 0.1F, this.farPlane);
        this.getProjection(this.projection);
        this.transform.postTranslate(-400.0F, this.baseHeight, 730.0F);
        this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
        this.heading = 0.0F;
        this.tanFov = (float) Math.tan(3.141592653589793D * (90.0F + this.pitch) / 180.0D);
        this.zoom = 1.0F / this.tanFov;
        this.applyTransform();
    }

    public final void setMode(int mode) {
        this.pitch = pitchForMode(1);
        this.mode = 1;
        this.height = this.baseHeight + (this.pitch + 30.0F) * 2.0F / 3.0F;
        this.setPerspective(40.0F, this.aspectRatio, 0.1F, this.farPlane);
        this.getProjection(this.projection);
        this.transform.postTranslate(-400.0F, this.height, 730.0F);
        this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
        this.heading = 0.0F;
        this.tanFov = (float) Math.tan(3.141592653589793D * (90.0F + this.pitch) / 180.0D);
        this.zoom = 1.0F / this.tanFov;
        this.resetView();
        // With a target the camera is placed at once from heading 0, so sinYaw is 0, cosYaw is 1
        // and the camera sits targetDistance along +Z from the target.
        if (this.target != null) {
            this.sinYaw = (float) Math.sin(this.heading * 3.141592653589793D / 180.0D);
            this.cosYaw = (float) Math.cos(this.heading * 3.141592653589793D / 180.0D);
            this.transform.setIdentity();
            float ll = this.target.getTranslation()[2] + this.targetDistance * this.cosYaw;
            float xx = this.target.getTranslation()[0] + this.targetDistance * this.sinYaw;
            this.transform.postTranslate(xx, this.targetDistance * this.zoom + this.height + this.target.getTranslation()[1], ll);
            this.transform.postRotate(this.heading, 0.0F, 1.0F, 0.0F);
            this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
        }
        this.applyTransform();
    }

    public final void resetView() {
        this.transform.setIdentity();
        this.pitch = pitchForMode(this.mode);
        this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
        this.heading = 0.0F;
        this.applyTransform();
        if (this.target != null) {
            this.target.handleEvent(39, null, null);
            this.sinYaw = (float) Math.sin(this.heading * 3.141592653589793D / 180.0D);
            this.cosYaw = (float) Math.cos(this.heading * 3.141592653589793D / 180.0D);
            this.transform.setIdentity();
            float ll = this.target.getTranslation()[2] + this.targetDistance * this.cosYaw;
            float xx = this.target.getTranslation()[0] + this.targetDistance * this.sinYaw;
            this.transform.postTranslate(xx, this.targetDistance * this.zoom + this.height + this.target.getTranslation()[1], ll);
        }
    }

    /**
     * Returns the preset pitch in degrees and, as side effects, sets targetDistance and farPlane.
     * Presets 0 and 1 also set the Theme sizes and the terrain fog range. Preset 2 uses distance
     * 70 - 20 = 50 and leaves the fog alone; unknown modes only return -45.
     */
    private float pitchForMode(int mode) {
        switch (mode) {
            case 0:
                Theme.dialogWidth = 180.0F;
                Theme.dialogHeight = 190.0F;
                Theme.dialogMarginY = 95.0F;
                this.targetDistance = Theme.dialogMarginY;
                TerrainRenderer.getFog().setLinear(Theme.dialogWidth, Theme.dialogHeight);
                this.farPlane = 185.0F;
                return -45.0F;
            case 1:
                Theme.dialogWidth = Theme.dialogMarginX;
                Theme.dialogHeight = 190.0F;
                Theme.dialogMarginY = 90.0F;
                this.targetDistance = Theme.dialogMarginY;
                this.farPlane = 195.0F;
                TerrainRenderer.getFog().setLinear(Theme.dialogWidth, Theme.dialogHeight);
                return -27.5F;
            case 2:
                Theme.dialogMarginY = 70.0F;
                this.targetDistance = Theme.dialogMarginY - 20.0F;
                this.farPlane = 140.0F;
                return -15.0F;
            default:
                return -45.0F;
        }
    }

    public final void clearDirty() {
        this.dirty = false;
    }

    /**
     * Copies the pose into matrix before handing it to the node, so both match right after this
     * call.
     */
    private void applyTransform() {
        this.transform.get(this.matrix);
        this.dirty = true;
        this.setTransform(this.transform);
    }

    /**
     * Without a target nothing changes and false is returned. Otherwise each axis step is first
     * offered to bounds: an accepted step is added to out (dx to out[0], dy to out[2]), and a
     * refused one makes the result false. The heading delta is then added and the camera is placed
     * around the target again.
     */
    public final boolean move(float heading, float dx, float dy, float[] out) {
        if (this.target == null) {
            return false;
        } else {
            boolean allowed = true;
            // Steps within ±0.01 are ignored, and with no bounds out is never changed. E.g. dy = 2
            // calls scrollSouth(2) and, if it agrees, out[2] grows by 2; dy = -2 calls
            // scrollNorth(2).
            if (dy > 0.01F && this.bounds != null) {
                if (!this.bounds.scrollSouth(dy)) {
                    allowed = false;
                } else {
                    out[2] += dy;
                }
            } else if (dy < -0.01F && this.bounds != null) {
                if (!this.bounds.scrollNorth(-dy)) {
                    allowed = false;
                } else {
                    out[2] += dy;
                }
            }

            if (dx > 0.01F && this.bounds != null) {
                if (!this.bounds.scrollWest(dx)) {
                    allowed = false;
                } else {
                    out[0] += dx;
                }
            } else if (dx < -0.01F && this.bounds != null) {
                if (!this.bounds.scrollEast(-dx)) {
                    allowed = false;
                } else {
                    out[0] += dx;
                }
            }

            this.heading += heading;
            // Only one wrap is applied, so the (-360, 360) range holds only while each step stays
            // below 360; e.g. 350 + 20 becomes 10.
            if (this.heading >= 360.0F) {
                this.heading -= 360.0F;
            } else if (this.heading <= -360.0F) {
                this.heading += 360.0F;
            }

            if (heading != 0.0F) {
                this.transform.setIdentity();
                this.transform.postRotate(this.heading, 0.0F, 1.0F, 0.0F);
                this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
                this.transform.get(this.matrix);
            }

            if (this.bounds != null) {
                // The background scrolls by -4 times the heading step, truncated toward zero: a
                // step of 1.3 gives -5.
                GameCanvas.scrollBackground((float) ((int) (-heading * 4.0F)));
            }

            this.sinYaw = (float) Math.sin(this.heading * 3.141592653589793D / 180.0D);
            this.cosYaw = (float) Math.cos(this.heading * 3.141592653589793D / 180.0D);
            this.transform.setIdentity();
            // The camera sits targetDistance from the target along (sin heading, cos heading) in
            // X/Z; e.g. heading 90 puts it on +X. Its height is targetDistance * zoom + height
            // above the target.
            float ll = this.target.getTranslation()[2] + this.targetDistance * this.cosYaw;
            float xx = this.target.getTranslation()[0] + this.targetDistance * this.sinYaw;
            this.transform.postTranslate(xx, this.targetDistance * this.zoom + this.height + this.target.getTranslation()[1], ll);
            this.transform.postRotate(this.heading, 0.0F, 1.0F, 0.0F);
            this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
            this.applyTransform();
            // applyTransform has already copied the pose, so transform holds its inverse until the
            // next rebuild.
            this.transform.invert();
            return allowed;
        }
    }

    /**
     * Swaps the followed node and distance without moving the camera; the new values take effect
     * on the next move or setMode.
     */
    public final void setTarget(SceneNode node, float distance) {
        SceneNode previous = this.target;
        this.target = node;
        this.targetDistance = distance;
        if (this.bounds != null) {
            if (!(node instanceof VehicleUnit)) {
                if (previous == null || !(previous instanceof VehicleUnit)) {
                    // Centers bounds on the target's cell as (|z|/10, |x|/10). For example,
                    // x=-123, z=457 gives (45, 12). This is skipped when the new or the previous
                    // target is a VehicleUnit.
                    this.bounds.setCenter(Math.abs((int) node.getTranslation()[2] / 10), Math.abs((int) node.getTranslation()[0] / 10));
                }
            }
        }

        // Snaps the node to its X and Z truncated toward zero, e.g. (12.7, -3.9) becomes (12, -3);
        // a MeshTile also resamples its height here.
        node.setPosition((int) node.getTranslation()[0], (int) node.getTranslation()[2]);
    }

    /**
     * Sine and cosine of the heading as of the last placement around a target; they are not
     * recomputed here.
     */
    public final float getDirX() {
        return this.sinYaw;
    }

    public final float getDirY() {
        return this.cosYaw;
    }
}
