/*
 * Keeps the list of selectable scene objects and the player's current target. The constructor
 * stores itself in the static instance field. addEntity and addNode put objects both into an
 * id-checked list and into the Arena render set, and SplashScreen.labelMode decides whether each
 * one is shown. Grid markers are kept apart as GridKey entries that each own a MeshTile. Input
 * events arriving at handleEvent pick, cycle or act on the static target. When the target changes,
 * the old one gets event 15 and the new one usually gets event 14 with the marker node.
 */
package unnamed;

import javax.microedition.m3g.Mesh;
import main.GameCanvas;
import main.SplashScreen;

public final class TargetSelector implements EventHandler {
	/**
	 * Increased by addEntity only, and decreased by removeById and clear.
	 */
	private int objectCount;
	/**
	 * Scene nodes registered here, searched linearly by nodeId; adding an id already present is
	 * refused.
	 */
	public ObjectList objects = new ObjectList();
	private int markerCount;
	public static int counter;
	/**
	 * Set by the constructor, so the most recently constructed selector is the one selectEntity
	 * adds units through.
	 */
	public static TargetSelector instance;
	private Arena renderSet;
	/**
	 * The unit the player controls; setTarget, updateTarget and the filter compare against it, and
	 * clear() resets it to null.
	 */
	public static GameUnit current;
	public static SceneNode target;
	/**
	 * Sent as the payload of event 14 to whichever node becomes target; clear() removes it from
	 * the render set.
	 */
	private AnimatedMeshNode targetMarker;
	/**
	 * GridKey entries for tiles placed by addMarkerAt, matched by a key built from the same x and
	 * y.
	 */
	private ObjectList markList = new ObjectList();
	/**
	 * Set when event 4101 cycles to a new target; the next updateTarget acts on that target
	 * instead of searching again, and clears the flag.
	 */
	private boolean pendingSwitch;
	private SceneNode previousTarget = null;
	/**
	 * Indexed by SplashScreen.labelMode, which event 4102 steps modulo 4, so four entries are
	 * needed.
	 */
	private String[] filterLabels = { "Показать всех",
			"Прозвище не имеет значения", "Только значение врага",
			"Нет существеной роли" };

	public TargetSelector(GraphicsCache graphicsCache) {
		this.renderSet = Arena.getInstance();
		instance = this;
		this.targetMarker = new AnimatedMeshNode(false, PlayerUnit.getInstance());
	}

	/**
	 * Only PlayerUnit and VehicleUnit are handled; any other unit only cancels the player's move.
	 */
	public final void selectEntity(GameUnit unit) {
		PlayerUnit.getInstance().cancelMove();
		if (unit instanceof PlayerUnit) {
			// The incoming player unit takes the x and z translation of the unit it replaces.
			unit.setPosition((int) current.getTranslation()[0],
					(int) current.getTranslation()[2]);
			current = unit;
			// With no node 102, or no animation track on it, the unit drops animData and sends
			// frame entry 1 through its unit table; otherwise it keeps the first track's
			// controller.
			if (current.getNativeNode().find(102) == null
					|| current.getNativeNode()
							.find(102)
							.getAnimationTrackCount() == 0) {
				current.animData = null;
				current.unitTable.sendRecord(current, current.frameTable[1]);
			} else if (current.getNativeNode().find(102) != null) {
				current.animController = current.getNativeNode()
						.find(102)
						.getAnimationTrack(0).getController();
			}
			// Event 30 comes before addEntity, which skips the unit if its nodeId is already
			// listed.
			current.handleEvent(30, this, null);
			instance.addEntity(current);
		} else if (unit instanceof VehicleUnit) {
			// Switching to a vehicle hides the player mesh and resets the old unit's effects,
			// transform and facing before replacing it.
			PlayerUnit.getInstance().getNativeNode().setRenderingEnable(false);
			current.clearEffects();
			current.releaseEffect();
			GameCanvas.instance.setInputEnabled(true);
			current.syncTransform(0);
			current.facing = 0;
			current = unit;
			// Runs after current was reassigned, so the filter is checked for the vehicle itself.
			unit.setSelected(passesFilter(this.current));
		}

	}

	/**
	 * Returns false with no side effects when the id is already listed; otherwise the render set
	 * shows the object only if it passes the current filter.
	 */
	public final boolean addEntity(GameUnit object) {
		if (!this.containsId(object.nodeId)) {
			this.renderSet.addObject(object, passesFilter(object));
			this.objects.add(object);
			++this.objectCount;
			return true;
		} else {
			return false;
		}
	}

