/*
 * Decodes incoming binary records and applies them to the player, the selected entity, other scene
 * entities and canvas settings. It also encodes outgoing records from that same state. writeRecord
 * wraps the payload in a DataInputStream and switches on the record id. Each case reads its fields
 * in a fixed order, so a payload must match that order byte for byte. readRecord builds the
 * payload for an outgoing id from TargetSelector.current, TargetSelector.target and the PlayerUnit
 * singleton, and returns null in some cases. All shared state is static, so record handling
 * changes what other code sees right away.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.AnimationManager;
import unnamed.Arena;
import unnamed.FormElement;
import unnamed.GameUnit;
import unnamed.ResourceTable;
import unnamed.ImageUnit;
import unnamed.ItemInfo;
import unnamed.MarkerUnit;
import unnamed.ParticleEmitter;
import unnamed.PlayerUnit;
import unnamed.VehicleUnit;
import unnamed.MessageHandler;
import unnamed.RedMarker;
import unnamed.SceneMath;
import unnamed.SceneNode;
import unnamed.StoredUnit;
import unnamed.TargetSelector;
import unnamed.Theme;
import unnamed.Widget;

/**
 * Singleton handler. getInstance hands out the one object, writeRecord consumes incoming records,
 * readRecord produces outgoing ones, and getVersion reports moduleId.
 */
