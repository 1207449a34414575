/*
 * Builds a unit from one stream record and registers it with TargetSelector, first removing any
 * entity registered under the same id. Fields are read in a fixed order: id, iso position, hp,
 * hpMax, flag byte, speed, owner, spawn id, name, marker code and name color.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StoredUnit extends GameUnit {  //存储单元
    public long ownerId;
    public int nameColor = 22014;

    public static boolean showHpBars = false;
    public StoredUnit(DataInputStream dataInputStream) {
        super(true, 2);
        String[] extras ={"\u041c\u043e\u0434\u0435\u0440\u043d\u0435\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439\uff01"};

        try {
            nodeId = dataInputStream.readLong();
            // Removing the old entry first leaves one entity per id once addEntity runs below.
            if (TargetSelector.instance.getById(nodeId) != null) {
                TargetSelector.instance.removeById(nodeId);
            }
            getNativeNode().setUserObject(new Long(nodeId));
            int x = dataInputStream.readInt();
            int y = dataInputStream.readInt();
            isoX = x;
            isoY = y;
            setPosition(SceneMath.isoToGridX(x, y), SceneMath.isoToGridY(x, y));
            hp = dataInputStream.readInt();
            hpMax = dataInputStream.readInt();
            // A flag byte of 1 sets bit 24 (16777216) of flags.
            if (dataInputStream.readByte() == 1) {
                flags |= 16777216;
            }
            speed = SceneMath.tileSizeToPixels(dataInputStream.readByte());
            ownerId = dataInputStream.readLong();
            spawnId = dataInputStream.readShort();
            name = dataInputStream.readUTF();
            short code = dataInputStream.readShort();
            // Dispatched before nameColor is read; the record order must match the sender.
            MarkerUnit.dispatchCode(code, this);
            nameColor = dataInputStream.readInt();
            
         
            TargetSelector.instance.addEntity(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