	private boolean containsId(long id) {
		for (int i = 0; i < this.objects.size(); ++i) {
			SceneNode object;
			if ((object = (SceneNode) this.objects.get(i)).nodeId == id) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same duplicate check as addEntity, but objectCount is left unchanged and no result is
	 * returned.
	 */
	public final void addNode(RedMarker node) {
		if (!this.containsId(node.nodeId)) {
			this.objects.add(node);
			this.renderSet.addObject(node, passesFilter(node));
		}

	}

	/**
	 * Events 15 and 31, plus 28673 for a MarkerUnit, are sent while the object is still
	 * registered. The object is then dropped from the list, the render set and
	 * GraphicsCache.pendingUnits, and target is cleared if it was this object. Unknown ids are
	 * ignored.
	 */
	public final void removeById(long id) {
		SceneNode object;
		if ((object = this.findById(id)) != null) {
			object.handleEvent(15, this, null);
			object.handleEvent(31, this, null);
			if (object instanceof MarkerUnit) {
				object.handleEvent(28673, this, null);
			}

			this.objects.remove(object);
			this.renderSet.removeObject(object);
			GraphicsCache.pendingUnits.remove(object);
			if (object == target) {
				target = null;
			}
			--this.objectCount;
		}

	}

	private SceneNode findById(long id) {
		for (int i = 0; i < this.objects.size(); ++i) {
			SceneNode object;
			if ((object = (SceneNode) this.objects.get(i)).nodeId == id) {
				return object;
			}
		}

		return null;
	}

	public final SceneNode getById(long id) {
		return this.findById(id);
	}

	public final void clear() {
		current = null;
		target = null;

		for (int i = 0; i < this.objects.size(); ++i) {
			SceneNode object;
			(((object = (SceneNode) this.objects.get(i)))).handleEvent(31, this, null);
			// True when bit 0x10000000 is set in the type id: such objects get event 37 and stay
			// in the render set, and all others are removed from it.
			if ((object).getTypeId() == (((0x10000000 | (object)
					.getTypeId())))) {
				object.handleEvent(37, this, null);
			} else {
				this.renderSet.removeObject(object);
			}
		}

		GraphicsCache.pendingUnits.clear();
		// Lowers objectCount by the number of listed objects before the list is emptied.
		this.objectCount -= this.objects.size();
		this.objects.clear();
		this.renderSet.removeObject(this.targetMarker);
	}

	/**
	 * Removes the GridKey at the node's x/z translation from markList and decrements markerCount
	 * only if one was found; the tile itself stays in the render set.
	 */
	public final void addMarker(SceneNode node) {
		GridKey key = new GridKey(this,
				(int) node.getTranslation()[0],
				(int) node.getTranslation()[2]);
		if (this.markList.remove(key)) {
			--this.markerCount;
		}

	}

	/**
	 * Removes each key's tile from the render set, then empties the key list.
	 */
	public final void clearMarkers() {
		for (int i = 0; i < this.markList.size(); ++i) {
			this.renderSet.removeObject(
					((GridKey) this.markList.get(i)).occupant);
		}

		this.markList.clear();
	}

	/**
	 * Nothing happens when the cell already has a key or GraphicsCache has no mesh for index.
	 * Otherwise the tile gets the terrain fog, is shown regardless of the filter, and is linked to
	 * its key so clearMarkers can remove it.
	 */
	public final void addMarkerAt(int x, int y, int index, int type) {
		GridKey key = new GridKey(this, x, y);
		if (!this.markList.contains(key)) {
			Mesh mesh;
			if ((mesh = GraphicsCache.getMesh(index)) == null) {
				return;
			}

			this.markList.add(key);
			MeshTile tile;
			(tile = new MeshTile(mesh, x, y, type))
					.setFog(TerrainRenderer.getFog());
			this.renderSet
					.addObject(tile, true);
			key.occupant = tile;
			++this.markerCount;
		}

	}

	/**
	 * Billboards skip the object list and the filter.
	 */
	public final void addRenderable(BillboardSprite entity) {
		this.renderSet.addObject(entity, true);

	}

	public final void removeRenderable(BillboardSprite entity) {
		this.renderSet.removeObject(entity);
	}

	/**
	 * Picking current does nothing; otherwise current.canAct is set. A new object swaps the
	 * target: the old one gets 15 and the new one gets 14. Picking the existing target again sends
	 * 14 and then 12289 with current as the source. An unknown id changes nothing. The nearest
	 * flag is not read.
	 */
	public final void setTarget(long id, boolean nearest) {
		SceneNode object;
		if ((object = this.findById(id)) == current) {
			return;
		}

		current.canAct = true;
		if (target == null || object != target) {
			if (object != null) {
				if (target != null) {
					target.handleEvent(15, this, null);
				}

				target = object;
				object.handleEvent(14, this,
						this.targetMarker);
				return;
			}
		} else {
			target.handleEvent(14, current, this.targetMarker);
			target.handleEvent(12289, current, null);
		}

	}

	private void updateTarget(boolean oppositeFaction) {
		SceneNode target = null;
		this.previousTarget = TargetSelector.target;
		// A target chosen by cycling is acted on directly: marker event 14, then 36 when
		// oppositeFaction is set and the 0x1000000 bit is present, else 12289.
		if (this.pendingSwitch && TargetSelector.target != null) {
			TargetSelector.target.handleEvent(14, current,
					this.targetMarker);
			if (oppositeFaction
					&& (TargetSelector.target.getTypeId() | 0x1000000) == TargetSelector.target
							.getTypeId()) {
				TargetSelector.target.handleEvent(36, current, null);
			} else {
				TargetSelector.target.handleEvent(12289, current, null);
			}

			this.pendingSwitch = false;
		} else {
			if (TargetSelector.target != null) {
				TargetSelector.target.handleEvent(15, this, null);
			}

			TargetSelector.target = null;
			int count = this.renderSet.animatedObjects.size();
			int i;
			// keep the better of the pick so far and each candidate
			for (i = 0; i < count; ++i) {
				SceneNode candidate;
				SceneNode best;
				// Rules in order: current never wins. A disabled node, or a 0x100000 node beyond
				// squared distance 20, is dropped. Two disabled-or-enabled nodes: any disabled one
				// clears the pick. A node with both bits 0x1000000 and 0x80 loses. A 0x100000 node
				// within 20 wins. Otherwise the smaller weightedDistance wins, and ties go to the
				// candidate.
				target = (SceneNode) this.renderSet.animatedObjects.get(i);
				best = TargetSelector.target;
				candidate = target;
				if (best != current) {
					if (candidate == current) {
						target = best;
					} else if (best == null) {
						target = !candidate.enabled
								? null
								: candidate.getTypeId() == (0x100000 | candidate
										.getTypeId())
										&& SceneMath.distanceSquared(candidate,
												current) > 20
										? null
										: candidate;
					} else if (candidate == null) {
						target = !best.enabled
								? null
								: best.getTypeId() == (0x100000 | (best)
										.getTypeId())
										&& SceneMath.distanceSquared(best,
												current) > 20
										? null
										: best;
					} else if (!best.enabled) {
						target = null;
					} else if (!candidate.enabled) {
						target = null;
					} else if ((candidate.getTypeId() | 0x1000000) == candidate
							.getTypeId()
							&& (candidate.getTypeId() | 0x80) == candidate
									.getTypeId()) {
						target = best;
					} else if ((best.getTypeId() | 0x1000000) == best.getTypeId()
							&& (best.getTypeId() | 0x80) == best.getTypeId()) {
						target = candidate;
					} else if ((candidate.getTypeId() | 0x100000) == candidate
							.getTypeId()
							&& SceneMath.distanceSquared(candidate, current) <= 20) {
						target = candidate;
					} else if ((best.getTypeId() | 0x100000) == best
							.getTypeId()) {
						// Example: best has 0x100000 at squared distance 30 and the candidate
						// lacks that bit, so the candidate wins; if the candidate also had the
						// bit, the pick becomes null.
						target = SceneMath.distanceSquared(best,
								current) <= 20
								? best
								: (candidate.getTypeId() | 0x100000) == candidate
										.getTypeId()
										? null
										: candidate;
					} else if (SceneMath.weightedDistance(best, current) < SceneMath
							.weightedDistance(candidate, current)) {
						target = best;
					} else {
						target = candidate;
					}
				} else {
					target = candidate;
				}

				TargetSelector.target = target;
				// StoredUnits owned by the player are also discarded, so they are not picked.
				if (TargetSelector.target == current
						|| TargetSelector.target != null
								&& TargetSelector.target instanceof StoredUnit
								&& ((StoredUnit) TargetSelector.target).ownerId == PlayerUnit
										.getInstance().nodeId) {
					TargetSelector.target = null;
				}
			}

			// A final pick beyond squared distance 1600 is discarded. A 0x100000 pick gets its
			// action event at once without the marker; others get only the marker.
			if (TargetSelector.target != null
					&& SceneMath.distanceSquared(TargetSelector.target,
							current) > 1600) {
				TargetSelector.target = null;
			} else if (TargetSelector.target != null) {
				if ((TargetSelector.target.getTypeId() | 0x100000) == TargetSelector.target
						.getTypeId()) {
					if (oppositeFaction
							&& (TargetSelector.target.getTypeId()
									| 0x1000000) == TargetSelector.target
									.getTypeId()) {
						TargetSelector.target.handleEvent(36, current,
								null);
					} else {
						TargetSelector.target.handleEvent(12289, current,
								null);
					}
				} else {
					TargetSelector.target.handleEvent(14, current,
							this.targetMarker);
				}
			}

			// Picking the same target twice in a row sends the action event as well as the marker. A
			// 0x100000 target has had its action event above already.
			if (TargetSelector.target != null
					&& this.previousTarget == TargetSelector.target
					&& (TargetSelector.target.getTypeId() | 0x100000) != TargetSelector.target
							.getTypeId()) {
				TargetSelector.target.handleEvent(14, current,
						this.targetMarker);
				if (oppositeFaction
						&& (TargetSelector.target.getTypeId()
								| 0x1000000) == TargetSelector.target
								.getTypeId()) {
					TargetSelector.target.handleEvent(36, current,
							null);
				} else {
					TargetSelector.target.handleEvent(12289, current,
							null);
				}

			}

		}
	}

	public final void handleEvent(int event, EventHandler source,
			Object payload) {
		// 4098 and 4104 both stop the player's attack and rerun updateTarget, and only 4104 passes
		// oppositeFaction as true.
		switch (event) {
			case 4098 : {
				PlayerUnit.getInstance().attacking=  false;
				this.current.canAct= true;
				this.updateTarget(false);
				break;
			}
			case 4101 : {
				if (TargetSelector.target == null) {
					this.updateTarget(false);
					break;
				}

				// Cycling starts just after the target's index and wraps modulo count: with 5
				// objects and the target at index 3, it tries 4, 0, 1, 2, 3.
				int startIndex = this.renderSet.animatedObjects.indexOf(TargetSelector.target, 0);
				int count = this.renderSet.animatedObjects.size();
				TargetSelector.target.handleEvent(15, this, null);

				// cycle to the next object in range
				for (int i = 1; i <= count; ++i) {
					TargetSelector.target = (SceneNode) this.renderSet.animatedObjects.get((startIndex + i) % count);
					// The first node within squared distance 1600 that lacks bit 0x100000 gets the
					// marker and sets pendingSwitch; if none qualifies, target ends up null.
					if (TargetSelector.target == null
							|| SceneMath.distanceSquared(TargetSelector.target, current) <= 1600) {
						if (TargetSelector.target == null
								|| (TargetSelector.target.getTypeId() | 1048576) != TargetSelector.target
										.getTypeId()) {
							if (TargetSelector.target != null) {
								TargetSelector.target.handleEvent(14, this,
										this.targetMarker);
								this.pendingSwitch = true;
								return;
							}

							continue;
						}

						TargetSelector.target = null;
						continue;
					}

					TargetSelector.target = null;
				}
				break;
			}
			case 4102 : {
				// Steps the label mode through 0 to 3, shows its label with 4 passed to
				// showMessage, and applies the filter again.
				SplashScreen.labelMode = (byte) ((SplashScreen.labelMode + 1) % 4);

				GameCanvas.showMessage(this.filterLabels[SplashScreen.labelMode],
						4);
				this.refreshTargets();
				break;
			}
			case 4104 : {
				PlayerUnit.getInstance().attacking = false;
				this.current.canAct = true;
				this.updateTarget(true);
				break;
			}
		}

	}

	/**
	 * Modes 0 and 1, and any unknown mode, show everything. Mode 2 shows nodes with bit 0x1000000
	 * or StoredUnits owned by another node. Mode 3 shows current, nodes with bit 0x1000000, and
	 * nodes lacking bit 0x10 unless they are StoredUnits not owned by the player.
	 */
	private static boolean passesFilter(SceneNode unit) {
		switch ((int) SplashScreen.labelMode) {
			case 0 : {
				return true;
			}
			case 1 : {
				return true;
			}
			case 2 : {
				if ((unit.getTypeId() | 0x1000000) == unit
						.getTypeId()) {
					return true;
				} else if (unit instanceof StoredUnit
						&& ((StoredUnit) unit).ownerId != PlayerUnit
								.getInstance().nodeId) {
					return true;
				}

				return false;
			}
			case 3 : {
				if (unit == current) {
					return true;
				} else if ((unit.getTypeId() | 0x10) != unit.getTypeId() && (!(unit instanceof StoredUnit) || (((StoredUnit) unit)).ownerId == PlayerUnit.getInstance().nodeId)
						|| (unit.getTypeId() | 0x1000000) == unit.getTypeId()) {
					return true;
				} else {
					return false;
				}
			}
			default : {
				return true;
			}
		}
	}

	/**
	 * Applies the filter again to each listed object; a target that became hidden gets event 15
	 * but remains the target.
	 */
	public final void refreshTargets() {
		if (this.objects != null) {
			for (int i = 0; i < this.objects.size(); ++i) {
				SceneNode node;
				(node = (SceneNode) this.objects.get(i)).setSelected(passesFilter(node));
			}
		}

		if (target != null && !target.isSelected()) {
			target.handleEvent(15, this, null);
		}

	}
}
