/*
 * Builds a GameUnit from a binary record and registers it with TargetSelector. load reads the
 * fields in a fixed order that must match the writer: id, two coordinates, a flag byte, the level
 * fields, name, six stat ints, action, speed, model and stats data. A read error is swallowed,
 * leaving the unit partly filled and unregistered.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ImageUnit
        extends GameUnit
{
    public ImageUnit() {
        super(true, 16);
    }

    public final void load(DataInputStream stream) {
        int levelPriority;
        int levelDepth;
        try {
            this.nodeId = stream.readLong();

            this.getNativeNode().setUserObject(new Long(this.nodeId));

            levelPriority = stream.readInt();
            levelDepth = stream.readInt();
            this.isoX = levelPriority;
            this.isoY = levelDepth;
            // The two ints are kept as isoX and isoY and converted by SceneMath into the grid
            // position.
            super.setPosition(SceneMath.isoToGridX(levelPriority, levelDepth), SceneMath.isoToGridY(levelPriority, levelDepth));
            if (stream.readByte() == 1) {
                this.flags |= 0x1000000;
            }
            this.faction = stream.readByte();
            this.level = stream.readByte();
            this.rank = stream.readByte();
            this.spawnId = stream.readShort();
            this.name = stream.readUTF();

            this.hp = stream.readInt();
            this.atk = stream.readInt();
            this.def = stream.readInt();
            this.hpMax = stream.readInt();
            this.atkMax = stream.readInt();
            this.defMax = stream.readInt();

            super.setAction(stream.readByte());
            this.speed = SceneMath.tileSizeToPixels(stream.readByte());

            this.animClass = (byte) (stream.readByte() - 14);

            short[] statsCache = ResourceTable.parseShorts(stream.readUTF());
            this.moveMode = stream.readByte();
            // Model key is level times 3 plus rank minus 10; e.g. level 4 and rank 1 give key 3.
            this.setModelKey((byte) (this.level * 3 + this.rank - 10));

            super.setStats(statsCache);

            TargetSelector.instance.addEntity(this);

        }
        catch (IOException e) {
        }
    }

    public final void update(int animTime, float dt) {
        // Before the base update, the current x and z are passed back through setPosition as
        // truncated ints.
        super.setPosition((int) super.getTranslation()[0], (int) super.getTranslation()[2]);
        super.update(animTime, dt);
    }
}
