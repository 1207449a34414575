/*
 * Drives the single player unit: it loads the unit's state and its skill list from server streams,
 * turns input commands into moves, turns and skill casts, and runs the per-frame logic. Commands
 * reach handleEvent, which filters them by state and stay mode. Skill use goes through
 * isTargetInRange, which sets castMillis; then applyAction either fires at once or the unit waits
 * in state 6 until update sees castStart plus castMillis pass. update also takes queued cells from
 * moveQueue one at a time, keeps pathPending walking with steer, and checks the TerrainRenderer
 * route rectangles. The clock field is written near the end of each update and is the time base
 * for cooldowns, cast starts and PendingCall counts, so handleEvent sees the previous frame's
 * time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import main.CoreMessageHandler;
import main.ExtraMessageHandler;
import main.GameCanvas;
import main.PlayerMessageHandler;
import main.SplashScreen;

/**
 * Only one instance exists: the private constructor makes it, and getInstance returns it.
 * loadSkills registers that same instance as the listener of every skill entry it creates.
 */
public final class PlayerUnit extends GameUnit {
	// ── Fields ──────────────────────────────────────────────

	private float turnSpeed;
	/**
	 * Created when the class loads, so loadSkills can name it as a listener before anything calls
	 * getInstance.
	 */
	private static PlayerUnit INSTANCE = new PlayerUnit();
	/**
	 * Set only through setMode by command 42 to 0, 1 or 2. Mode 0 makes syncTransform skip
	 * rotation, and mode 2 makes command 10 ignore turn requests.
	 */
	public int rotationMode = 2;
	/**
	 * Filled from the first two ints of the load stream; no other code in this class reads them.
	 */
	public int tileX, tileY;
	/**
	 * Holds short[2] cells as {x, y} added by queueMove. update sends the head cell as event 8
	 * only while moving is false. cancelMove and reset empty the queue.
	 */
	public ObjectList moveQueue = new ObjectList();
	/**
	 * update sets this when it sends a cell, and command 26 and cancelMove clear it. While it is
	 * true, the next queued cell waits.
	 */
	public boolean moving = false; // a queued move is being walked

	/**
	 * Commands 24589, 24590 and 24591 set this to 0, 2 and 1 before each sends message 1561.
	 */
	public static int spellIndex;

	// ── Unit management ────────────────────────────────────

	public ObjectList units = new ObjectList();
	/**
	 * setTarget sets this to null when neither the player nor any listed unit has the given id.
	 */
	public GameUnit target;
	public byte mainTimer = 0;

	public byte subState = 0;

	/**
	 * Created by loadSkills, with entries keyed by skill label. Stay mode looks up weaponSlots
	 * names here, and reset empties the entries but keeps the table.
	 */
	public static SkillTable skillTable;

	public String[] skillNames = new String[18];

	/**
	 * castStart takes clock when a timed cast begins. castMillis is written only when
	 * isTargetInRange succeeds, as castTime * 1000. update fires the cast once now - castStart
	 * reaches castMillis.
	 */
	public int castStart,castMillis;
	

	public byte shortcutPage;
	/**
	 * The skill being checked or cast. Command 32 replaces it with its data and puts back the
	 * previous one when the check fails. Stay mode sets it from the current weapon slot.
	 */
	public ItemInfo currentSkill;

	/**
	 * loadSkills copies this into defaultSkill.castTime, so it must be set before loadSkills runs
	 * to take effect.
	 */
	public static byte gatherCastTime;
	/**
	 * Built by loadSkills with kind -1 and slot -1. Kind -1 skips the target check in
	 * isTargetInRange and makes applyAction send 0x805 instead of 0x701. With an empty tags array,
	 * no items are required.
	 */
	public static ItemInfo defaultSkill;
	
	public static boolean hasAlert;
	// ── Pending skill / spell ──────────────────────────────

	public static short lastSkillId = -1;

	public static byte animCount;

	/**
	 * Toggled only by command 43. While it is true, handleEvent lets only commands 43, 10 and 11
	 * into its switch, update casts automatically, and isTargetInRange shows no messages.
	 */
	public boolean inStayMode = false;
	/**
	 * Three skill labels used as keys into skillTable, indexed by weaponIndex. A slot counts as
	 * filled when it is non-null and "null" does not end with it.
	 */
	public String[] weaponSlots = new String[3];

	// Set by the settings form, the server and the screen code; PlayerUnit itself does not read them.
	public static byte lifeCount;
	public byte followMode, showNames;
	public int screenOffset;
	public boolean waiting, awaitingReply;

	// ── Constructor ────────────────────────────────────────

	private PlayerUnit() {
		// The second argument is the same bit, 268435456, that load sets for a non-negative node
		// id and clears for a negative one.
		super(true, 0x10000000);
		turnSpeed = 90.0f;
	}

	// ── Load state ─────────────────────────────────────────
	// Reads position, flags and stats from the stream
	public final void load(DataInputStream data) {
		// Fields must be read in exactly the order the sender wrote them. An IOException ends
		// loading with no message, keeping what was read so far and leaving the rest as it was.
		try {
			clearItems();

			this.tileX = data.readInt();
			this.tileY = data.readInt();

			nodeId = data.readLong();
			getNativeNode().setUserObject(new Long(this.nodeId));
			// A negative id sets bit 4096 and clears bit 268435456; any other id does the reverse,
			// so exactly one of the two ends up set. addUnit uses the same bit 4096 to mark listed
			// units.
			if (nodeId < 0) {
				flags |= 4096;
				flags &= ~268435456;
			} else {
				flags |= 268435456;
				flags &= ~4096;
			}
			faction = data.readByte();
			level = data.readByte();
			rank = data.readByte();
			this.spawnId = data.readShort();
			name = data.readUTF();
			this.hp = data.readInt();
			this.atk = data.readInt();
			this.def = data.readInt();
			this.hpMax = data.readInt();
			this.atkMax = data.readInt();
			this.defMax = data.readInt();
			this.order = -1;
			this.currentState = data.readByte();
			// nextState is set to 99, and enterState runs for every loaded state except 11. A unit
			// loaded dead keeps currentState 11 without that entry call.
			this.nextState = 99;
			if (this.currentState != 11) {
				enterState(this.currentState);
			}
			this.speed = SceneMath.tileSizeToPixels(data.readByte());
			// isTargetInRange adds the 14 back when it compares animClass with a skill slot. A
			// byte of 17 gives animClass 3, which matches slot 17.
			this.animClass = (byte) (data.readByte() - 0xe);

			// Derives the model key from level and rank: level 4 with rank 1 gives 12 + 1 - 10 =
			// 3.
			this.setModelKey((byte) (level * 3 + rank - 10));

			byte i = data.readByte();
			// Squares the byte and divides by 8 with a shift: 6 gives 36 >> 3 = 4, and 2 gives 0.
			this.attackRange = (i * i) >> 3;
			short[] statsCache = ResourceTable.parseShorts(data.readUTF());
			moveMode = data.readByte();
			// The stats string is parsed before moveMode is read, but setStats only runs after
			// moveMode is set.
			setStats(statsCache);
		} catch (IOException e) {

		}
	}

