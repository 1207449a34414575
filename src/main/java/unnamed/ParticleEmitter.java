/*
 * Queues floating number sprites tied to game units, at most 20 at a time, and animates them from
 * one shared instance. spawn builds a sprite from GraphicsCache's number image and queues it
 * unstarted. update starts at most one queued sprite per pass once spawnInterval seconds have
 * passed. It then raises and fades each started sprite until its lifetime ends or its owner leaves
 * the scene.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Sprite3D;

public final class ParticleEmitter {
	private ObjectList particles;
	private float spawnInterval=0.35F;
	private float elapsed;
	private boolean spawnPending;
	private float lifetime=1.1F;
	private static ParticleEmitter instance = null;

	private ParticleEmitter() {
		this.particles = new ObjectList();
	}

	public static ParticleEmitter getInstance() {
		if (instance == null) {
			instance = new ParticleEmitter();
		}

		return instance;
	}

    public final void spawn(int type, int color, GameUnit owner) {
        Image image=GraphicsCache.buildNumberImage(type, color);
        int width=image.getWidth();
        int height=image.getHeight();
        int pixels[]=new int[width*height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        BillboardSprite sprite=new BillboardSprite(image.getWidth(), image.getHeight(), false, 3);
        ((Sprite3D)sprite.getNativeNode()).getAppearance().getCompositingMode().setDepthTestEnable(false);
        PixelBuffer pixbuffer=new PixelBuffer(this, owner, sprite, pixels);
        // When 20 are already queued, the newly built sprite is dropped.
        if (particles.size() < 20) {
            particles.add(pixbuffer);
            pixbuffer.renderer.setPosition(pixbuffer.position);
        }
    }

	public final void clear() {
		this.particles.clear();
	}

	public final void update(float delta) {
		this.elapsed += delta;
		// The interval timer only triggers while something is queued; spawnPending then lets at
		// most one unstarted particle begin, in this update or a later one.
		if (this.particles.size() > 0 && this.elapsed > this.spawnInterval) {
			this.elapsed = 0.0F;
			this.spawnPending = true;
		}

		int count = this.particles.size();

		for (int i = 0; i < count; ++i) {
			PixelBuffer particle;
			if ((particle = (PixelBuffer) this.particles.get(i)).started) {
				// age is in seconds; particles rise 6 units per second.
				particle.speed = 6.0F * delta;
				particle.age += delta;
				particle.position[1] += particle.speed;
				particle.renderer.setPosition(particle.position);
				// Alpha falls linearly from 255 to 0 over the lifetime: at age 0.55 of 1.1 it is
				// 127.
				int alpha = (int) (255.0F * (this.lifetime - particle.age) / this.lifetime);
				particle.render((byte) alpha);
				if (particle.age > this.lifetime
						|| particle.owner == null
						|| particle.owner.getNativeNode().getParent() == null) {
					TargetSelector.instance.removeRenderable(particle.renderer);
					this.particles.removeAt(i);
					// Stepping i and count back revisits the slot that the next particle slid
					// into.
					--i;
					--count;
				}
			} else if (this.spawnPending) {
				// If the owner is gone or detached, the particle is dropped instead of started,
				// and spawnPending stays set for the next one.
				if (particle.owner != null
						&& particle.owner.getNativeNode().getParent() != null) {
					TargetSelector.instance.addRenderable(particle.renderer);
					particle.started = true;
					this.spawnPending = false;
					// Resetting elapsed makes the next interval count from the moment this
					// particle starts.
					this.elapsed = 0.0F;
					particle.resetPosition();
					particle.renderer.setPosition(particle.position);
				} else {
					this.particles.removeAt(i);
					TargetSelector.instance.removeRenderable(particle.renderer);
					--i;
					--count;
				}
			}
		}

	}
}
