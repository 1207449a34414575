/*
 * Runs a burst of ten sprite particles in the Arena stage, all sharing one image and one
 * appearance, and keeps a Group whose animation tracks move the burst's origin. Each update reads
 * the Group's translation and passes it through the stage's transformPoint. Each particle copies
 * that position when its delay ends. Events 12291 and 12292 attach and detach tracks on the shared
 * controller. Event 16386 stores a listener and tells every particle to stop relaunching, after
 * which update sends 16385 to that listener once all particles have landed.
 */
package unnamed;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;

public final class ParticleSystem extends SceneNode {
	private Group group;
	private SpriteParticle[] particles;
	private float[] position;
	private ObjectList tracks = new ObjectList();
	private AnimationController controller = new AnimationController();
	private Arena stage;
	private boolean firstFrame = true;
	private EventHandler listener;
	private Object userData;

	public ParticleSystem(int imageId) {
		this.group = new Group();
		this.position = new float[4];
		this.position[3] = 1.0F;
		this.stage = Arena.getInstance();
		this.stage.transformPoint(this.group, this.position);
		this.createParticles(imageId);
	}

	private void createParticles(int imageId) {
		this.particles = new SpriteParticle[10];
		CompositingMode compositing;
		(compositing = new CompositingMode()).setDepthWriteEnable(false);
		compositing.setBlending(64);
		compositing.setAlphaThreshold(0.5F);
		Appearance appearance = new Appearance();
		PolygonMode polygonMode;
		(polygonMode = new PolygonMode()).setCulling(160);
		polygonMode.setShading(164);
		polygonMode.setPerspectiveCorrectionEnable(false);
		polygonMode.setTwoSidedLightingEnable(false);
		appearance.setPolygonMode(polygonMode);
		appearance.setCompositingMode(compositing);
		Image2D image = GraphicsCache.makeImage2D(imageId);

		// Particles go straight into the stage rather than the Group, so Group animation does not
		// carry them; they read the origin only at launch.
		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i] = new SpriteParticle(this, true, image, appearance,
					this);
			this.stage.addChild(this.particles[i]);
		}

	}

	public final void update(int time, float delta) {
		this.group.getTranslation(this.position);
		this.stage.transformPoint(this.group, this.position);
		boolean allLanded = true;

		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i].update(delta);
			if (!this.particles[i].landed) {
				allLanded = false;
			}
		}

		// Binds the first update's world time to sequence position 0, so every track starts from
		// its beginning.
		if (this.firstFrame) {
			this.controller.setPosition(0.0F, time);
			this.firstFrame = false;
		}

		this.group.animate(time);
		// After every particle has landed, the listener is called again on each later update,
		// because SpriteParticle never resets landed.
		if (allLanded && this.listener != null && this.userData != null) {
			this.listener.handleEvent(16385, this, this.userData);
		}

	}

	public final Node getNativeNode() {
		return this.group;
	}

	public final boolean isAnimated() {
		return true;
	}

	public final float[] getTranslation() {
		return this.position;
	}

	public final int getTypeId() {
		return 256;
	}

	public final void setPosition(int x, int z) {
	}

	public final void handleEvent(int eventType, EventHandler handler, Object data) {
		switch (eventType) {
		case 12291:
			AnimationTrack addedTrack = (AnimationTrack) data;
			ParticleSystem self = this;
			this.tracks.add(addedTrack);
			// Every added track shares one controller, so the firstFrame timing covers all of
			// them.
			addedTrack.setController(self.controller);
			self.group.addAnimationTrack(addedTrack);
			break;
		case 12292:
			AnimationTrack removedTrack = (AnimationTrack) data;
			self = this;
			this.tracks.remove(removedTrack);
			self.group.removeAnimationTrack(removedTrack);
			break;
		case 16386:
			this.listener = handler;
			this.userData = data;

			for (int i = 0; i < this.particles.length; ++i) {
				// With recycle set, each particle removes itself at its next landing instead of
				// relaunching.
				this.particles[i].recycle = true;
			}
		}

	}

	/**
	 * SpriteParticle uses these accessors to get its launch point and the stage it leaves.
	 */
	static float[] positionOf(ParticleSystem system) {
		return system.position;
	}

	static Arena stageOf(ParticleSystem system) {
		return system.stage;
	}
}
