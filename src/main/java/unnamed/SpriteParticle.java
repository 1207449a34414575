/*
 * Models one particle of a ParticleSystem. After a random delay it launches from the system's
 * position in a random direction across a half circle, then falls under a fixed gravity per
 * update. When it drops 2 units below its launch height it relaunches, unless recycle is set; in
 * that case it removes itself and marks landed.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

final class SpriteParticle extends Sprite3D {
	private float[] position;
	private float[] velocity;
	private float floorY;
	private int delayTicks;
	private ParticleSystem source;
	public boolean recycle;
	public boolean landed;

    private final ParticleSystem owner;

	public SpriteParticle(ParticleSystem owner,boolean densePixels, Image2D image, Appearance appearance,ParticleSystem source) {
		super(true, image, appearance);
        this.owner=owner;
        this.source=source;
		this.position = new float[3];
		this.velocity = new float[3];
		this.reset();
	}

	private void reset() {
		this.velocity[0] = 3.0F;
		float fraction = (float) (FrameTimer.nextRandom(1000) / 1000.0F);
		// The angle spans 0 to π, so the z velocity is never negative, and the horizontal speed is
		// always 3.
		double angle = (float) (fraction * 3.141592653589793D);
		this.velocity[0] = (float) (3.0D * Math.cos(angle));
		this.velocity[2] = (float) (3.0D * Math.sin(angle));
		this.velocity[1] = 7.0F;
		// The particle stays hidden until update counts delayTicks below zero.
		this.delayTicks = FrameTimer.nextRandom(30);
		this.setRenderingEnable(false);
	}

	public final void update(float delta) {
		// The delay is counted in update calls, not in time.
		if (this.delayTicks >= 0) {
			--this.delayTicks;
			if (this.delayTicks < 0) {
				this.position[0] = ParticleSystem.positionOf(this.source)[0];
				this.position[1] = ParticleSystem.positionOf(this.source)[1];
				this.position[2] = ParticleSystem.positionOf(this.source)[2];
				// floorY records the launch height; the particle is finished once it falls 2 units
				// below it.
				this.floorY = this.position[1];
				this.setTranslation(this.position[0], this.position[1],
						this.position[2]);
				this.setRenderingEnable(true);
			}

		} else {
			if (this.isRenderingEnabled()) {
				float[] target = this.position;
				target[0] += this.velocity[0] * delta;
				target = this.position;
				target[1] += this.velocity[1] * delta;
				target = this.position;
				target[2] += this.velocity[2] * delta;
				this.setTranslation(this.position[0], this.position[1],
						this.position[2]);
				target = this.velocity;
				// Gravity removes 0.5 per update regardless of delta, so the upward speed of 7
				// turns negative after 15 updates.
				target[1] -= 0.5F;
				if (this.position[1] < this.floorY - 2.0F) {
					if (this.recycle) {
						this.landed = true;
                        // The particle leaves through the owner's stage, and landed stays true for
                        // ParticleSystem.update.
                        ParticleSystem.stageOf(this.owner).removeChild(this);
						return;
					}

					this.reset();
				}
			}

		}
	}
}
