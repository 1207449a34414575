/*
 * Drives a player-controlled vehicle unit. load reads its record and registers it with
 * TargetSelector, update runs each frame, and handleEvent turns input events into movement, turns,
 * view switches and skill casts before passing most of them to GameUnit. Only a driven unit runs
 * the per-frame logic: it sends a periodic message, arms and fires queued attacks on
 * TargetSelector.target, repeats forward moves while autoMove is on, and stops on route cell
 * corners. State is shared with the PlayerUnit singleton (move queue, current skill, cast timing)
 * and with TargetSelector's statics, and messages go out through GameCanvas.connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.CoreMessageHandler;
import main.GameCanvas;
import main.PlayerMessageHandler;
import main.SplashScreen;

/**
 * Player-controlled unit. viewMode cycles 0→1→2. facing holds the current facing (0..3) that
 * syncTransform turns away from.
 */
public final class VehicleUnit extends GameUnit{   //角色 

    /**
     * Holds the time n of the last periodic 5393 message sent by update; another goes out once n
     * is at least 1000 past it.
     */
    private int lastUpdateTime;
    /**
     * Holds the clock of the last forward press that did not count as a double tap; a second press
     * 161 to 399 later turns autoMove on.
     */
    private int lastTapTime;
    /**
     * When true, each driven update calls moveForward. Most input events turn it off, as does
     * reaching a route cell whose fifth value is 0.
     */
    private boolean autoMove;    //连续移动
    /**
     * Set at the start of every update and cleared by a move key (event 11), so at most one key
     * step is taken per update.
     */
    private boolean inputReady;
    /**
     * Set from the view byte in load. It maps action 103 to 101 in setAction and makes events 8,
     * 38 and 22 reach the parent as event 23.
     */
    private boolean fixedView;
    /**
     * When true, events 29, 11 and 26, fixed-view 8 and 38, and every event that leaves the switch
     * with a plain break are dropped instead of reaching the parent.
     */
    public boolean frozen;//是否定身
    /**
     * Takes 0, 1 or 2. In mode 0 syncTransform skips rotation, and in mode 2 event 10 does not
     * turn.
     */
    private int viewMode;
    /**
     * Set by event 18. update fires an attack while it is set, and any syncTransform call or a
     * channelled cast clears it.
     */
    private boolean pendingAction; //攻击预行
    /**
     * Cleared when update sends an attack, so each attack waits for a fresh strike period.
     */
    private boolean armed;    //武装

    /**
     * Only a driven unit runs the periodic message, attack and movement steps of update; load
     * copies it from the selected unit with the same id.
     */
    public boolean driven;//是否激活



    public VehicleUnit() {
        
        super(true, 48);
        // Starts in mode 2 without calling setViewMode, so no rotation is applied here.
        viewMode = 2;
    }