public final class PlayerMessageHandler
implements MessageHandler {
    /**
     * Public and not final, so getVersion returns whatever value this field holds when it is
     * called.
     */
    public static byte moduleId = 2;
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static PlayerMessageHandler instance;
    // offsets of the 3x3 block of cells around the current cell
    private static final int[] neighborDx = {-1, 0, 1, -1, 0, 1, -1, 0, 1};
    /**
     * Paired index by index with neighborDx. Index 4 is (0, 0), the current cell itself, and index
     * 0 is (-1, -1).
     */
    private static final int[] neighborDy = {-1, -1, -1, 0, 0, 0, 1, 1, 1};

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private PlayerMessageHandler() {
    }

    /**
     * Lazy creation: the first call builds the handler, and every later call returns that same
     * object.
     */
    public static PlayerMessageHandler getInstance() {
        if (instance == null) {
            instance = new PlayerMessageHandler();
        }
        return instance;
    }

    /**
     * Dispatches on id and reads only the fields that case expects. An unknown id reads nothing. A
     * payload shorter than its case needs raises EOFException, which reaches the caller unchecked
     * through sneakyThrow. Early returns skip the close calls, which has no effect on byte-array
     * streams.
     */
    public final void writeRecord(short id, byte[] data) {
        try {
            // These locals are shared scratch variables reused by several cases. Their values do
            // not carry from one call to the next.
            boolean valid;
            int n;
            int n2;
            int[] positionCoords;
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            switch (id) {
                // Payload: a short spawn id, then two ints for the player tile. With no layer open
                // the spawn animation 3 plays at once. Otherwise only PlayerUnit.animCount is
                // raised.
                case 770: {
                    TargetSelector.current.spawnId = dis.readShort();
                    PlayerUnit.getInstance().tileX = dis.readInt();
                    PlayerUnit.getInstance().tileY = dis.readInt();
                    if (GameCanvas.instance.getCurrentLayer() == null) {
                        AnimationManager.getInstance().spawnFrom(TargetSelector.current, 3, true);
                        break;
                    }
                    PlayerUnit.animCount++;
                    break;
                }
                case 771: {
                    // Three ints in the order hp, atk, def, written onto the currently selected
                    // entity.
                    TargetSelector.current.hp = dis.readInt();
                    TargetSelector.current.atk = dis.readInt();
                    TargetSelector.current.def = dis.readInt();
                    break;
                }
                case 1796: {
                    // PlayerUnit.loadSkills consumes the rest of the stream itself.
                    PlayerUnit.loadSkills(dis);
                    break;
                }
                case 769: {
                    // Payload: two ints, the target iso column and row of the selected entity.
                    int col = dis.readInt();
                    int row = dis.readInt();
                    // The x and z translation are saved before the move so the code below can put
                    // the entity back there.
                    int prevX = (int)TargetSelector.current.getTranslation()[0];
                    int prevZ = (int)TargetSelector.current.getTranslation()[2];
                    // The iso target is converted to grid offsets and applied as a move, then the
                    // iso fields are set to the new cell.
                    TargetSelector.current.moveBy(SceneMath.isoToGridX(col, row), SceneMath.isoToGridY(col, row));
                    TargetSelector.current.isoX = col;
                    TargetSelector.current.isoY = row;
                    // Nine (first, second) pairs of 320-unit cell indices: the centre, then the z
                    // and x translation shifted by plus or minus 80. With x = 300 and z = 100, the
                    // centre pair is (0, 0) and the pair from z + 80 and x + 80 is (0, 1). Near a
                    // cell border the samples therefore reach the neighbouring cell. Math.abs is
                    // applied after the integer division.
                    positionCoords = new int[]{Math.abs((int)TargetSelector.current.getTranslation()[2] / 320), Math.abs((int)TargetSelector.current.getTranslation()[0] / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] + 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] + 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] - 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] - 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] + 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] - 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] - 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] + 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] + 80.0f) / 320), Math.abs((int)TargetSelector.current.getTranslation()[0] / 320), Math.abs((int)TargetSelector.current.getTranslation()[2] / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] + 80.0f) / 320), Math.abs((int)(TargetSelector.current.getTranslation()[2] - 80.0f) / 320), Math.abs((int)TargetSelector.current.getTranslation()[0] / 320), Math.abs((int)TargetSelector.current.getTranslation()[2] / 320), Math.abs((int)(TargetSelector.current.getTranslation()[0] - 80.0f) / 320)};
                    valid = true;
                    // Half the array length, that is nine pairs.
                    n2 = positionCoords.length >> 1;
                    for (n = 0; n < n2; ++n) {
                        // Once valid is false, no further pair is checked. A pair matches when its
                        // first value equals GameBoard posX and its second equals posY.
                        if (!valid || positionCoords[n << 1] != GameBoard.getInstance().posX || positionCoords[(n << 1) + 1] != GameBoard.getInstance().posY) continue;
                        // A match puts the entity back at its saved x and z and turns it toward
                        // the new cell. The iso fields keep the new column and row.
                        TargetSelector.current.setPosition(prevX, prevZ);
                        TargetSelector.current.turnToward(SceneMath.isoToGridX(col, row), SceneMath.isoToGridY(col, row));
                        valid = false;
                    }
                    // With a match, the handling ends here and no board cells are requested.
                    if (!valid) break;
                    // No sampled pair lies on the current board cell, so the screen switches to
                    // state 3 and a fresh batch starts. The received-parts counter is reset before
                    // any of the nine requests go out.
                    GameCanvas.instance.setScreenState(3);
                    CoreMessageHandler.boardPartsReceived = 0;
                    GameBoard.getInstance().startBatch();
                    n = 0;
                    while (n < 9) {
                        // cursorPos is set just before each request is written. For n = 0 it is
                        // (first - 1, second - 1), and for n = 4 it is the centre pair itself.
                        GameBoard.getInstance().cursorPos[0] = (short)(positionCoords[0] + neighborDy[n]);
                        GameBoard.getInstance().cursorPos[1] = (short)(positionCoords[1] + neighborDx[n]);
                        GameCanvas.connection.writeEntry(CoreMessageHandler.moduleId, (short)512, null);
                        ++n;
                    }
                    // Markers are cleared after all nine requests have been written.
                    TargetSelector.instance.clearMarkers();
                    break;
                }
                case 775: {
                    // One int, the player's atkMax.
                    PlayerUnit.getInstance().atkMax = dis.readInt();
                    break;
                }
                case 774: {
                    // One int, the player's hpMax.
                    PlayerUnit.getInstance().hpMax = dis.readInt();
                    break;
                }
                case 772: {
                    // One int into the player's tileX, and SplashScreen.animating is switched on.
                    PlayerUnit.getInstance().tileX = dis.readInt();
                    SplashScreen.animating = true;
                    break;
                }
                case 773: {
                    // One signed byte becomes the action of the selected entity. It is also
                    // printed to standard output after a fixed label.
                    n = dis.readByte();
                    TargetSelector.current.setAction(n);
                    System.out.println(new StringBuffer().append("\u0423\u0447\u0451\u0431\u0430:").append(n).toString());
                    break;
                }
                case 777: {
                    n = dis.readByte();
                    // Squared and shifted right by 3, so the sign of the byte is lost. For
                    // example, 10 gives 100 >> 3 = 12, and -128 gives 16384 >> 3 = 2048.
                    TargetSelector.current.attackRange = n * n >> 3;
                    break;
                }
                case 779: {
                    // Input is re-enabled before the move list is read.
                    GameCanvas.instance.setInputEnabled(true);
                    byte action = dis.readByte();
                    // A signed count byte, then that many pairs of shorts, each queued with the
                    // same action byte. A count of zero or below queues nothing.
                    n = dis.readByte();
                    int i = 0;
                    while (i < n) {
                        short nodeX = dis.readShort();
                        short nodeY = dis.readShort();
                        PlayerUnit.getInstance().queueMove(nodeX, nodeY, action);
                        ++i;
                    }
                    break;
                }
                case 782: {
                    // Seven bytes fill settings 13 to 19. Outgoing record 775 sends these same
                    // slots plus slot 21.
                    for (n = 13; n < 20; ++n) {
                        GameCanvas.instance.settings[n] = dis.readByte();
                    }
                    break;
                }
                case 786: {
                    // Two signed bytes rounded to the nearest step of 30, e.g. 50 gives (50 + 10)
                    // / 30 = 2. Outgoing record 772 applies the inverse, 2 * 30 - 10 = 50.
                    PlayerUnit.getInstance().mainTimer = (byte)((dis.readByte() + 10) / 30);
                    PlayerUnit.getInstance().subState = (byte)((dis.readByte() + 10) / 30);
                    break;
                }
                case 787: {
                    // One signed byte, stored in the static PlayerUnit.lifeCount.
                    PlayerUnit.lifeCount = dis.readByte();
                    break;
                }
                case 1040: {
                    // Payload: entity id, then two signed bytes that offset its iso cell.
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) break;
                    // (typeId | 0x10000000) == typeId holds only when that bit is already set.
                    // Such entities end the whole call here, and the remaining bytes stay unread.
                    if ((entity.getTypeId() | 268435456) == entity.getTypeId()) {
                        return;
                    }
                    byte gx = dis.readByte();
                    byte gy = dis.readByte();
                    float[] offset = new float[2];
                    // The target is computed from the old iso cell plus the offset, before isoX
                    // and isoY are advanced. The grid pair is then handed to event 23.
                    offset[0] = SceneMath.isoToGridX(entity.isoX + gx, entity.isoY + gy);
                    offset[1] = SceneMath.isoToGridY(entity.isoX + gx, entity.isoY + gy);
                    entity.isoX += gx;
                    entity.isoY += gy;
                    entity.handleEvent(23, null, offset);
                    break;
                }
                case 1043: {
                    // Same move as record 769, but for any entity and without the board-cell
                    // check.
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    n = (int)entity.getTranslation()[0];
                    n2 = (int)entity.getTranslation()[2];
                    int gridX = dis.readInt();
                    int gridY = dis.readInt();
                    entity.moveBy(SceneMath.isoToGridX(gridX, gridY), SceneMath.isoToGridY(gridX, gridY));
                    entity.isoX = gridX;
                    entity.isoY = gridY;
                    // The selected entity is put back at its saved x and z and turned toward the
                    // new cell. Other entities keep the move.
                    if (entity == TargetSelector.current) {
                        entity.setPosition(n, n2);
                        entity.turnToward(SceneMath.isoToGridX(gridX, gridY), SceneMath.isoToGridY(gridX, gridY));
                        break;
                    }
                    break;
                }
                case 1034: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    // Only a MarkerUnit is handled. Any other type, or an unknown id, leaves the
                    // remaining bytes unread.
                    if (entity == null || !(entity instanceof MarkerUnit)) break;
                    // One byte is skipped, then the text is read.
                    dis.readByte();
                    ((MarkerUnit)entity).lines = null;
                    ((MarkerUnit)entity).lines = Widget.wrapText(dis.readUTF(), 80, GameCanvas.instance.font);
                    ((MarkerUnit)entity).showing = true;
                    ((MarkerUnit)entity).timer = 0;
                    ((MarkerUnit)entity).snapToGround();
                    break;
                }
                case 1032: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // A byte of exactly 1 sets the 0x1000000 flag. Any other value clears it,
                    // since -16777217 is the complement of 16777216.
                    valid = dis.readByte() == 1;
                    if (valid) {
                        entity.flags |= 16777216;
                        break;
                    }
                    entity.flags &= -16777217;
                    break;
                }
                case 1035: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // The byte is shifted down by 14, so 15 becomes animClass 1. The UTF string is
                    // parsed into shorts and passed to applyStatus.
                    entity.animClass = (byte)(dis.readByte() - 14);
                    entity.applyStatus(ResourceTable.parseShorts(dis.readUTF()));
                    break;
                }
                case 1038: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // One byte, mapped by SceneMath.toModelKey.
                    entity.setModelKey(SceneMath.toModelKey(dis.readByte()));
                    break;
                }
                case 1028: {
                    // An id unknown to the selector falls back to the player's own unit list. The
                    // same fallback is used by records 1031, 1041, 1027 and 1030.
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) {
                        entity = PlayerUnit.getInstance().findUnit(entityId);
                    }
                    if (entity == null) break;
                    // Same order as record 771: hp, atk, def.
                    entity.hp = dis.readInt();
                    entity.atk = dis.readInt();
                    entity.def = dis.readInt();
                    break;
                }
                case 1031: {
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) {
                        entity = PlayerUnit.getInstance().findUnit(entityId);
                    }
                    if (entity == null) break;
                    // One int, the entity's atkMax.
                    entity.atkMax = dis.readInt();
                    break;
                }
                case 1041: {
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) {
                        entity = PlayerUnit.getInstance().findUnit(entityId);
                    }
                    if (entity == null) break;
                    // One int, the entity's defMax.
                    entity.defMax = dis.readInt();
                    break;
                }
                case 1282: {
                    // Both ids are read before either lookup. Event 7 fires only when both
                    // entities exist.
                    GameUnit source = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    GameUnit target = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (source != null && target != null) {
                        source.handleEvent(7, source, target);
                    }
                    if (source == null) break;
                    // A source with flag bit 16 set that is in state 3 or 4 ends the call without
                    // restarting.
                    if ((source.flags | 16) == source.flags && (source.getState() == 4 || source.getState() == 3)) {
                        return;
                    }
                    // With order -1, the source gets action 99 and event 18 is handled directly.
                    // Otherwise event 18 goes out through sendMessage. Both paths set restart and
                    // canAct first.
                    if (source.getOrder() == -1) {
                        source.setAction(99);
                        source.restart = true;
                        source.canAct = true;
                        source.handleEvent(18, source, target);
                        break;
                    }
                    source.restart = true;
                    source.canAct = true;
                    source.sendMessage(source, 18, target);
                    break;
                }
                case 1027: {
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) {
                        entity = PlayerUnit.getInstance().findUnit(entityId);
                    }
                    if (entity == null) break;
                    // A short spawn id, then the spawn animation 3 plays on the entity.
                    entity.spawnId = dis.readShort();
                    AnimationManager.getInstance().spawnFrom(entity, 3, true);
                    break;
                }
                case 1281: {
                    // The id is read only to advance the stream. The effect always lands on the
                    // selected entity.
                    dis.readLong();
                    if (TargetSelector.current == null) break;
                    byte effectType = dis.readByte();
                    // Effect type 3 is lowered to 2 when it targets the selected entity. Record
                    // 1280 applies the same rule.
                    if (effectType == 3) {
                        --effectType;
                    }
                    int effectId = dis.readInt();
                    ParticleEmitter.getInstance().spawn(effectId, effectType, TargetSelector.current);
                    // The fixed text is shown only while a layer is open and warnedAttack is set.
                    // Clearing the flag keeps it from showing again until something sets it once
                    // more.
                    if (GameCanvas.instance.getCurrentLayer() != null && GameCanvas.warnedAttack) {
                        GameCanvas.showMessage("\u041d\u0430 \u0432\u0430\u0441 \u043d\u0430\u043f\u0430\u043b\u0438!", 3);
                        GameCanvas.warnedAttack = false;
                        break;
                    }
                    break;
                }
                case 1280: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    byte effectType = dis.readByte();
                    // The type is lowered only when the entity has the same nodeId as the selected
                    // one.
                    if (entity.nodeId == TargetSelector.current.nodeId && effectType == 3) {
                        effectType = (byte)(effectType - 1);
                    }
                    int effectId = dis.readInt();
                    ParticleEmitter.getInstance().spawn(effectId, effectType, entity);
                    break;
                }
                case 1039: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // The short is passed straight to spawnFrom as its id.
                    int spawnId = dis.readShort();
                    AnimationManager.getInstance().spawnFrom(entity, spawnId, true);
                    break;
                }
                case 1030: {
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity == null) {
                        entity = PlayerUnit.getInstance().findUnit(entityId);
                    }
                    if (entity == null) break;
                    // One int, the entity's hpMax.
                    entity.hpMax = dis.readInt();
                    break;
                }
                case 1029: {
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    // The player's own id always resolves to the PlayerUnit singleton, even when
                    // the selector does not hold it.
                    if (entityId == PlayerUnit.getInstance().nodeId) {
                        entity = PlayerUnit.getInstance();
                    }
                    // The action byte is read even when no entity was found.
                    n = dis.readByte();
                    if (entity != null) {
                        // Action 0 on the player while a VehicleUnit is current moves selection
                        // back to the player before the action is applied.
                        if (entity.nodeId == PlayerUnit.getInstance().nodeId && TargetSelector.current instanceof VehicleUnit && n == 0) {
                            // Animation 17 plays on the player, and the camera controller moves
                            // back to the player.
                            TargetSelector.instance.selectEntity(PlayerUnit.getInstance());
                            AnimationManager.getInstance().spawnFrom(TargetSelector.current, 17, true);
                            TargetSelector.current.setController(GameCanvas.instance.camera, Theme.dialogMarginY);
                        }
                        entity.setAction(n);
                    }
                    break;
                }
                case 1036: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // One UTF string into name2.
                    entity.name2 = dis.readUTF();
                    break;
                }
                case 1037: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // One UTF string into description.
                    entity.description = dis.readUTF();
                    break;
                }
                case 1044: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // Same animClass rule as record 1035. The parsed array must hold at least nine
                    // shorts, because slots 7 and 8 are read below.
                    entity.animClass = (byte)(dis.readByte() - 14);
                    short[] stats = ResourceTable.parseShorts(dis.readUTF());
                    // If the rank is unchanged, model key and stats are left alone. animClass
                    // above is still updated.
                    if (stats[7] == entity.rank) break;
                    entity.rank = (byte)stats[7];
                    // The model key is derived from two stat slots: stats[8] = 2 and stats[7] = 5
                    // give 2 * 3 + 5 - 10 = 1.
                    entity.setModelKey((byte)(stats[8] * 3 + stats[7] - 10));
                    // Stats are stored only after rank and model key have been updated.
                    entity.setStats(stats);
                    break;
                }
                case 1025: {
                    // One long; the node with that id is removed from the selector.
                    long nodeId = dis.readLong();
                    TargetSelector.instance.removeById(nodeId);
                    break;
                }
                case 1024: {
                    // A sub-type byte picks the object to load. 0 is ImageUnit, 1 is RedMarker, 2
                    // and 5 are MarkerUnit, 3 is VehicleUnit and 4 is StoredUnit. Any other value
                    // reads nothing more.
                    byte eventType = dis.readByte();
                    switch (eventType) {
                        case 0: {
                            ImageUnit unit = new ImageUnit();
                            // load consumes the unit's own fields from the stream.
                            unit.load(dis);
                            // A stored unit is only taken when the player already has an entry
                            // with that id. Its selection flag and group id carry over from that
                            // entry.
                            GameUnit entity = PlayerUnit.getInstance().findUnit(unit.nodeId);
                            if (entity == null) break;
                            if (entity.isMarked) {
                                unit.isMarked = true;
                            }
                            unit.groupId = entity.groupId;
                            PlayerUnit.getInstance().addUnit(unit);
                            break;
                        }
                        case 1: {
                            RedMarker image = new RedMarker();
                            // A malformed record is printed and dropped. addNode is the last
                            // step, so an image that fails to parse is never selected.
                            try {
                                image.nodeId = dis.readLong();
                                // The native node's user object holds the boxed id before
                                // syncUserObject runs.
                                image.getNativeNode().setUserObject(new Long(image.nodeId));
                                image.syncUserObject();
                                int gridX = dis.readInt();
                                int gridY = dis.readInt();
                                image.isoX = gridX;
                                image.isoY = gridY;
                                image.setPosition(SceneMath.isoToGridX(gridX, gridY), SceneMath.isoToGridY(gridX, gridY));
                                if (dis.readByte() == 1) {
                                    // A flag byte of exactly 1 sets the 0x1000000 bit of value.
                                    image.value |= 0x1000000;
                                }
                                image.name = dis.readUTF();
                                image.key = dis.readShort();
                                // The colour text is parsed as hexadecimal, so "ff0000" gives
                                // 16711680. A bad string throws NumberFormatException, which the
                                // catch below prints.
                                image.color = Integer.parseInt(dis.readUTF(), 16);
                                TargetSelector.instance.addNode(image);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case 3: {
                            VehicleUnit player = new VehicleUnit();
                            // Here the object is only built and loaded. This method does not keep
                            // a reference to it, and the same holds for sub-types 4, 2 and 5.
                            player.load(dis);
                            break;
                        }
                        case 4: {
                            new StoredUnit(dis);
                            break;
                        }
                        case 2: 
                        case 5: {
                            MarkerUnit entity = new MarkerUnit();
                            entity.load(dis);
                        }
                    }
                    break;
                }
                case 1026: {
                    // A registered entity receives event 22 with the destination. An unregistered
                    // id is looked up in the player's unit list and moved directly.
                    long entityId = dis.readLong();
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(entityId);
                    if (entity != null) {
                        // flagged entities and hidden players ignore movement updates
                        if ((entity.getTypeId() | 268435456) == entity.getTypeId()) {
                            return;
                        }
                        // The driven flag is set by record 5376. A driven vehicle ends the call
                        // here, with its coordinates unread.
                        if (entity instanceof VehicleUnit && ((VehicleUnit)entity).driven) {
                            return;
                        }
                        n = dis.readInt();
                        n2 = dis.readInt();
                        float[] destination = new float[2];
                        destination[0] = SceneMath.isoToGridX(n, n2);
                        destination[1] = SceneMath.isoToGridY(n, n2);
                        entity.handleEvent(22, null, destination);
                        break;
                    }
                    GameUnit unit = PlayerUnit.getInstance().findUnit(entityId);
                    if (unit == null) break;
                    n = dis.readInt();
                    n2 = dis.readInt();
                    // The fallback unit is moved directly, without event 22 or any type checks.
                    unit.moveBy(SceneMath.isoToGridX(n, n2), SceneMath.isoToGridY(n, n2));
                    break;
                }
                case 785: {
                    // Six bytes fill settings 4 to 9.
                    for (n = 4; n < 10; ++n) {
                        GameCanvas.instance.settings[n] = dis.readByte();
                    }
                    break;
                }
                case 768: {
                    // The player becomes the selected entity and is taken out of the Arena before
                    // its fields are reloaded from the stream.
                    TargetSelector.current = PlayerUnit.getInstance();
                    Arena.getInstance().removeObject(PlayerUnit.getInstance());
                    PlayerUnit.getInstance().load(dis);
                    TargetSelector.current.clearNodes();
                    // The player is added back to the Arena only when addEntity returns false. The
                    // active flag comes from isSelected.
                    if (!TargetSelector.instance.addEntity(TargetSelector.current)) {
                        boolean active = PlayerUnit.getInstance().isSelected();
                        Arena.getInstance().addObject(PlayerUnit.getInstance(), active);
                    }
                    // The camera is bound to the player, event 42 runs with the value 2, and input
                    // is re-enabled.
                    TargetSelector.current.setController(GameCanvas.instance.camera, Theme.dialogMarginY);
                    TargetSelector.current.handleEvent(42, null, new Integer(2));
                    GameCanvas.instance.setInputEnabled(true);
                    break;
                }
                case 783: {
                    // The payload must carry exactly as many UTF strings as skillNames has slots.
                    // The shortcut bar is refreshed afterwards.
                    for (n = 0; n < PlayerUnit.getInstance().skillNames.length; ++n) {
                        PlayerUnit.getInstance().skillNames[n] = dis.readUTF();
                    }
                    GameCanvas.instance.refreshShortcutBar();
                    break;
                }
                case 784: {
                    // The index byte and the name are both read first. An index outside the array
                    // is ignored, but the bar is still refreshed.
                    n = dis.readByte();
                    String skillName = dis.readUTF();
                    if (n >= 0 && n < PlayerUnit.getInstance().skillNames.length) {
                        PlayerUnit.getInstance().skillNames[n] = skillName;
                    }
                    GameCanvas.instance.refreshShortcutBar();
                    break;
                }
                case 789: {
                    // Exactly three UTF strings go into weapon slots 0 to 2.
                    n = 0;
                    while (n < 3) {
                        PlayerUnit.getInstance().weaponSlots[n] = dis.readUTF();
                        ++n;
                    }
                    break;
                }
                case 790: {
                    n = dis.readByte();
                    if (n < 0 || n >= PlayerUnit.getInstance().weaponSlots.length) break;
                    // The slot gets the four-letter text "null", not a null reference.
                    PlayerUnit.getInstance().weaponSlots[n] = "null";
                    break;
                }
                case 5376: {
                    // The full vehicle is always loaded so its bytes are consumed. If the id is
                    // already known, the existing object replaces it and the loaded copy is
                    // discarded.
                    VehicleUnit newEntity = new VehicleUnit();
                    newEntity.load(dis);
                    SceneNode existing = TargetSelector.instance.getById(newEntity.nodeId);
                    if (existing != null) {
                        newEntity = (VehicleUnit)existing;
                    }
                    TargetSelector.instance.selectEntity(newEntity);
                    // A player in state 3 marks the entity driven, which makes record 1026 ignore
                    // its movement. Otherwise the entity is frozen.
                    if (PlayerUnit.getInstance().getState() == 3) {
                        newEntity.driven = true;
                    } else {
                        newEntity.frozen = true;
                    }
                    // An overlay is cleared, animation 17 plays, the player is moved to the
                    // vehicle's x and z, and the camera follows the vehicle.
                    GameCanvas.instance.addChild((FormElement)null);
                    AnimationManager.getInstance().spawnFrom(newEntity, 17, true);
                    PlayerUnit.getInstance().moveTo((int)newEntity.getTranslation()[0], (int)newEntity.getTranslation()[2]);
                    newEntity.setController(GameCanvas.instance.camera, Theme.dialogMarginY);
                    break;
                }
                case 1805: {
                    // An unknown id leaves the previous target unchanged.
                    GameUnit target = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (target == null) break;
                    TargetSelector.target = target;
                    break;
                }
                case 1283: {
                    // Action 99 is set on the selected entity even when there is no target.
                    TargetSelector.current.setAction(99);
                    if (TargetSelector.target == null) break;
                    TargetSelector.target.handleEvent(12295, TargetSelector.current, null);
                    break;
                }
                case 1792: {
                    // Without a skill table, input is re-enabled and nothing is read.
                    if (PlayerUnit.skillTable == null) {
                        GameCanvas.instance.setInputEnabled(true);
                        return;
                    }
                    n = 0;
                    // The number of entries comes from the local table size, not from the payload.
                    // An unknown name is passed over with its three shorts.
                    while (n < PlayerUnit.getSkillTable().size()) {
                        String name = dis.readUTF();
                        if (PlayerUnit.getSkillTable().containsKey(name)) {
                            ItemInfo entry = (ItemInfo)PlayerUnit.getSkillTable().get(name);
                            entry.minHp = dis.readShort();
                            entry.minAtk = dis.readShort();
                            entry.minDef = dis.readShort();
                        } else {
                            // Three shorts, six bytes, are skipped to keep the stream aligned.
                            dis.skipBytes(6);
                        }
                        ++n;
                    }
                    break;
                }
                case 1793: {
                    // Both ids and the id byte are read before any lookup.
                    long srcId = dis.readLong();
                    long tgtId = dis.readLong();
                    byte soundId = dis.readByte();
                    GameUnit source = (GameUnit)TargetSelector.instance.getById(srcId);
                    GameUnit target = (GameUnit)TargetSelector.instance.getById(tgtId);
                    if (source == null || target == null) break;
                    // The same id on both sides plays the effect on the source alone. Otherwise
                    // event 7 fires and the effect plays on the target.
                    if (srcId == tgtId) {
                        AnimationManager.getInstance().spawnFrom(source, soundId, true);
                        break;
                    }
                    source.handleEvent(7, source, target);
                    AnimationManager.getInstance().spawnFrom(target, soundId, true);
                    break;
                }
                case 1794: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // Java evaluates arguments left to right, so the UTF name is read before the
                    // short count.
                    entity.addItem(dis.readUTF(), dis.readShort());
                    break;
                }
                case 1795: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // One UTF string, the name of the item to remove.
                    entity.removeItem(dis.readUTF());
                    break;
                }
                case 1803: {
                    // No payload; this only clears awaitingReply.
                    PlayerUnit.getInstance().awaitingReply = false;
                    break;
                }
                case 2561: {
                    // An unknown id builds an ImageUnit from the full stat block that follows. It
                    // is parked at (-1000, -1000) and registered with the selector. For a known id
                    // those fields stay unread.
                    long unitId = dis.readLong();
                    GameUnit unit = (GameUnit)TargetSelector.instance.getById(unitId);
                    if (unit == null) {
                        unit = new ImageUnit();
                        unit.nodeId = unitId;
                        unit.name = dis.readUTF();
                        unit.hp = dis.readInt();
                        unit.atk = dis.readInt();
                        unit.def = dis.readInt();
                        unit.hpMax = dis.readInt();
                        unit.atkMax = dis.readInt();
                        unit.defMax = dis.readInt();
                        unit.spawnId = dis.readShort();
                        unit.statsData = ResourceTable.parseShorts(dis.readUTF());
                        unit.level = dis.readByte();
                        unit.setPosition(-1000, -1000);
                        TargetSelector.instance.addEntity(unit);
                    }
                    // The unit joins the player's list whether it was found or newly created.
                    PlayerUnit.getInstance().addUnit(unit);
                    break;
                }
                case 2562: {
                    long unitId = dis.readLong();
                    // The unit leaves the player's list and the selector.
                    PlayerUnit.getInstance().removeUnit(unitId);
                    TargetSelector.instance.removeById(unitId);
                    break;
                }
                case 2563: {
                    // No payload; this empties the player's unit list.
                    PlayerUnit.getInstance().clearUnits();
                    break;
                }
                case 2564: {
                    // One long, passed to setTarget.
                    PlayerUnit.getInstance().setTarget(dis.readLong());
                    break;
                }
                case 2565: {
                    long unitId = dis.readLong();
                    GameUnit unit = PlayerUnit.getInstance().findUnit(unitId);
                    if (unit == null) break;
                    // Only units already in the player's list get the new group id.
                    unit.groupId = dis.readInt();
                    break;
                }
                case 2566: {
                    // One signed byte, stored in GameUnit.unitCount.
                    GameUnit.unitCount = dis.readByte();
                    break;
                }
                case 3840: {
                    // One long, stored in the player's lastTime.
                    PlayerUnit.getInstance().lastTime = dis.readLong();
                    break;
                }
                case 8194: {
                    // Same removal as record 1025.
                    TargetSelector.instance.removeById(dis.readLong());
                    break;
                }
                case 8196: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // One UTF string into the entity's name.
                    entity.name = dis.readUTF();
                    break;
                }
                case 3073: {
                    // The count is a signed byte, so at most 127 entries. Zero or a negative count
                    // leaves extraCells unchanged. Each entry uses 5 bytes: two shorts and a byte.
                    byte count = dis.readByte();
                    if (count <= 0) break;
                    short[][] cells = new short[count][3];
                    n = 0;
                    while (n < count) {
                        cells[n][0] = dis.readShort();
                        cells[n][1] = dis.readShort();
                        cells[n][2] = dis.readByte();
                        ++n;
                    }
                    // The whole cell array is replaced, then the pixels are rebuilt from it.
                    GameCanvas.instance.terrainRenderer.extraCells = cells;
                    GameCanvas.instance.terrainRenderer.refreshPixels();
                    break;
                }
                case 3072: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    ((MarkerUnit)entity).type = dis.readByte();
                    break;
                }
                case 5888: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // true sends event 27 and false sends event 28.
                    valid = dis.readBoolean();
                    if (valid) {
                        entity.handleEvent(27, null, null);
                    } else {
                        entity.handleEvent(28, null, null);
                    }
                    // Only for the selected entity outside state 11 is input re-enabled and the
                    // overlay cleared.
                    if (entity != TargetSelector.current || TargetSelector.current.getState() == 11) break;
                    GameCanvas.instance.setInputEnabled(true);
                    GameCanvas.instance.addChild((FormElement)null);
                    break;
                }
                case 5377: {
                    GameUnit entity = (GameUnit)TargetSelector.instance.getById(dis.readLong());
                    if (entity == null) break;
                    // The byte is read and discarded.
                    dis.readByte();
                    break;
                }
                case 8961: {
                    // One boolean into isLocked of the selected entity.
                    TargetSelector.current.isLocked = dis.readBoolean();
                    break;
                }
                case 8962: {
                    long targetId = dis.readLong();
                    // isHidden becomes true only when the id equals the selected entity's own
                    // nodeId, and false for any other id.
                    TargetSelector.current.isHidden = targetId == TargetSelector.current.nodeId;
                    break;
                }
                case 8963: {
                    // One signed byte, stored in GameUnit.globalTick.
                    GameUnit.globalTick = dis.readByte();
                    break;
                }
            }
            // Reached only when a case ends with break.
            dis.close();
            bais.close();
        } catch (Throwable thrown) {
            // sneakyThrow throws before it can return, so this throw only marks the catch block as
            // ending abruptly.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the payload for an outgoing id. An unknown id, or a target-based case with no target,
     * yields an empty array, while some cases return null instead.
     */
    public final byte[] readRecord(short id) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        switch (id) {
            case 772: {
                // The inverse of incoming record 786, clamped at 0. Timer 2 sends 50, and timer 0
                // gives -10, which is sent as 0.
                dos.writeByte(PlayerUnit.getInstance().mainTimer * 30 - 10 < 0 ? 0 : PlayerUnit.getInstance().mainTimer * 30 - 10);
                dos.writeByte(PlayerUnit.getInstance().subState * 30 - 10 < 0 ? 0 : PlayerUnit.getInstance().subState * 30 - 10);
                break;
            }
            case 775: {
                // Settings 13 to 19, then slot 21, for 8 bytes in all. Slot 20 is not sent.
                int m = 13;
                while (m < 20) {
                    dos.writeByte(GameCanvas.instance.settings[m]);
                    ++m;
                }
                dos.writeByte(GameCanvas.instance.settings[21]);
                break;
            }
            case 776: {
                // Only the player reports its cell here. Any other selected entity gives null.
                if (TargetSelector.current != PlayerUnit.getInstance()) {
                    return null;
                }
                int targetX = SceneMath.gridToIso((int)TargetSelector.current.getTranslation()[0], (int)TargetSelector.current.getTranslation()[2]);
                int offsetX = (int)TargetSelector.current.getTranslation()[0];
                int targetY = (int)TargetSelector.current.getTranslation()[2] - offsetX;
                // Each step is clamped to a signed byte. With a target of 300 and isoX 10, three
                // calls send 127, 127 and then 36.
                int dx = Math.max(-128, Math.min(127, targetX - TargetSelector.current.isoX));
                int dy = Math.max(-128, Math.min(127, targetY - TargetSelector.current.isoY));
                // Returns null when the cell has not changed. After a report, the stored grid is
                // advanced by what was sent, so a move beyond a byte goes out over the next calls.
                if (dx == 0 && dy == 0) {
                    return null;
                }
                dos.writeByte(dx);
                dos.writeByte(dy);
                TargetSelector.current.isoX += dx;
                TargetSelector.current.isoY += dy;
                break;
            }
            case 781: {
                // All skill names in array order, the same layout incoming record 783 reads.
                int length = PlayerUnit.getInstance().skillNames.length;
                int i = 0;
                while (i < length) {
                    dos.writeUTF(PlayerUnit.getInstance().skillNames[i]);
                    ++i;
                }
                break;
            }
            case 1280: {
                // Null when there is no target. Otherwise the target id is written.
                if (TargetSelector.target == null) {
                    return null;
                }
                dos.writeLong(TargetSelector.target.nodeId);
                break;
            }
            case 1793: {
                // The skill name is followed by the target id, or by the player's own id when
                // there is no target.
                dos.writeUTF(PlayerUnit.getInstance().getSkillName());
                if (TargetSelector.target != null) {
                    dos.writeLong(TargetSelector.target.nodeId);
                    break;
                }
                dos.writeLong(PlayerUnit.getInstance().nodeId);
                break;
            }
            case 1796: {
                // One UTF string, the current skill name.
                dos.writeUTF(PlayerUnit.getInstance().getSkillName());
                break;
            }
            case 2053: {
                // With no target, the payload is empty rather than null.
                if (TargetSelector.target == null) break;
                dos.writeLong(TargetSelector.target.nodeId);
                break;
            }
            case 3073: {
                if (TargetSelector.target == null) break;
                // Input is disabled only when a target exists and its id is written.
                GameCanvas.instance.setInputEnabled(false);
                dos.writeLong(TargetSelector.target.nodeId);
                break;
            }
            case 5378: {
                // Same layout as 2053: the target id, or an empty payload.
                if (TargetSelector.target == null) break;
                dos.writeLong(TargetSelector.target.nodeId);
                break;
            }
            case 5393: {
                // Same derivation as 776, but without the player check or clamping. The iso fields
                // jump straight to the computed cell, and writeByte keeps only the low eight bits
                // of each difference.
                int tileX = SceneMath.gridToIso((int)TargetSelector.current.getTranslation()[0], (int)TargetSelector.current.getTranslation()[2]);
                int offsetX = (int)TargetSelector.current.getTranslation()[0];
                int offsetY = (int)TargetSelector.current.getTranslation()[2] - offsetX;
                int dx = tileX - TargetSelector.current.isoX;
                int dy = offsetY - TargetSelector.current.isoY;
                if (dx == 0 && dy == 0) {
                    return null;
                }
                dos.writeByte(dx);
                dos.writeByte(dy);
                TargetSelector.current.isoX = tileX;
                TargetSelector.current.isoY = offsetY;
            }
        }
        // The bytes are copied out before the streams close. Closing byte-array streams has no
        // effect.
        byte[] result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

    /**
     * Returns moduleId, which is 2 unless the field has been reassigned.
     */
    public final byte getVersion() {
        return moduleId;
    }

    // rethrows checked exceptions from writeRecord without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked. The call site infers T as RuntimeException, so a checked
        // exception passes up without a throws clause.
        throw (T) thrown;
    }
}