	/**
	 * Clears movement, lists, skill entries and item data, then forces a state change.
	 * setAction(0) comes first because states 9, 16 and 11 can be left only for 0, and 6, 3 and 4
	 * all let 0 through. The following setAction(99) is then accepted from 0.
	 */
	public final void reset() {
		attacking = false;
		pathPending = false;
		moveQueue.clear();
		description = "";
		name2 = "";
		if (skillTable != null) {
			// The table exists only after loadSkills, so the null check covers a reset before any
			// skills arrive.
			skillTable.entries.clear();
		}
		units.clear();
		isMarked = false;
		isHidden = false;
		isLocked = false;
		// With items null, isTargetInRange fails any skill that has required tags.
		items = null;
		animData = null;

		// While a VehicleUnit is the current selection, this unit is reselected and given one
		// frame update.
		if (TargetSelector.current != null && TargetSelector.current instanceof VehicleUnit) {
			TargetSelector.instance.selectEntity(this);
			update(GameCanvas.instance.frameTimer.elapsed(), GameCanvas.instance.frameTimer.getLoad());

		}
		setAction(0);
		setAction(99);

	}

	/**
	 * The player's own id is never added. When another entry already has the same id, it is
	 * removed first, which clears its bit 4096, so ids stay unique in the list.
	 */
	public final void addUnit(GameUnit unit) {
		if (unit.nodeId != this.nodeId) {
			unit.flags |= 4096;
			if (findUnit(unit.nodeId) != null) {
				removeUnit(unit.nodeId);
			}
			this.units.add(unit);
		}
	}

	/**
	 * Does nothing when no unit has the id. Clearing bit 4096 undoes the mark that addUnit set.
	 */
	public final void removeUnit(long id) {
		GameUnit unit;
		if ((unit = findUnit(id)) != null) {
			unit.flags &= ~4096;
			this.units.remove(unit);
		}
	}

	/**
	 * Searches the list in order and returns the first match. The player's own id returns this,
	 * even though the player is never in the list.
	 */
	public final GameUnit findUnit(long id) {
		if (id == this.nodeId) {
			return this;
		}
		for (int i = 0; i < this.units.size(); i++) {
			GameUnit u;
			if ((u = (GameUnit) this.units.get(i)).nodeId == id) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Unmarks every listed unit before emptying the list, skipping null entries.
	 */
	public final void clearUnits() {
		for (int i = 0; i < this.units.size(); i++) {
			GameUnit unit;
			if ((unit = (GameUnit) this.units.get(i)) != null) {
				unit.flags &= ~4096;
			}
		}
		this.units.clear();
	}
	/**
	 * Builds one link per listed unit, with cmd set to r1:<cmd>:<id>. For cmd "att" and a unit
	 * with id 42, the link's cmd becomes r1:att:42. Its pic is 70 when the unit is marked and -1
	 * otherwise.
	 */
	public final String buildUnitForm(String cmd) {
		StringBuffer sb;
		(sb = new StringBuffer()).append("<form pl='fw' w='80' h='100'>");
		for (int i = 0; i < this.units.size(); i++) {
			GameUnit u;
			if ((u = (GameUnit) this.units.get(i)) != null) {

				String s = ResourceUtil
						.replace(
								"<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`",
								"$name", u.name);
				if (u.isMarked) {
					s = ResourceUtil.replace(s, "$pid", "70");
				} else {
					s = ResourceUtil.replace(s, "$pid", "-1");
				}
				s = ResourceUtil.replace(s, "$id",
						Long.toString(u.nodeId));
				s = ResourceUtil.replace(s, "$m", cmd);
				sb.append(s);
			}
		}
		sb.append("</form>");
		return sb.toString();
	}

	public final void setTarget(long id) {
		target = findUnit(id);
	}

	/**
	 * update compares owner with TargetSelector.target, so a selected owner never triggers the
	 * state-103 attack or a stay-mode cast.
	 */
	public final void setOwner(GameUnit unit) {
		this.owner = unit;
	}

	// ── Queue movement ─────────────────────────────────────
	public final void queueMove(short x, short y, byte checkDist) {
		// 0 resets the scheduler to state 0 and clears the status icon. 1 only sets the icon, and any
		// other value leaves both alone. Cells are stored as {x, y} and taken one at a time by the
		// frame update.
		if (checkDist == 0) {
			GameCanvas.instance.mapTable.showLayer(0);
			GameCanvas.instance.statusIconVisible = false;
		} else if (checkDist == 1) {
	        GameCanvas.instance.statusIconVisible = true;
		}
		// Each call stores a new array, so queued cells never share storage.
		short[] cell = new short[2];
		cell[0] = x;
		cell[1] = y;
		this.moveQueue.add(cell);
	}

	public static PlayerUnit getInstance() {
		return INSTANCE;
	}

	public final void setMode(int mode) {
		// Faces direction 0 first. Because 0 is not -1, this also cancels a queued move and clears
		// attacking.
		syncTransform(0);
		facing = 0;
		if (controller != null)
			controller.resetView();
		// Mode 2 turns the controller by -90 and zeroes angle. It then rotates the scene node -90
		// about the Y axis and writes -90 into slot 3 of the translation array.
		if (mode == 2) {
			if (controller != null) {
				turn(-90.0F);
				angle = 0.0F;
			}
			this.getNativeNode().postRotate(-90f, 0.0f, 1.0f, 0.0f);
			this.getTranslation()[3] = -90.0F;
			rotateY(0.0F);
		} else {
			turn(0.0F);
		}
		rotationMode = mode;
	}

	public final int getMode() {
		return rotationMode;
	}

	// ── State changes ──────────────────────────────────────

	public final void setAction(int action) {
		// When action equals currentState, only nextState changes. The guards below return before
		// nextState is set, so a refused change leaves both fields as they were.
		if (action != this.currentState) {
			// Leaving state 5 stops animation 4, except when the next state is 11.
			if (this.currentState == 5 && action != 11) {
				AnimationManager.getInstance().stopById(4);
			}
			// From state 11 only 0 is accepted. It spawns effect 15, resets and re-places the
			// camera, re-enables input and sends event 28, which passes handleEvent's state
			// filter. It also clears flag 128 and isDying.
			if (this.currentState == 11 && action == 0) {
				AnimationManager.getInstance().spawnFrom(this, 15, true);
				// resetView leaves the camera un-inverted; turn(0) places it as setMode does.
				GameCanvas.instance.camera.resetView();
				turn(0.0F);
				GameCanvas.instance.setInputEnabled(true);
				handleEvent(28, this, null);
				flags &= ~128;
				isDying = false;
			} else if (this.currentState == 11) {
				return;
			}
			// States 9 and 16 can be left only for 0, as 11 can.
			if (this.currentState == 9 && action != 0) {
				return;
			}
			if (this.currentState == 16 && action != 0) {
				return;
			}
			// leaving state 6 returns to the state it interrupted
			if (this.currentState == 6 && this.lastState != 6) {
				// A cast begun in state 2 stores lastState 2. When update finishes it with
				// setAction(101), this redirect sends the unit back to 2. Actions 0, 3, 4, 9, 11,
				// 16 and 100 pass through unchanged.
				if (action != 100 && action != 11 && action != 9
						&& action != 16 && action != 4 && action != 3
						&& action != 0) {
					action = this.lastState;
				}
			} 
			// Entering death stops automatic walking and shows the death screen.
			if (action == 11) {
				this.pathPending = false;
				GameCanvas.instance.showXmlScreen("/xml/deathatn.xml");
			}
			// Leaving 103 for anything but 99 sends 1285, and entering 103 from any state but 99
			// sends 1280.
			if (this.currentState == 103 && action != 99) {
				GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)1285, null);
			}
			if (this.currentState != 99 && action == 103) {
				GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)1280, null);
			}
			