    /**
     * Reads one record in this order: id, view byte, one ignored byte, scale, iso position, flag
     * byte, faction, spawn id, name, hp, hpMax and speed.
     */
    public final void load(DataInputStream dataInputStream) {
        try {
            nodeId = dataInputStream.readLong();
            fixedView = dataInputStream.readByte() == 1;
            // A view byte of 1 selects fixed view: model key -80 and skipCheck set. Any other
            // value gives model key -87.
            if (fixedView) {
                skipCheck = true;
                setModelKey((short) -80);
            } else {
                setModelKey((short) -87);
            }
            // An id that is already registered stops the read here, and this object is not added.
            if (TargetSelector.instance.getById(nodeId) != null) {
                return;
            }
            // When the current selection has the same id, its driven flag is carried over and the
            // selection moves to this new object.
            if (TargetSelector.current != null && TargetSelector.current.nodeId == nodeId) {
                driven = ((VehicleUnit) TargetSelector.current).driven;
                TargetSelector.instance.selectEntity(this);
            }
            // This byte is read and discarded.
            dataInputStream.readByte();
            // The scale is stored as an offset from 100, e.g. 120 gives scaleBonus 20 and 85 gives
            // -15.
            scaleBonus = (short) (dataInputStream.readShort() - 100);
            int x = dataInputStream.readInt();
            int y = dataInputStream.readInt();
            isoX = x;
            isoY = y;
            // isoX and isoY keep the raw coordinates, while the position is set from the grid
            // values SceneMath derives from them.
            setPosition(SceneMath.isoToGridX(x, y), SceneMath.isoToGridY(x, y));
            // A flag byte of 1 sets bit 24 (16777216) of flags.
            if (dataInputStream.readByte() == 1) {
                flags |= 16777216;
            }
            faction = dataInputStream.readByte();
            spawnId = dataInputStream.readShort();
            name = dataInputStream.readUTF();
            hp = dataInputStream.readInt();
            hpMax = dataInputStream.readInt();
            speed = SceneMath.tileSizeToPixels(dataInputStream.readByte());
            // Registration is the last step, so a read failure leaves the unit unregistered.
            TargetSelector.instance.addEntity(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * n is the current time, also stored in clock. delta is the frame step added to strikeTimer
     * and used to scale auto-movement.
     */
    public final void update(int n, float delta) {
        inputReady = true;
        if (driven) {
            
            // E.g. with the last message at 4000, n 4999 sends nothing, while n 5000 sends and
            // stores 5000.
            if (n - this.lastUpdateTime >= 1000) {
                GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 5393, null);
                this.lastUpdateTime = n;
            }
            switch (currentState) {
                // setAction turns 103 into 101 in fixed view, so a fixed-view unit does not enter
                // this case through setAction.
                case 103:
                    // In state 103, arms once strikeTimer (summed deltas) reaches strikePeriod,
                    // then restarts the sum.
                    if (strikeTimer >= strikePeriod && !armed) {
                        armed = true;
                        strikeTimer = 0;
                    }
                    break;
            }
            
            // pendingEvent picks event 36 over 12289. pendingAction is left set, so another attack
            // fires each time the unit arms again until syncTransform clears it.
            if (pendingAction && TargetSelector.target != null && armed) {
                setAction(99);
                if (!pendingEvent) {
                    TargetSelector.target.handleEvent(12289, this, null);
                } else {
                    TargetSelector.target.handleEvent(36, this, null);
                }
                armed = false;
            } else if (pendingAction && TargetSelector.target == null) {
                // A pending attack with no target only changes the action to 101.
                setAction(101);
            }

            super.update(n, delta);
            // Added after the arm check, so arming compares against the deltas summed through the
            // previous update.
            strikeTimer += delta;
            // clock feeds the double-tap timing and the skill readiness checks in handleEvent.
            clock = n;



            if (autoMove) {
                this.moveForward(delta);
            }
            // tileX is matched against route values [0] and [2], and tileY against [1] and [3].
            short tileY = this.tile[1];
            short tileX = this.tile[0];
            //站在路线格的边上时停下
            if (order != 0 && this.order != 1 && this.order != 2) {
                // Orders 0, 1 and 2 skip this check. A tile matches a route cell when x equals [0]
                // or [0]+[2] and y equals [1] or [1]+[3], which is one of its four corners. E.g.
                // {4, 6, 2, 3, f} matches (4,6), (6,6), (4,9) and (6,9).
                boolean onRoute = false;
                if (TerrainRenderer.routeCells != null) {
                    byte i = 0;
                    byte count = (byte) TerrainRenderer.routeCells.length;
                    while (i < count) {
                        if ((tileY == TerrainRenderer.routeCells[i][1] || tileY == TerrainRenderer.routeCells[i][1] + TerrainRenderer.routeCells[i][3]) && (tileX == TerrainRenderer.routeCells[i][0] || tileX == TerrainRenderer.routeCells[i][0] + TerrainRenderer.routeCells[i][2])) {
                            onRoute = true;
                            // A fifth value of 0 also ends auto-movement and sets the canvas
                            // substate to 1; any corner match still stops the unit below.
                            if (TerrainRenderer.routeCells[i][4] == 0) {
                                this.autoMove = false;
                                GameCanvas.setSubState((byte) 1);
                            }
                            break;
                        }
                        ++i;
                    }
                }
                // Stopping sends 5393 and 513 and sets order -1. That order is outside 0..2, so
                // the corner check keeps running on later updates.
                if (onRoute) {
                    setAction(101);
                    GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 5393, null);
                    GameCanvas.connection.writeEntry(CoreMessageHandler.moduleId, (short)513, null);
                    setOrder(-1);
                }
            }

        } else {
            // A unit that is not driven only runs the parent update, and clock and strikeTimer
            // stay unchanged.
            super.update(n, delta);
        }
    }


    /**
     * Faces 0 first, then steps against the controller direction by speed × f, e.g. speed 4 and f
     * 0.5 give moveBy(-2·dirX, -2·dirY). Because it calls syncTransform, each auto-move frame also
     * clears pendingAction and any queued moves.
     */
    private void moveForward(float f) {
        syncTransform(0);
        facing = 0;
        float step = this.speed * f;
        this.moveBy(-step * this.controller.getDirX(), -step * this.controller.getDirY());
    }

    /**
     * Turns from the stored facing to facing n. Callers set facing = n afterwards, or the next
     * turn uses a stale facing. Every call also drops a queued attack.
     */
    public final void syncTransform(int n) {
        super.syncTransform(n);

        // Any n except -1 drops a non-empty PlayerUnit move queue and reports it with message 777;
        // an empty queue sends nothing.
        if (n != -1 && !PlayerUnit.getInstance().moveQueue.isEmpty()) {
            PlayerUnit.getInstance().moveQueue.clear();



            GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 777, null);
        }
        // These two resets run for every n, including -1.
        PlayerUnit.getInstance().moving = false;
        pendingAction = false;

        // In mode 0 the model is never rotated, though callers still update facing. In the other
        // modes, a facing outside 0..3 or an n of -1 matches no branch below and leaves the model
        // as is.
        if (this.viewMode == 0) {
            return;
        }




        // Relative turn table, e.g. facing 1 → n 0 is 180 and facing 0 → n 2 is +90. The same
        // facing does not turn.
        if (this.facing == 0) {
            if (n == 2) {
                this.rotateY(90.0f);
                return;
            }
            if (n == 3) {
                this.rotateY(-90.0f);
                return;
            }
            if (n == 1) {
                this.rotateY(180.0f);
                return;
            }
        }
        if (this.facing == 1) {
            if (n == 2) {
                this.rotateY(-90.0f);
                return;
            }
            if (n == 3) {
                this.rotateY(90.0f);
                return;
            }
            if (n == 0) {
                this.rotateY(180.0f);
                return;
            }
        }
        if (this.facing == 2) {
            if (n == 0) {
                this.rotateY(-90.0f);
                return;
            }
            if (n == 3) {
                this.rotateY(180.0f);
                return;
            }
            if (n == 1) {
                this.rotateY(90.0f);
                return;
            }
        }
        if (this.facing == 3) {
            if (n == 2) {
                this.rotateY(180.0f);
                return;
            }
            if (n == 0) {
                this.rotateY(90.0f);
                return;
            }
            if (n == 1) {
                this.rotateY(-90.0f);
            }
        }
    }

