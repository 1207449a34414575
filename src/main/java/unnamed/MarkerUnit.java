/*
 * Builds marker GameUnits from binary records and draws their text bubbles. load reads its own
 * field layout, maps the layer code to a model key through dispatchCode, optionally attaches an
 * animation handle and sets the facing. Event 28673 releases that handle. The bubble is drawn by
 * paint while showing is set, and it hides itself after a fixed number of paints.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MarkerUnit extends GameUnit {
	public byte type;

	public int timer;
	public boolean showing;

	private int textWidth = 0;
	public String[] lines;

	private AnimatedNode handle;

	private byte direction;

	public MarkerUnit() {
		super(true, 65536);
		int[] colors = {
				0xFFFF00, 0xFF00FF, 0xFF0000, 0x00FFFF, 0x00FF00
		};
	}

	public final void load(DataInputStream stream) {
		int x;
		int y;
		try {
			this.nodeId = stream.readLong();

			Object o = new Long(this.nodeId);
			this.getNativeNode().setUserObject(o);
			this.layerIndex = stream.readShort();
			// Stored as the read value minus 100.
			this.scaleBonus = (short) (stream.readShort() - 100);

			x = stream.readInt();
			y = stream.readInt();
			this.isoX = x;
			this.isoY = y;
			super.setPosition(SceneMath.isoToGridX(x, y), SceneMath.isoToGridY(x, y));

			if (stream.readByte() == 1) {
				this.flags |= 0x1000000;
			}

			this.spawnId = stream.readShort();

			this.name = stream.readUTF();
			MarkerUnit.dispatchCode(this.layerIndex, this);

			this.hp = stream.readInt();
			this.atk = stream.readInt();
			this.def = stream.readInt();
			this.hpMax = stream.readInt();
			this.atkMax = stream.readInt();
			this.defMax = stream.readInt();
			super.setAction((int) stream.readByte());
			this.speed = SceneMath.tileSizeToPixels(stream.readByte());
			this.type = stream.readByte();

			this.gatherable = stream.readBoolean();
			this.direction = stream.readByte();
			this.enabled = stream.readByte() == 1;

			if (this.gatherable) {
				// Only gatherable markers get an animation handle, which handleEvent releases on
				// event 28673.
				this.handle = AnimationManager.getInstance().spawnFrom(this, 27, false);
			}

			TargetSelector.instance.addEntity(this);
			// Direction 0 and any unknown value send event 7 aimed at TargetSelector.current; 1 to
			// 4 apply fixed yaw angles.
			switch (this.direction) {
				case 0: {
					this.handleEvent(7, this, TargetSelector.current);
					break;
				}

				case 1: {
					super.rotateY(-45.0f);
					break;
				}

				case 2: {
					super.rotateY(-225.0f);
					break;
				}

				case 3: {
					super.rotateY(-315.0f);
					break;
				}

				case 4: {
					super.rotateY(-135.0f);
					break;
				}

				default: {
					this.handleEvent(7, this, TargetSelector.current);
				}
			}
			return;
		}
		catch (Exception e) {
			// Any exception, not only an I/O error, stops the load and is printed; the unit may
			// already be registered at that point.
			e.printStackTrace();
		}
	}

	public static void dispatchCode(short code, GameUnit unit) {
		// Codes 0 to 398 map to code minus 100. Only 400 maps to -16. Negative codes, 399 and 401
		// to 499 fall through to -109.
		if (code < 399 && code >= 0) {
			unit.setModelKey((short) (code - 100));
			return;
		}

		if (code > 399 && code == 400) {
			unit.setModelKey((short) -16);
			return;
		}

		// 500 to 999 map to code plus 500, e.g. 600 gives 1100.
		if (code >= 500 && code < 1000) {
			unit.setModelKey((short) (code - 500 + 1000));
			return;
		}

		if (code >= 1000 && code < 1500) {
			unit.setModelKey((short) (code - 1000));
			return;
		}

		// 1500 to 1999 also send event 27, e.g. 1620 gives key 120 plus the event; 2000 and above
		// mark the unit dying.
		if (code >= 1500 && code < 2000) {
			unit.setModelKey((short) (code - 1500));
			unit.handleEvent(27, null, null);
			return;
		}

		if (code >= 2000) {
			unit.setModelKey((short) (code - 2000));
			unit.markDying();
			return;
		}

		unit.setModelKey((short) -109);
	}

	public final void snapToGround() {
		// lines must be set before this call.
		this.textWidth = this.lines.length * main.GameCanvas.lineHeight;
	}

	public final void paint(Graphics graphics, int left, int top) {
		if (this.showing) {
			// The timer is compared before it increments. Starting from 0, the bubble draws 82
			// times, and hiding takes effect only on the next paint. Nothing here resets timer.
			if (this.timer++ > 80) {
				this.showing = false;
			}
			int width = this.textWidth;
			Widget.drawBubble(graphics, this.lines, 80, width, left - 18 - 80, top - 17, (byte) 1);
		}
	}

	public final void handleEvent(int type, EventHandler source, Object data) {
		super.handleEvent(type, source, data);
		if (type == 28673 && handle != null) {
			// The base handler runs first, and only then is the handle removed.
			AnimationManager.getInstance().remove(handle);
		}
	}

	public final void update(int time, float delta) {
		// Same as ImageUnit: the truncated x and z are resubmitted before the base update.
		super.setPosition((int) super.getTranslation()[0], (int) super.getTranslation()[2]);
		super.update(time, delta);
	}
}