			// Commands 29 and 35 disable input; returning from state 3 or 4 to 0 is what enables
			// it again.
			if ((this.currentState == 4 || this.currentState == 3)
					&& action == 0) {
				GameCanvas.instance.setInputEnabled(true);
			}
			enterState(action);
		}
		this.nextState = action;
	}

	/**
	 * Time of the last 0x308 send in update. Stay mode also compares BaseCanvas.frameTime with it
	 * before sending 1804.
	 */
	private int lastClickTime;


	/**
	 * Set when strikeTimer reaches strikePeriod in state 103, and cleared once attacking has a
	 * selected target.
	 */
	private boolean waitingForTarget;
	
	/**
	 * Command 18 sets this. syncTransform and the start of a timed cast clear it. While it is true
	 * with no target selected, update calls setAction(101) each frame.
	 */
	public boolean attacking;
	
	// ── Per-frame update ───────────────────────────────────
	public final void update(int now, float time) {
		// Sends at most one 0x308 per 1000 ms of now. With lastClickTime at 0, the first send
		// happens once now reaches 1000.
		if (now - lastClickTime>=1000&&GameCanvas.connection != null) {
			GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)0x308,
					null);
			lastClickTime = now;
		}
		// Re-armed every frame. Command 11 clears it, so at most one command-11 move is applied
		// per frame.
		canTurn = true;
		switch (currentState) {
		case 6:
			if (this.hasSub) {
				this.subUnit.setAction(101);
			}
			// State 6 is the cast wait. The skill fires once castMillis has passed since
			// castStart, and the unit then moves to 101.
			if (now - this.castStart >= this.castMillis) {
				applyAction();
				this.canAct = true;

				setAction(101);
			}
			break;
		case 103:
			// (x | 0x1000000) == x tests whether bit 0x1000000 is set in the target's type id.
			// Event 18 sets attacking.
			if (this.owner != TargetSelector.target && TargetSelector.target != null
					&& (TargetSelector.target.getTypeId() | 0x1000000) == TargetSelector.target.getTypeId()) {
				handleEvent(18, this, TargetSelector.target);
				GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)1280,
						null);
			}
			// strikeTimer grows by the frame time further down and is reset to 0 each time it
			// reaches strikePeriod.
			if (this.strikeTimer >= this.strikePeriod
					&& !this.waitingForTarget) {
				this.waitingForTarget = true;
				this.strikeTimer = 0.0F;
			}
			break;
		default:
			break;
		}
		// A selected target ends the strike wait. Losing the target while attacking drops the unit
		// to 101.
		if (this.attacking && TargetSelector.target != null
				&& waitingForTarget) {
			waitingForTarget = false;

		} else if (this.attacking && TargetSelector.target == null) {
			setAction(101);
		}
		// stay mode: keep casting the selected slot skills at an enemy target
		if (inStayMode) {
			PlayerUnit renderable = this;
			if (owner != TargetSelector.target
					&& TargetSelector.target != null
					&& (TargetSelector.target.getTypeId() | 0x1000000) == TargetSelector.target
							.getTypeId()) {
				renderable.handleEvent(12289,
						renderable, TargetSelector.target);
				
					// Uses the skill named in the current weapon slot. When the slot is empty or its
					// skill cannot be used, cycleWeapon moves on to the next filled slot.
					renderable.currentSkill = (ItemInfo) skillTable.entries
							.get(renderable.weaponSlots[renderable.weaponIndex]);
				
					// isTargetInRange also sets castMillis on success, so it must run before
					// castMillis is tested below. In stay mode it shows no failure messages.
					if (renderable.currentSkill != null && renderable.isTargetInRange()) {
						
						GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)0x308, null);
						super.setOrder(-1);
						if (TargetSelector.target != null)
							renderable.handleEvent(
									7, renderable,
									TargetSelector.target);
						// A zero cast time fires at once. When a previous cast is still waiting in
						// state 6, the unit first leaves 6 for lastState, or for 101 when
						// lastState is itself 6.
						if (renderable.castMillis == 0) {
							if (renderable.currentState == 6) {
								if (renderable.lastState == 6) {
									renderable.enterState(101);
								} else {
									renderable.canAct = true;
									renderable.enterState(renderable.lastState);
								}
							}
							renderable.applyAction();
							GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
									(short)0x704, null);
						} else {
							// clock still holds the previous frame's time here, because it is
							// updated after the base update below.
							renderable.castStart = renderable.clock;
							// A cast that interrupts another cast stops effect 18 and keeps the
							// older lastState. This way, finishing the new cast still returns to
							// the state the first one left.
							if (renderable.currentState == 6) {
								AnimationManager.getInstance().stopById(18);
							} else {
								renderable.lastState = renderable.currentState;
							}
							renderable.attacking=false;
							renderable.setAction(6);
							if (renderable.currentSkill.kind != -1) {
								GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
										(short)0x704, null);
							}
							AnimationManager.getInstance().spawnFrom(renderable, 18, false);
						}
						GameCanvas.instance.refreshShortcutBar();
					} else {
						// Moves to the next filled slot when the slot's skill is missing or fails
						// the check, so the next frame tries another skill.
						renderable.cycleWeapon();

					}

				
			} else if (BaseCanvas.frameTime
					- this.lastClickTime >= 1000L)
				GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)1804,
								null);

		}

		// The base update runs after the state logic and before clock is updated.
		super.update(now, time);

		// The head cell goes out as event 8 and is then removed, and the target is cleared. moving
		// holds back the next cell until command 26 or cancelMove clears it.
		if (!this.moveQueue.isEmpty() && !this.moving) {
			handleEvent(8, this, (short[]) this.moveQueue.get(0));
			this.moveQueue.removeAt(0);
			this.moving = true;
			this.clearTarget();
		}
		// strikeTimer grows by the frame's time value, not by milliseconds of now.
		this.strikeTimer += time;
		// clock is the millisecond time that skill cooldowns and PendingCall.count are
		// compared against.
		this.clock = now;
		// pathPending is set by a quick double press of command 11 direction 0. Each frame it then
		// steers by this frame's time.
		if (this.pathPending) {
			this.steer(time);
		}

		// The tile is passed as (tile[1], tile[0]), which is (x, y) in isBlocked's terms. Entering
		// a route rectangle stops the unit, sends 0x300 and 0x201, and clears the order.
		if (this.isBlocked(tile[1], tile[0])) {
			setAction(101);
			GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,(short)0x300,null);
			GameCanvas.connection.writeEntry(CoreMessageHandler.moduleId ,(short)0x201,null);
			super.setOrder(-1);
		}

	}

	// True when the cell lies inside one of the route rectangles
	private boolean isBlocked(short modX, short modY) {
		// Orders 0, 1 and 2 skip the check entirely.
		if (order != 0 && order != 1 && order != 2) {
			boolean blocked = false;
			if (TerrainRenderer.routeCells == null)
				return false;
			byte b = 0;
			byte size = (byte) TerrainRenderer.routeCells.length;
			while (b < size) {
				// Each row gives y origin [0], x origin [1], y extent [2] and x extent [3], with
				// bounds inclusive. Row {10, 20, 4, 6, 0} covers x 20 to 26 and y 10 to 14, so
				// cell (23, 12) is inside it. Only the first matching row counts.
				if (modX < TerrainRenderer.routeCells[b][1]
						|| modX > TerrainRenderer.routeCells[b][3]
								+ TerrainRenderer.routeCells[b][1]
						|| modY < TerrainRenderer.routeCells[b][0] || modY > TerrainRenderer.routeCells[b][2] + TerrainRenderer.routeCells[b][0]) {
					b++;
					continue;
				}
				blocked = true;
				// A row whose fifth value is 0 also stops automatic walking and sets GameCanvas
				// sub-state 1.
				if (TerrainRenderer.routeCells[b][4] == 0) {
					this.pathPending = false;
					GameCanvas.setSubState((byte) 1);
				}
				break;
			}
			return blocked;
		}
		return false;
	}

	/**
	 * Four groups of three {dx, dy} offsets: straight and diagonals toward -y, toward +y, toward
	 * -x and toward +x. aimAt doubles each offset.
	 */
	private static int[][][] neighbourOffsets = { { { 0, -1 }, { -1, -1 },
			{ 1, -1 } }, { { 0, 1 }, { -1, 1 }, { 1, 1 } }, {
			{ -1, 0 }, { -1, -1 }, { -1, 1 } }, { { 1, 0 }, { 1, -1 }, { 1, 1 } } };

	/**
	 * Moves the given unit, not the player, to the first candidate cell two steps away that is
	 * both outside every route rectangle and walkable. For a unit at x 10, y 5, the first
	 * candidate is x 10, y 3. If no candidate qualifies, the unit stays where it is.
	 */
	public final void aimAt(GameUnit unit) {
		for (int k = 0; k < neighbourOffsets.length; k++) {
			for (int i = 0; i < neighbourOffsets[k].length; i++) {
				if (!isBlocked((short) (unit.tile[1] + (neighbourOffsets[k][i][0] << 1)), (short) (unit.tile[0] + (neighbourOffsets[k][i][1] << 1)))
						&& TerrainRenderer
								.isWalkable(
										(short) (unit.tile[0] + (neighbourOffsets[k][i][1] << 1)),
										(short) (unit.tile[1] + (neighbourOffsets[k][i][0] << 1)))) {
					// The x pixel is negated here, which matches the negated x step that steer
					// uses.
					unit.setPosition(-TerrainRenderer
							.cellToPixel(unit.tile[1] + (neighbourOffsets[k][i][0] << 1)),
							TerrainRenderer
									.cellToPixel(unit.tile[0] + (neighbourOffsets[k][i][1] << 1)));
					return;
				}
			}
		}
	}

	/**
	 * Faces direction 0, which also cancels a queued move, and moves against the controller
	 * direction. With speed 4 and timeStep 0.5, the step is 2 along -dirX and -dirY.
	 */
	private void steer(float timeStep) {
		this.syncTransform(0);
		this.facing = 0;
		float step = speed * timeStep;
		moveBy(-(step * controller.getDirX()),
				-(step * controller.getDirY()));
	}

	protected final void setOrder(int orderAngle) {
		super.setOrder(orderAngle);
	}

	/**
	 * Does nothing when the queue is empty, so 0x309 is sent only when a queued move is actually
	 * dropped.
	 */
	public final void cancelMove() {
		if (!this.moveQueue.isEmpty()) {
			this.moving = false;
			super.setOrder(-1);
			this.moveQueue.clear();
			GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)0x309,
					null);
		}
	}

	/**
	 * Any direction other than -1 cancels a queued move, and attacking is cleared for every
	 * direction. In rotation mode 0 the unit then does not rotate.
	 */
	public final void syncTransform(int direction) {
		super.syncTransform(direction);
		
		if (direction != -1) {

			this.cancelMove();
		}
		attacking=false;
			if (rotationMode == 0)
				return;

			// turn from the current facing towards the new direction
			if (facing == 0) {
				if (direction == 2) {
					rotateY(90.0F);
				} else if (direction == 3) {
					rotateY(-90.0F);
				} else if (direction == 1) {
					rotateY(180.0F);
				}

			} else if (facing == 1) {
				if (direction == 2) {
					rotateY(-90.0F);
				} else if (direction == 3) {
					rotateY(90.0F);
				} else if (direction == 0) {
					rotateY(180.0F);
				}

			} else if (facing == 2) {
				if (direction == 0) {
					rotateY(-90.0F);
				} else if (direction == 3) {
					rotateY(180.0F);
				} else if (direction == 1) {
					rotateY(90.0F);
				}

			} else if (facing == 3) {
				if (direction == 2) {
					rotateY(180.0F);
				} else if (direction == 0) {
					rotateY(90.0F);
				} else if (direction == 1) {
					rotateY(-90.0F);
				}
			}
	}

	/**
	 * Events go to a VehicleUnit selection when there is one. Every path that does not return
	 * still reaches super.handleEvent.
	 */
	public final void handleEvent(int cmdId, EventHandler target, Object data) {
		// A VehicleUnit selection receives the event instead, and the player's super.handleEvent
		// is skipped.
		if (TargetSelector.current != null && TargetSelector.current instanceof VehicleUnit) {
			TargetSelector.current.handleEvent(cmdId, target, data);
			return;
		}
		// in states 5 and 11 only commands 30, 12291, 39 and 28 get through
		boolean enabled;
		if (cmdId != 30 && cmdId != 12291 && cmdId != 39 && cmdId != 28) {
			if (currentState != 5 && currentState != 11) {
				enabled = true;
			} else {
				// In states 5 and 11, other commands are dropped entirely. They also stop
				// automatic walking and never reach super.handleEvent.
				this.pathPending = false;
				enabled = false;
			}
		} else {
			enabled = true;
		}
		if(!enabled){
			return;
		}
		handled: {
			// In stay mode, commands other than 43, 10 and 11 skip this switch but still reach
			// super.handleEvent.
			if (inStayMode && (cmdId == 43 || cmdId == 10 || cmdId == 11) || !inStayMode) {
				switch (cmdId) {
				
				case 8:
				case 22:
				case 23:
				case 34:
				case 38:
					// With no layer open, states 9 and 16 show their exit screen and drop the
					// command. Otherwise automatic walking stops and the command goes on to super.
					if (GameCanvas.instance.getCurrentLayer() == null) {
						if (currentState == 9) {
							GameCanvas.instance.showXmlScreen("/xml/exitMin.xml");
							return;
						}
						if (currentState == 16) {
							GameCanvas.instance.showXmlScreen("/xml/exitLife.xml");
							return;
						}
					}
					this.pathPending = false;
					break handled;
				case 9:
					GameCanvas.instance.showXmlScreen("/xml/shortcut.xml");
					break handled;
				case 10:
					if (GameCanvas.instance.getCurrentLayer() == null) {
						if (this.inStayMode) {
							GameCanvas.instance.showXmlScreen("/xml/exitStay.xml");
							return;
						}
						if (currentState == 9) {
							GameCanvas.instance.showXmlScreen("/xml/exitMin.xml");
							return;
						}
						if (currentState == 16) {
							GameCanvas.instance.showXmlScreen("/xml/exitLife.xml");
							return;
						}
					}
					if (rotationMode != 2) {
						// data must be an Integer. 0 turns by +turnSpeed*speedScale and 1 by the
						// negative; any other value does not turn.
						int turnDirection = ((Integer) data).intValue();
						if (turnDirection == 0) {
							turn(turnSpeed * this.speedScale);
						} else if (turnDirection == 1) {
							turn(-turnSpeed * this.speedScale);
						}
					}
					break handled;
				case 11: {
					if (!canTurn) {
						return;
					}
					if (this.inStayMode) {
						GameCanvas.instance
						.showXmlScreen("/xml/exitStay.xml");
						return;
					}
					canTurn = false;
					// data is an Integer direction. 0 steers, 1 moves the other way, and 2 and 3
					// turn and/or sidestep depending on rotationMode. A queued move is cancelled
					// instead, or the path exit screen is shown when the path is blocked.
					int moveDirection = ((Integer) data).intValue();
					if (GameCanvas.instance.getCurrentLayer() == null && this.currentState == 9) {
						GameCanvas.instance
								.showXmlScreen("/xml/exitMin.xml");
						return;
					}
					if (this.currentState == 16) {
						GameCanvas.instance
								.showXmlScreen("/xml/exitLife.xml");
						return;
					}
					if (!this.moveQueue.isEmpty()) {
						if (GameCanvas.pathBlocked) {
							GameCanvas.instance
									.showXmlScreen("/xml/exitPath.xml");
							return;
						}
						getInstance().cancelMove();
						return;
					}
					if (controller == null)
						return;
					if (moveDirection == 0) {
						this.steer(this.speedScale);
						// a second press within 300-600 ms keeps walking
						if(clock-lastMoveTime>300&&clock-lastMoveTime<600){
							this.pathPending = true;
							break handled;
						}
						lastMoveTime = clock;
						this.pathPending = false;
						break handled;
					}
					// Moves along the positive controller direction, the reverse of steer, and
					// sets facing 1.
					if (moveDirection == 1) {
						float timeStep = this.speedScale;
						this.pathPending = false;
						this.syncTransform(1);
						this.facing = 1;
						float step = speed * timeStep;
						moveBy(
								(step * controller.getDirX()),
								(step * controller.getDirY()));
						break handled;
					}
					if (moveDirection == 2) {
						float timeStep = this.speedScale;
						// While walking automatically, direction 2 only turns. Otherwise mode 1
						// turns and sidesteps by (-dirY, dirX)*step, mode 0 only turns, and mode 2
						// only sidesteps.
						if (pathPending) {
							turn(turnSpeed * timeStep);
							break handled;
						}
						this.pathPending = false;
						this.syncTransform(2);
						this.facing = 2;
						if (rotationMode == 1) {
							turn(turnSpeed * timeStep);
							float step = speed * timeStep;
							float timerF = (step * controller.getDirX());
							moveBy(-(step * controller.getDirY()), timerF);
							break handled;
						}
						if (rotationMode == 0) {
							turn(turnSpeed * timeStep);
							break handled;
						}
						if (rotationMode == 2) {
							float step = speed * timeStep;
							float timerF = (step * controller.getDirX());
							moveBy(-(step * controller.getDirY()), timerF);
						}
						break handled;
					}
					if (moveDirection == 3) {
						float timeStep = this.speedScale;
						// Mirrors direction 2, with negative turns and a sidestep of (dirY,
						// -dirX)*step.
						if (pathPending) {
							turn(-turnSpeed * timeStep);
						} else {
							this.pathPending = false;
							this.syncTransform(3);
							this.facing = 3;
							if (rotationMode == 1) {
								turn(-(turnSpeed * timeStep));
								float step = speed * timeStep;
								float timerF = (step * controller.getDirX());
								moveBy((step * controller.getDirY()),
										-timerF);
							} else if (rotationMode == 0) {
								turn(-(turnSpeed * timeStep));
							} else if (rotationMode == 2) {
								float step = speed * timeStep;
								float timerF = (step * controller.getDirX());
								moveBy((step * controller.getDirY()),
										-timerF);
							}
						}
					}
					break handled;
				}
				case 18:
					// Plain break rather than break handled: 18, 19 and 20 go on to the
					// queued-move check after the switch.
					this.attacking = true;
					break;
				case 19:
				case 20:
					break;
				case 26:
					// Marks the walked cell done. When no more cells are queued, it shows layer 2
					// and the status icon, which queueMove with 0 had hidden.
					this.moving = false;
					if (this.moveQueue.isEmpty()) {
						GameCanvas.instance.mapTable.showLayer(2);
						GameCanvas.instance.statusIconVisible = true;
					}
					break handled;
				case 29:
					// Input stays disabled until setAction moves from state 3 or 4 to 0.
					GameCanvas.instance.setInputEnabled(false);

					GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
							(short)5888, null);
					GameCanvas.instance.refreshShortcutBar();
					break handled;
				case 32: {
					if (this.inStayMode) {
						return;
					}
					if (GameCanvas.instance.getCurrentLayer() == null) {
						if (this.currentState == 9) {
							GameCanvas.instance
									.showXmlScreen("/xml/exitMin.xml");
							return;
						}
						if (this.currentState == 16) {
							GameCanvas.instance
									.showXmlScreen("/xml/exitLife.xml");
							return;
						}
					}
					if (!this.moveQueue.isEmpty()) {
						if (GameCanvas.pathBlocked) {
							GameCanvas.instance
									.showXmlScreen("/xml/exitPath.xml");
							return;
						}
						getInstance().cancelMove();
						return;
					}
					ItemInfo previousSkill = this.currentSkill;
					// data is the ItemInfo to cast. On a failed check the previous skill is put
					// back, so a refused use does not change currentSkill.
					this.currentSkill = (ItemInfo) data;
					if (this.isTargetInRange()) {
						GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
								(short)0x308, null);
						super.setOrder(-1);
						if (TargetSelector.target != null)
						this.handleEvent(7, this, TargetSelector.target);
						if (castMillis == 0) {
							if (currentState == 6) {
								if (lastState == 6) {
									enterState(101);
								} else {
									canAct = true;
									enterState(lastState);
								}
							}
							applyAction();
							GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
									(short)0x704, null);
						} else {
							// clock holds the previous frame's time here, as in the stay-mode
							// path.
							this.castStart = this.clock;
							if (currentState == 6) {
								AnimationManager.getInstance().stopById(18);
							} else {
								lastState = currentState;
							}
							this.attacking=false;
							this.setAction(6);
							if (this.currentSkill.kind != -1) {
								GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
										(short)0x704, null);
							}
							AnimationManager.getInstance().spawnFrom(this, 18, false);
						}
						GameCanvas.instance.refreshShortcutBar();
						break handled;
					}
					this.currentSkill = previousSkill;
					break handled;
				}
				case 33:
					// Toggles flag 8 between map layers 3 and 2. Because slideOut is set to true
					// here, no further toggle happens until other code clears it.
					if (!SplashScreen.slideOut) {
						if ((this.flags | 8) == this.flags) {
							GameCanvas.instance.mapTable.showLayer(3);
							this.flags &= ~8;
						} else {
							this.flags |= 8;

							GameCanvas.instance.mapTable.showLayer(2);
						}
						SplashScreen.slideOut = true;
					}
					break handled;
				case 35:
					GameCanvas.instance.setInputEnabled(false);
					// Disables input, then sends 0x801 in state 9 or 0x804 otherwise. In state 16
					// it shows the exit screen instead of sending.
					if (getState() == 9) {
						GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
								(short)0x801, null);

					} else {
						if (this.currentState == 16) {
							GameCanvas.instance
									.showXmlScreen("/xml/exitLife.xml");
							return;
						}
						GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
								(short)0x804, null);

					}
					GameCanvas.instance.refreshShortcutBar();
					break handled;
				case 37:
					// The scene was cleared around the player, which stays listed. Its model comes
					// back with the next setModel.
					this.root.removeChild(this.mesh);
					break handled;
				case 42: {
					// data must be an Integer from 0 to 2 that selects the rotation mode. Other
					// values change nothing.
					int index = ((Integer) data).intValue();
					if (index == 0) {
						setMode(0);
						GameCanvas.showMessage("Камера", 5);
						break handled;
					}
					if (index == 1) {
						setMode(1);
						GameCanvas.showMessage("Камера", 5);
						break handled;
					}
					if (index == 2) {
						setMode(2);
						GameCanvas.showMessage("Фикс.Угол", 5);
					}
					break handled;
				}
				case 43:
					if (this.inStayMode) {
						GameCanvas.instance.showXmlScreen("/xml/exitStay.xml");
					} else {
						// Stay mode is turned on only when at least one weapon slot is filled;
						// otherwise a message is shown. When already in stay mode, this command
						// shows the exit screen instead. weaponIndex restarts at 0 in every case.
						boolean contains = false;
						for(int j = 0;j<this.weaponSlots.length;j++){
							if(this.weaponSlots[j]!=null&&!"null".endsWith(this.weaponSlots[j])){
								contains = true; 
							}
						}
						if (contains) {
							GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId,
									(short) 0x709, null);
							GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short)0x70c,
									null);
							this.inStayMode = !this.inStayMode;
						} else {
							GameCanvas.instance.showMessage("Недостаточно очков");
						}
					}

					this.weaponIndex = 0;
					break handled;
				case 24589: {
					// target must be a PendingCall whose count has been reached. data is a delay
					// in seconds: at clock 8000 with data 3, count becomes 11000, and the call can
					// be used again from then on.
					if (!(target instanceof PendingCall)) {
						return;
					}
					PendingCall call = (PendingCall) target;
					if (!canUse(call)) {
						return;
					}
					Integer pos = (Integer) data;
					call.flags = (short) pos.intValue();
					call.count = this.clock + pos.intValue() * 1000;
					spellIndex = 0;
					GameCanvas.connection.writeEntry(ExtraMessageHandler.moduleId,(short)1561,null);
					break handled;
				}
				case 24590: {
					if (!(target instanceof PendingCall)) {
						return;
					}
					PendingCall call = (PendingCall) target;
					if (!canUse(call)) {
						return;
					}
					Integer pos = (Integer) data;
					call.flags = (short) pos.intValue();
					call.count = this.clock + pos.intValue() * 1000;
					spellIndex = 2;
					GameCanvas.connection.writeEntry(ExtraMessageHandler.moduleId,(short)1561,null);
					break handled;
				}
				case 24591: {
					if (!(target instanceof PendingCall)) {
						return;
					}
					PendingCall call = (PendingCall) target;
					if (!canUse(call)) {
						return;
					}
					Integer pos = (Integer) data;
					call.flags = (short) pos.intValue();
					call.count = this.clock + pos.intValue() * 1000;
					spellIndex = 1;
					GameCanvas.connection.writeEntry(ExtraMessageHandler.moduleId,(short)1561,null);
					break handled;
				}
				default:
					break handled;
				}
				// commands 18, 19 and 20 first stop a queued move
				if (!this.moveQueue.isEmpty()) {
					if (GameCanvas.pathBlocked) {
						GameCanvas.instance
								.showXmlScreen("/xml/exitPath.xml");
						return;
					}
					getInstance().cancelMove();
					return;
				}
				this.pathPending = false;
			}
		}
		super.handleEvent(cmdId, target, data);
	}

	/**
	 * A count equal to clock already counts as ready.
	 */
	private boolean canUse(PendingCall call) {
			if(call.count <=this.clock){
				return true;
			}
		return false;
	}

	private void applyAction() {
		// Kind 0 plays the effect on the player, and kind 1 plays it on the target. Kinds 2 and 3
		// play it at the player's or the target's ground position. effectId is the effect id.
		switch (this.currentSkill.kind) {
		case 0:
			AnimationManager.getInstance().spawnFrom(this,
					this.currentSkill.effectId, true);
			break;
		case 1:
			AnimationManager.getInstance().spawnFrom(TargetSelector.target,
					this.currentSkill.effectId, true);
			break;
		case 2:
			AnimationManager.getInstance().spawn(
					(int) (getTranslation()[0]),
					(int) (getTranslation()[2]),
					this.currentSkill.effectId, true);
			break;
		case 3:
			if (TargetSelector.target != null)
				AnimationManager.getInstance().spawn(
						(int) (TargetSelector.target.getTranslation()[0]),
						(int) (TargetSelector.target.getTranslation()[2]),
						this.currentSkill.effectId, true);
			break;
		default:
			break;
		}
		// Kind -1, used by defaultSkill, reports with 0x805; every other kind reports with 0x701.
		if(this.currentSkill.kind ==-1){
			GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 0x805, null);
		}else{
			GameCanvas.connection.writeEntry(PlayerMessageHandler.moduleId, (short) 0x701, null);
		}
		// The cooldown ends cooldown seconds after now. With cooldown 5 at now 12000, the skill is
		// usable again at 17000.
		this.currentSkill.readyTime = clock + this.currentSkill.cooldown * 1000;
	}

	/**
	 * currentSkill must be non-null.
	 */
	public final String getSkillName() {
		return this.currentSkill.label;
	}

	/**
	 * Replaces the skill list from a stream. Old labels are removed from the map table, and then
	 * each record is read and registered as a PendingCall. A negative or zero count reads no
	 * records.
	 */
	public static final void loadSkills(DataInputStream data) {
		try {
			SkillTable calendar = SkillTable.create();
			skillTable = calendar;
			for (Enumeration e = calendar.entries.elements(); e
					.hasMoreElements();) {
				ItemInfo item = (ItemInfo) e.nextElement();
				GameCanvas.instance.mapTable.getEntries().remove(
						item.label);
			}
			calendar.entries.clear();
			short count = data.readShort();
			for (int i = 0; i < count; i++) {
				ItemInfo item = new ItemInfo(calendar);
				item.label = data.readUTF();
				item.name = data.readUTF();
				item.description = data.readUTF();
				item.iconId = data.readShort();
				byte count1 = data.readByte();
				// These tags are the items isTargetInRange requires in this unit's items table.
				item.tags = new String[count1];
				for (int k = 0; k < count1; k++) {
					item.tags[k] = data.readUTF();
				}

				item.slot = data.readByte();
				// This byte is read and discarded, and so is the byte after cooldown. They must still
				// be read to keep the stream aligned.
				data.readByte();
				item.kind = data.readByte();
				
				item.tier = data.readByte();
				item.castTime = data.readByte();
				item.cooldown = data.readShort();
				data.readByte();
				item.effectId = data.readByte();
				calendar.entries.put(item.label, item);
				PendingCall entry = new PendingCall();
				entry.allocate(1);
				// keys[0] 32 with values[0] item pairs with handleEvent command 32, which reads
				// its data as an ItemInfo.
				entry.listeners[0] = INSTANCE;
				entry.visible = true;
				entry.keys[0] = 32;
				entry.values[0] = item;
				entry.priority = item.iconId;
				entry.name = item.label;
				entry.hint = item.name;
				entry.owner = item;
				
				entry.label = item.description;
				GameCanvas.instance.mapTable.register(entry);
			}
			GameCanvas.instance.mapTable.showLayer(2);

			SkillTable skills = PlayerUnit.skillTable;
			// Built only after every record is read, using gatherCastTime as it stands at that
			// moment.
			defaultSkill = new ItemInfo(skills);
				defaultSkill.castTime = gatherCastTime;

			defaultSkill.label = "Сбор";
			defaultSkill.kind = -1;
			defaultSkill.slot = -1;
			defaultSkill.tags = new String[0];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Hashtable getSkillTable() {
		// Returns null before loadSkills has run.
		return skillTable == null ? null : skillTable.entries;
	}

	/**
	 * Index into weaponSlots, from 0 to 2. Command 43 resets it to 0.
	 */
	private byte weaponIndex;
	/**
	 * Keeps steer running each frame until a route rectangle, another command or the death state
	 * clears it.
	 */
	private boolean pathPending;
	/**
	 * clock value of the last single press of direction 0, used for the 300 to 600 ms double-press
	 * window.
	 */
	private int lastMoveTime;
	/**
	 * Cleared by command 11 and re-armed at the start of every update.
	 */
	private boolean canTurn = true;

	// advances to the next filled weapon slot
	private void cycleWeapon() {
		// Always advances at least once, wrapping 2 to 0. With slots {null, "fire", null} and
		// index 0, the loop stops at 1.
		do{
		this.weaponIndex++;
		if (this.weaponIndex == 3) {
			this.weaponIndex = 0;
		}
		}while(this.weaponSlots[this.weaponIndex]==null||"null".endsWith(this.weaponSlots[this.weaponIndex]));
	}

	// Checks cooldown, equipment, stats, target and required items of the current skill
	private boolean isTargetInRange() {
		// Checks run in a fixed order: cooldown, slot against anim class, atk, def, hp,
		// target for kinds other than -1, 0 and 2, then required items. The first failure shows
		// its message, except in stay mode.
		if (this.currentSkill.readyTime<= clock) {
			// Slot -1 fits any equipment. Otherwise animClass + 14 must equal the slot, so
			// animClass 3 fits slot 17.
			if (currentSkill.slot != -1 && animClass + 14 != this.currentSkill.slot) {
				if (!this.inStayMode) {
					GameCanvas.showMessage("Шмот не соответствует", 5);
				}
			} else if(this.atk>=this.currentSkill.minAtk){
				if(this.def>=this.currentSkill.minDef){
					if(this.hp>=this.currentSkill.minHp){
						byte typeId =  this.currentSkill.kind;
						byte typeId1 = this.currentSkill.tier;

						boolean match;
						// Kinds -1, 0 and 2 need no target check. For other kinds, tier 0 needs a
						// target with bit 0x1000000 set, and tier 1 accepts no target or one
						// without the bit. Tier 1 also deselects a target with the bit and then
						// passes. Tier 2 always passes and other tiers fail.
						if (typeId != -1 && typeId != 0 && typeId != 2) {
							switch (typeId1) {
							case 0:
								match = TargetSelector.target != null
										&& (TargetSelector.target.getTypeId() | 0x1000000) == TargetSelector.target
												.getTypeId();
								break;
							case 1:
								if (TargetSelector.target != null
										&& (TargetSelector.target.getTypeId() | 0x1000000) != TargetSelector.target
												.getTypeId()) {
									match = true;
								} else if (TargetSelector.target == null) {
									match = true;
								} else if (TargetSelector.target != null
										&& (TargetSelector.target.getTypeId() | 0x1000000) == TargetSelector.target
												.getTypeId()) {
									TargetSelector.target = null;
									match = true;
								} else {
									match = false;
								}
								break;
							case 2:
								match = true;
								break;
							default:
								match = false;
								break;
							}
						} else {
							match = true;
						}
						if (match) {
							String[] antiingridients=this.currentSkill.tags;
							boolean found = true;
							// Every tag must be a key in items. A skill with no tags passes even
							// when items is null.
							for(int j =0;j<antiingridients.length;j++){
								if(this.items==null||!this.items.containsKey(antiingridients[j])){
									found = false;
									break;
								}
							}
							if(found){
								// castMillis is set only on success. A castTime of 2 means a 2000
								// ms cast wait in state 6, and 0 fires at once.
								this.castMillis = this.currentSkill.castTime * 1000;
								return true;
							} 
							if (!this.inStayMode) {
								GameCanvas.showMessage("Выпуск государству не отвечает",5);
							}
							return false;
						}
						if (!this.inStayMode) {
							GameCanvas.showMessage("Навык не может действовать", 5);
						}
					} else if (!this.inStayMode) {
						GameCanvas.showMessage("Мало жизни", 5);
					}
				} else if (!this.inStayMode) {
					GameCanvas.showMessage("Отсутствие ярости",
							5);
				}
			} else if (!this.inStayMode) {
				// The shortage message depends on rank. Ranks other than 1 and 2 show none.
				switch(this.rank){
				case 1:
					GameCanvas.showMessage("Отсутствие физ.Величин",
							5);
					break;
				case 2:
					GameCanvas.showMessage("Отсутствие маны", 5);
					break;
				default:
					break;
				}
			}
		} else if (!this.inStayMode) {
			GameCanvas.showMessage("Время охлаждения недостигнуто",5);
		}
		return false;
		
	}

}