    /**
     * Returns the model to facing 0 under whatever viewMode holds on entry, which is already the
     * new mode under event 9 because that event advances it first. It then resets the controller
     * view.
     */
    private void setViewMode(int n) {
        syncTransform(0);
        facing = 0;
        if (controller != null) {
            controller.resetView();
        }
        // Mode 2 turns the controller -90, zeroes angle, rotates the native node -90 about Y and
        // sets translation[3] to -90. Any other mode uses turn(0).
        if (n == 2) {
            if (controller != null) {
                turn(-90.0f);
                angle = 0.0f;
            }
            this.getNativeNode().postRotate(-90.0f, 0.0f, 1.0f, 0.0f);
            this.getTranslation()[3] = -90.0f;
            this.rotateY(0.0f);
        } else {
            this.turn(0.0f);
        }
        viewMode = n;
    }



    /**
     * The object's type depends on n: Integer for 42, 10 and 11, short[] for 8 and 38, ItemInfo
     * for 32. In states 5 and 11 every event is dropped and autoMove stops.
     */
    public final void handleEvent(int n, EventHandler eventHandler, Object object) {
        boolean control = true;
        if (currentState == 5 || currentState == 11) {
            control = false;
            this.autoMove = false;
        }
        if (!control) {
            return;
        }
        //跳出 dispatch 的事件不检查定身，直接交给父类
        dispatch:
        {
            // Cases that end with a plain break fall to the frozen check below, which drops the
            // event for a frozen unit and otherwise clears autoMove.
            switch (n) {
                case 29:
                    if (frozen) {
                        return;
                    }
                    // Unless frozen, event 29 disables input, sends 5888 and refreshes the
                    // shortcut bar before the parent sees it.
                    GameCanvas.instance.setInputEnabled(false);
                    GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 5888, null);
                    GameCanvas.instance.refreshShortcutBar();
                    break dispatch;
                case 42:
                    int mode = ((Integer) object).intValue();
                    // Modes other than 0, 1 and 2 change nothing but still reach the parent.
                    if (mode == 0) {
                        this.setViewMode(0);
                        GameCanvas.showMessage("\u041a\u0430\u043c\u0435\u0440\u0430", 2);
                        break dispatch;
                    }
                    if (mode == 1) {
                        this.setViewMode(1);
                        GameCanvas.showMessage("\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0435 \u043f\u0435\u0440\u0441\u043f\u0435\u043a\u0442\u0438\u0432\u044b", 2);
                        break dispatch;
                    }
                    if (mode == 2) {
                        this.setViewMode(2);
                        GameCanvas.showMessage("\u0424\u0438\u043a\u0441.\u0423\u0433\u043e\u043b", 2);
                        break dispatch;
                    }
                    break dispatch;
                case 8:
                case 38:
                    if (fixedView) {
                        if (this.frozen) {
                            return;
                        }
                        // The offset becomes a velocity ten times larger and turned a quarter: {3,
                        // -2} gives {20, 30}. It reaches the parent as event 23, and the original
                        // event is not passed on.
                        short[] offset = (short[]) object;
                        float[] velocity = new float[2];
                        velocity[0] = -offset[1] * 10;
                        velocity[1] = offset[0] * 10;
                        this.autoMove = false;
                        super.handleEvent(23, eventHandler, velocity);
                        return;
                    }
                    // Outside fixed view, events 8 and 38 fall to the frozen check.
                    break;
                case 10:
                    if (this.viewMode == 2) {
                        break dispatch;
                    }
                    // Direction 0 turns +90 × speedScale, 1 turns -90 × speedScale, and other
                    // values do not turn.
                    int direction = ((Integer) object).intValue();
                    if (direction == 0) {
                        this.turn(90.0f * this.speedScale);
                    } else if (direction == 1) {
                        this.turn(-90.0f * this.speedScale);
                    }
                    break dispatch;
                case 11:
                    if (this.frozen) {
                        return;
                    }


                    if (!this.inputReady) {
                        return;
                    }
                    // The flag is consumed even for keys other than 0 to 3, which then move
                    // nothing.
                    this.inputReady = false;
                    int key = ((Integer) object).intValue();
                    float scale;
                    float scale2;
                    if (key == 0) {
                        this.moveForward(1 * this.speedScale);

                        // Taps more than 160 and less than 400 apart start auto-movement. E.g.
                        // with lastTapTime 1000, clock 1200 turns autoMove on and keeps
                        // lastTapTime, while clock 1500 sets lastTapTime to 1500 and autoMove off.
                        // Because a double tap keeps lastTapTime, a third tap inside the window
                        // also counts.
                        if (this.clock - this.lastTapTime > 160 && this.clock - this.lastTapTime < 400) {
                            this.autoMove = true;
                        } else {
                            this.lastTapTime = this.clock;
                            this.autoMove = false;
                        }
                    } else if (key == 1) {
                        // Key 1 faces 1 and steps along the controller direction, the opposite
                        // sign of moveForward, without turning.
                        scale = 1 * this.speedScale;
                        this.syncTransform(1);
                        this.facing = 1;
                        scale2 = this.speed * scale;
                        this.moveBy(scale2 * this.controller.getDirX(), scale2 * this.controller.getDirY());
                        this.autoMove = false;
                    } else if (key == 2) {
                        scale = 1 * this.speedScale;
                        this.syncTransform(2);
                        this.facing = 2;
                        // Key 2 faces 2. Mode 0 only turns +90, mode 2 only sidesteps along
                        // (-dirY, dirX), and mode 1 does both.
                        if (this.viewMode == 1) {
                            this.turn(90.0f * scale);
                            scale2 = this.speed * scale;
                            this.moveBy(-scale2 * this.controller.getDirY(), scale2 * this.controller.getDirX());
                        } else if (this.viewMode == 0) {
                            this.turn(90.0f * scale);
                        } else if (this.viewMode == 2) {
                            scale2 = this.speed * scale;
                            this.moveBy(-scale2 * this.controller.getDirY(), scale2 * this.controller.getDirX());
                        }

                        this.autoMove = false;
                    } else if (key == 3) {
                        scale = 1 * this.speedScale;
                        this.syncTransform(3);
                        this.facing = 3;
                        // Key 3 mirrors key 2, with a -90 turn and a sidestep along (dirY, -dirX).
                        if (this.viewMode == 1) {
                            this.turn(-(90.0f * scale));
                            float f = this.speed * scale;
                            this.moveBy(f * this.controller.getDirY(), -(f * this.controller.getDirX()));
                        } else if (this.viewMode == 0) {
                            this.turn(-(90.0f * scale));
                        } else if (this.viewMode == 2) {
                            float f = this.speed * scale;
                            this.moveBy(f * this.controller.getDirY(), -(f * this.controller.getDirX()));
                        }

                        this.autoMove = false;
                    }

                    break dispatch;
                // Both paths break to the frozen check, so a frozen unit drops the event and an
                // unfrozen one reaches the parent with autoMove cleared.
                case 18:
                    //攻击
                    if (this.frozen) break;
                    this.pendingAction = true;
                    this.autoMove = false;
                    break;
                case 9:
                    //切换视角
                    this.viewMode = (this.viewMode + 1) % 3;
                    if (this.viewMode == 0) {
                        this.setViewMode(0);
                        GameCanvas.showMessage("\u041a\u0430\u043c\u0435\u0440\u0430", 2);
                        break dispatch;
                    }
                    if (this.viewMode == 1) {
                        this.setViewMode(1);
                        GameCanvas.showMessage("\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0435 \u043f\u0435\u0440\u0441\u043f\u0435\u043a\u0442\u0438\u0432\u044b", 2);
                        break dispatch;
                    }
                    if (this.viewMode != 2) break dispatch;
                    this.setViewMode(2);
                    GameCanvas.showMessage("\u0424\u0438\u043a\u0441.\u0423\u0433\u043e\u043b", 2);
                    break dispatch;
                case 32:
                    //主控制器释放物品：技能
                    PlayerUnit.getInstance().currentSkill = (ItemInfo) object;
                    // Items whose label is not exactly this literal are dropped without reaching
                    // the parent.
                    if (!PlayerUnit.getInstance().currentSkill.label.equals("zhanche")){
                            return;
                    }

                    boolean canCast = false;
                    // Usable when readyTime ≤ clock, slot is -1 or animClass +
                    // 14, and atk, def and hp meet the skill minimums.
                    if (PlayerUnit.getInstance().currentSkill.readyTime <= this.clock && (PlayerUnit.getInstance().currentSkill.slot == -1 || this.animClass + 14 == PlayerUnit.getInstance().currentSkill.slot) && this.atk >= PlayerUnit.getInstance().currentSkill.minAtk && this.def >= PlayerUnit.getInstance().currentSkill.minDef && this.hp >= PlayerUnit.getInstance().currentSkill.minHp) {
                        byte kind = PlayerUnit.getInstance().currentSkill.kind;
                        byte tier = PlayerUnit.getInstance().currentSkill.tier;
                        boolean targetOk;
                        // Kinds 0 and 2 need no target. For other kinds the tier decides: tier 0
                        // needs a target whose type id has bit 24 set, and tier 1 accepts no
                        // target or one without that bit, clearing a target that has it. Tier 2
                        // accepts anything, and other tiers fail.
                        if (kind != 0 && kind != 2) {
                            switch (tier) {
                                case 0:
                                    // (id | 16777216) == id holds exactly when bit 24 is already
                                    // set.
                                    targetOk = TargetSelector.target != null && (TargetSelector.target.getTypeId() | 16777216) == TargetSelector.target.getTypeId();
                                    break;
                                case 1:
                                    if (TargetSelector.target != null && (TargetSelector.target.getTypeId() | 16777216) != TargetSelector.target.getTypeId()) {
                                        targetOk = true;
                                    } else if (TargetSelector.target == null) {
                                        targetOk = true;
                                    } else if (TargetSelector.target != null && (TargetSelector.target.getTypeId() | 16777216) == TargetSelector.target.getTypeId()) {
                                        TargetSelector.target = null;
                                        targetOk = true;
                                    } else {
                                        targetOk = false;
                                    }
                                    break;
                                case 2:
                                    targetOk = true;
                                    break;
                                default:
                                    targetOk = false;
                                    break;
                            }
                        } else {
                            targetOk = true;
                        }

                        if (targetOk) {
                            // castTime × 1000, e.g. castTime 3 → 3000. Zero casts at once; nonzero
                            // starts a channel.
                            PlayerUnit.getInstance().castMillis = PlayerUnit.getInstance().currentSkill.castTime * 1000;
                            canCast = true;
                        }
                    }
                    // One message is shown when readyTime is still ahead of clock, and another for
                    // any other failed check.
                    if (!canCast) {
                        if (PlayerUnit.getInstance().currentSkill.readyTime > this.clock) {
                            GameCanvas.showMessage("\u0412\u0440\u0435\u043c\u044f \u043e\u0445\u043b\u0430\u0436\u0434\u0435\u043d\u0438\u044f \u0435\u0449\u0451 \u043d\u0435 \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442\u043e", 3);
                        } else {
                            GameCanvas.showMessage("\u041d\u0430\u0432\u044b\u043a\u0438 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0442", 3);
                        }
                    }

                    if (canCast) {
                        // On the channelled path it records castStart and stops animation 18 if
                        // already in state 6 before spawning it again. It saves lastState and
                        // enters action 6, and readyTime is not advanced here.
                        if (PlayerUnit.getInstance().castMillis != 0) {
                            PlayerUnit.getInstance().castStart = this.clock;
                            if (this.currentState == 6) {
                                AnimationManager.getInstance().stopById(18);
                            }

                            this.pendingAction = false;
                            this.lastState = this.currentState;
                            PlayerUnit.getInstance().setAction(6);
                            GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 1796, null);
                            AnimationManager.getInstance().spawnFrom(this, 18, false);
                            GameCanvas.instance.refreshShortcutBar();
                        } else {
                            // Instant cast: kind 0 plays the effect on this unit, 1 on the target,
                            // 2 at this unit's x and z translation, and 3 at the target's if one
                            // exists; other kinds play nothing. Message 1793 precedes the cooldown
                            // update and 1796 follows it.
                            switch (PlayerUnit.getInstance().currentSkill.kind) {
                                case 0:
                                    AnimationManager.getInstance().spawnFrom(this, PlayerUnit.getInstance().currentSkill.effectId, true);
                                    break;
                                case 1:
                                    AnimationManager.getInstance().spawnFrom(TargetSelector.target, PlayerUnit.getInstance().currentSkill.effectId, true);
                                    break;
                                case 2:
                                    AnimationManager.getInstance().spawn((int) this.getTranslation()[0], (int) this.getTranslation()[2], PlayerUnit.getInstance().currentSkill.effectId, true);
                                    break;
                                case 3:
                                    if (TargetSelector.target != null) {
                                        AnimationManager.getInstance().spawn((int) TargetSelector.target.getTranslation()[0], (int) TargetSelector.target.getTranslation()[2], PlayerUnit.getInstance().currentSkill.effectId, true);
                                    }
                            }

                            GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 1793, null);
                            // Next ready time, e.g. clock 5000 with cooldown 4 → 9000.
                            PlayerUnit.getInstance().currentSkill.readyTime = this.clock + PlayerUnit.getInstance().currentSkill.cooldown * 1000;
                            GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 1796, null);
                            GameCanvas.instance.refreshShortcutBar();
                        }
                    }
                    break dispatch;
                case 33:
                    // Runs only while slideOut is false and then sets it true, so later 33 events
                    // do nothing until slideOut is false again.
                    if (!SplashScreen.slideOut) {
                        // Toggles bit 3 (8) of flags. If set, it shows layer 3 and clears the bit
                        // with & -9; if clear, it sets the bit and shows layer 2.
                        if ((this.flags | 8) == this.flags) {
                            GameCanvas.instance.mapTable.showLayer(3);
                            this.flags &= -9;
                        } else {
                            this.flags |= 8;
                            GameCanvas.instance.mapTable.showLayer(2);
                        }
                        SplashScreen.slideOut = true;
                    }
                    break dispatch;
                case 22:
                    this.autoMove = false;
                    // In fixed view, event 22 reaches the parent as 23 with the same object.
                    if (fixedView) {
                        super.handleEvent(23, eventHandler, object);
                        return;
                    }
                    break dispatch;
                // Event 23 goes through the frozen check before reaching the parent.
                case 23:
                    break;
                case 26:
                    if (this.frozen) {
                        return;
                    }
                    // Unless frozen, this stops PlayerUnit movement; with an empty move queue it
                    // also shows layer 2 and the status icon.
                    PlayerUnit.getInstance().moving = false;
                    if (PlayerUnit.getInstance().moveQueue.isEmpty()) {
                        GameCanvas.instance.mapTable.showLayer(2);
                        GameCanvas.instance.statusIconVisible = true;
                    }
                    break dispatch;
                default:
                    break dispatch;
            }

            // Reached only through a plain break, from 8 or 38 outside fixed view, 18 and 23.
            if (this.frozen) {
                return;
            }
            this.autoMove = false;
        }
        super.handleEvent(n, eventHandler, object);
    }

    /**
     * In fixed view 103 becomes 101. Entering 103 from any state but 99 sends 5378 and logs a
     * line, e.g. 101 → 103 sends it but 99 → 103 does not.
     */
    public final void setAction(int n) {

        if (fixedView && n == 103) {
            n = 101;
        }
        // enterState runs only on a change, while nextState is always updated.
        if (n != currentState) {
            if (currentState != 99 && n == 103) {
                GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 5378, null);
                System.out.println("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c,\u043d\u0430\u0447\u0430\u043b\u0438 \u043d\u0430\u043f\u0430\u0434\u0430\u0442\u044c");
            }
            this.enterState(n);
        }
        this.nextState = n;
    }
}
