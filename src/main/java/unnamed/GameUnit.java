/*
 * Drives one unit in an M3G scene: a Group root holds a Mesh and its scale, tint and texture from
 * a ResourceTable record, weapon attachments hung on mesh parts, optional effect nodes and an
 * optional sub unit. Each update() runs one step of the current order (path walk, point walk,
 * straight walk or chase), re-requests the current state through setAction, then moves the
 * AnimationController over the window that enterState read from frameTable. handleEvent is the
 * entry point for commands, targets, effects and animation-track loading. pos holds the position
 * plus a yaw, and transformReset with extraRotation lets syncTransform rebuild the root transform
 * after a facing change. setModel must run before state windows exist; states requested earlier
 * are kept and replayed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class GameUnit extends unnamed.SceneNode {
  protected Mesh mesh;
  /**
   * Parent of the mesh, the sub unit and any child nodes not hung on a mesh part; translation and
   * yaw are applied here, not to the mesh.
   */
  protected Group root = new Group();
  private boolean active;
  protected ChaseCamera controller;
  /**
   * offsetX and offsetZ are added to x and z before every terrain query (height, grid cell, line
   * of sight), so the terrain is sampled at (x - 5, z + 5).
   */
  private int offsetX = -5;
  private int offsetZ = 5;
  /**
   * Indices 0 to 2 are the world position; index 3 is the yaw in degrees kept by rotateY and
   * syncTransform, held within -360 to 360.
   */
  private float pos[];
  /**
   * Bit set tested as (flags | bit) == flags: 0x80 is set while in state 11, 0x200 stops ground
   * snapping, and 16, 65536 and 16777216 pick the reply built by createMessage.
   */
  public int flags;
  protected float speed = 0.0f;
  protected float speedScale;
  /**
   * Every node whose update() is forwarded each frame; attachments is the subset that
   * cleanupAttachments removes.
   */
  private ObjectList children = new ObjectList();
  private ObjectList attachments = new ObjectList();
  public int facing;
  /**
   * Grid cell of pos; runAiStep compares tile[1] with a path cell's column and tile[0] with its
   * row.
   */
  public short tile[] = new short[2];
  private float targetX;
  private float targetZ;
  /**
   * GridCell list filled by TerrainRenderer.findPath; it is walked from the last element, which is
   * removed once reached.
   */
  private ObjectList path = new ObjectList();
  /**
   * -1 means no order; update maps order 0 to runAiStep(1), 1 to runAiStep(0), and 2 and 3 to
   * themselves.
   */
  protected int order = -1;
  private AnimatedMeshNode effect;
  private AnimatedMeshNode auraEffect;
  protected GameUnit owner;
  /**
   * Deferred event: when a walk or chase ends, its index and value are replayed through
   * handleEvent with owner as the sender.
   */
  private unnamed.Slot command;
  /**
   * State requested during the current frame; update commits it to currentState and then resets it
   * to 99, meaning nothing was requested.
   */
  protected int nextState;
  protected ResourceTable unitTable;
  public Hashtable items;
  public byte faction = -1;
  public byte rank;
  public byte level;
  public short spawnId;
  public int hpMax;
  public int hp;
  public int atkMax;
  public int atk;
  public int defMax;
  public int def;
  public float attackRange = 100.0f;
  public float strikePeriod = 1.0f;
  protected float strikeTimer = Float.MAX_VALUE;
  public byte animClass = -1;
  public short ext[];
  public String name2 = "";
  public String description = "";
  public static int unitCount;
  public static int globalTick;
  public int groupId;
  /**
   * Select list from the record: index 0 is the mesh id, 1 the record sent when the mesh has no
   * tracks, and from index 2 on, pairs of window start and length that enterState picks per state.
   */
  public short[] frameTable;
  /**
   * Unit record: [0] and [1] form the vertex colour, [2] the attachment id, [3] the select list,
   * [4] the texture (-1 for none), [8] the default animClass and [9] the scale in percent.
   */
  private short[] statRow;
  public boolean hasSub;
  protected GameUnit subUnit;
  public boolean isMarked;
  public boolean isHidden;
  public boolean isLocked;
  protected boolean pendingEvent;
  public long lastTime;
  public byte moveMode;
  public boolean gatherable;
  /** Portrait sprite id of a gatherable unit in the target card; no record sets it. */
  public short portraitId;
  private short modelIndex;
  public short modelKey;
  public short scaleBonus;
  public float scale = -1.0f;
  /**
   * Template built once for every unit; each textured mesh gets a duplicate so textures stay per
   * mesh.
   */
  private static Appearance sharedAppearance;
  public short statsData[];
  /**
   * Maps (status[5] - 1) / 15 to an animClass, so status[5] must lie between 1 and 90 to index
   * these six entries.
   */
  private byte[] animMap;
  protected boolean skipCheck;
  public float angle;
  /**
   * Yaw carried over from a facing change; syncTransform re-applies it once transformReset is set
   * and then zeroes it.
   */
  private float extraRotation;
  public boolean isDying;
  /**
   * State asked for before frameTable existed; setModel replays it.
   */
  private int pendingState;
  public boolean canAct = true;
  /**
   * Seconds since the current animation window started; compared in milliseconds with animEnd.
   */
  private float stateTime;
  /**
   * When true, the next in-window update rewinds the controller to animStart.
   */
  private boolean needsAnim;
  public int currentState;
  /**
   * Seconds since the current strike cycle began; compared with strikePeriod and the per-class hit
   * times.
   */
  private float actionTime;
  protected int clock;
  /**
   * attackFired and skillFired let the hit effect and the class 3 skill effect fire once per
   * strike cycle.
   */
  private boolean attackFired;
  private boolean skillFired;
  public boolean restart;
  /**
   * Cleared by the preview (SceneRenderer) before it mounts the model; nothing reads it.
   */
  public boolean playing;
  private boolean transformReset;
  /**
   * Number of point-walk steps taken; at 60 the unit is placed on the target.
   */
  private int stepCount;

  private float tmpPos[] ;
  /**
   * Raw track data from event 12291; while non-null, further 12291 events are ignored.
   */
  public byte[] animData;
  private Transform tmpTransform;
  private byte animCount;
  private byte[] animFrameCounts;
  /**
   * Length of the window in milliseconds, used both as the loop length and as the active interval
   * added to the clock.
   */
  private int animEnd;
  /**
   * Start position of the window on the controller's timeline.
   */
  private int animStart;
  private boolean animLoop;
  private ObjectList animTracks = new ObjectList();
  AnimationController animController;
  private float animLength;
  public int lastState;
  
  /**
   * Starts with no model: the state fields are reset, objectType becomes flags and a new
   * controller is made, which setModel may later replace with the mesh's own.
   */
  public GameUnit(boolean anim, int objectType) {
    tmpPos = new float[3];
    animMap = new byte[]{3, 4, 5, 0, 1, 2};
    pendingState = -1;
    needsAnim = true;
    currentState = -1;
    restart = false;
    tmpTransform = new Transform();
    
    flags = objectType;
    active = true;
    this.pos = new float[4];
    unitTable = unnamed.ResourceTable.getInstance();
    this.setVisible(true);
    
    this.animController = new AnimationController();
  }
  
  /**
   * Setting action -1 first moves the unit out of its current state, so exit actions such as the
   * state-11 effect run before the nodes go.
   */
  public final void clearNodes() {
    this.setAction(-1);
    int childCount = root.getChildCount();
    // The count is read once and index 0 is removed each time, because every removal shifts the
    // remaining children down.
    for (int i = 0; i < childCount; i++) {
      root.removeChild(root.getChild(0));
    }
  }
  
  /**
   * Only records the key and queues this unit on GraphicsCache.pendingUnits; no model is built
   * here.
   */
  public final void setModelKey(short modelKey) {
    this.modelKey = modelKey;
    unnamed.GraphicsCache.pendingUnits.add(this);
  }
  
  /**
   * Keys -10 to -1 become model indexes 0 to 9, and others are kept; for example, -7 gives 3,
   * which applyStatus uses to choose sprite maps. The record lookup still uses the raw key.
   */
  public final void setModel(short recordKey) {
    if (recordKey >= -10 && recordKey < 0) {
      this.modelIndex = (short)(recordKey + 10);
    } else {
      this.modelIndex = recordKey;
    }
    
    this.statRow = this.unitTable.findRecord(recordKey);
    
    // With no record, nothing else changes and any old mesh stays.
    if (this.statRow == null) {
      return;
    }
    
    this.frameTable = this.unitTable.findSelectList((byte)statRow[3]);
    
    // Action 99 comes first so that currentState differs from the pending state and setAction
    // really enters it; the pending state is only ever 3, 4, 9, 11 or 16.
    if (this.pendingState != -1) {
      this.setAction(99);
      this.setAction(this.pendingState);
    }
    
    if (this.mesh != null) {
      this.root.removeChild((Node)this.mesh);
    }
    
    // An animClass already set, for example by applyStatus, is kept over the record's default.
    if (this.animClass == -1) {
      this.animClass = (byte)this.statRow[8];
    }
    
    this.mesh = unnamed.GraphicsCache.getMesh(this.frameTable[0]);
    
    // statRow[0] gives the high 16 bits and statRow[1] the low 16; for example, 0x00FF and 0x8000
    // give 0x00FF8000.
    int vertexColor = (this.statRow[0] & 0xFFFF) << 16 | this.statRow[1] & 0xFFFF;
    // Percent to factor: statRow[9] = 120 with scaleBonus = 10 gives 1.3.
    this.scale = 0.01f * (this.statRow[9] + this.scaleBonus);
    this.mesh.scale(this.scale, this.scale, this.scale);
    this.mesh.getVertexBuffer().setDefaultColor(vertexColor);
    this.root.addChild((Node)this.mesh);
    this.mesh.setUserObject(this.root.getUserObject());
    // The mesh is turned 180 degrees about Y inside the root, so the root's yaw and the model's
    // facing differ by half a turn.
    this.mesh.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
    this.mesh.setPickingEnable(true);
    

    // Only records with a texture id replace the appearance; otherwise the mesh keeps the one it
    // came with.
    if (this.statRow[4] != -1) {
      Texture2D texture = unnamed.GraphicsCache.instance.buildTexture2(this.statRow);
      
      
      // In M3G, blending 68 is CompositingMode.REPLACE, culling 160 is PolygonMode.CULL_BACK and
      // shading 164 is SHADE_FLAT; texels with alpha below 0.5 are dropped.
      if (sharedAppearance == null) {
        sharedAppearance = new Appearance();
        
        CompositingMode cm = new CompositingMode();
        cm.setAlphaThreshold(0.5F);
        cm.setBlending(68);
        
        PolygonMode pm = new PolygonMode();
        pm.setCulling(160);
        pm.setShading(164);
        pm.setPerspectiveCorrectionEnable(false);
        
        sharedAppearance.setCompositingMode(cm);
        sharedAppearance.setPolygonMode(pm);
      }
      
      
      Appearance appearance = (Appearance)sharedAppearance.duplicate();
      
      
      if (texture != null) {
        appearance.setTexture(0, texture);
      }
      
      
      this.mesh.setAppearance(0, appearance);
    }
    
    // Attachments of the previous model are removed before the new ones are hung on the new mesh.
    cleanupAttachments();
    
    // Part choice by animClass: class 2 hangs one copy on part 119, class 5 hangs copies on both
    // 119 and 124, and any other class hangs one on 124.
    if (this.statRow[2] != 0) {
      Attachment leftAttach = new Attachment(this.statRow[2], null, 0, false);
      
      if (this.animClass == 2) {
        addAttachment(leftAttach, 119);
      }
      else if (this.animClass == 5) {
        addAttachment(leftAttach, 119);
        Attachment rightAttach = new Attachment(this.statRow[2], null, 0, false);
        addAttachment(rightAttach, 124);
      }
      else {
        addAttachment(leftAttach, 124);
      }
    }
    
    // A mesh with no tracks on part 102 clears animData so that a later 12291 event is accepted,
    // and sends the record named by frameTable[1] to this unit.
    if (this.mesh.find(102) == null || this.mesh.find(102).getAnimationTrackCount() == 0) {
      
      this.animData = null;
      this.unitTable.sendRecord(this, this.frameTable[1]);
    }
    else if (this.mesh.find(102) != null) {
      // Otherwise the mesh's own controller is used, so state windows drive the built-in
      // animation.
      this.animController = this.mesh.find(102).getAnimationTrack(0).getController();
    }
    
    // A dying unit is sent through 99 into 11, which makes enterState use the short final window.
    if (this.isDying) {
      this.setAction(99);
      this.setAction(11);
      return;
    } 
    // Re-enters the last requested state so its window is read from the new frameTable.
    this.enterState(this.nextState);
  }

  public final void setStats(short[] stats) {
    this.statsData = stats;
  }

  /**
   * The class comes from status[5]: 17 gives (17 - 1) / 15 = 1, and animMap[1] = 4. status[5] is
   * then replaced by its Theme.tileIndexTable entry, which serves as the attachment id.
   */
  public final void applyStatus(short[] status) {
    byte cls = animMap[(status[5] - 1) / 15];
      if (cls != this.animClass) {
          this.animClass = cls;
      }
      status[5] = (short)Theme.tileIndexTable[status[5]];
      
    if (status != null) {
        // Model indexes 0 to 5 choose a set of four sprite maps; any other index leaves the first
        // slots as they are.
        switch (this.modelIndex) {
            case 0: status = remapShorts(status, Theme.spriteMapA, Theme.spriteMapE, Theme.spriteMapI, Theme.spriteMapM); break;
            case 1: status = remapShorts(status, Theme.spriteMapA, Theme.spriteMapE, Theme.spriteMapI, Theme.spriteMapM); break;
            case 2: status = remapShorts(status, Theme.spriteMapC, Theme.spriteMapG, Theme.spriteMapK, Theme.spriteMapO); break;
            case 3: status = remapShorts(status, Theme.spriteMapB, Theme.spriteMapF, Theme.spriteMapJ, Theme.spriteMapN); break;
            case 4: status = remapShorts(status, Theme.spriteMapB, Theme.spriteMapF, Theme.spriteMapJ, Theme.spriteMapN); break;
            case 5: status = remapShorts(status, Theme.spriteMapD, Theme.spriteMapH, Theme.spriteMapL, Theme.spriteMapP); break;
        }

      // The same array, changed in place, is kept in ext and passed to the texture builder.
      this.ext = status;
      Texture2D texture = unnamed.GraphicsCache.instance.buildTexture(status);
      
      if (this.mesh != null) {
        // A new, plain Appearance is used here, without the shared compositing and polygon
        // settings that setModel applies.
        Appearance appearance = new Appearance();
        
        if (texture != null) {
          appearance.setTexture(0, texture);
        }
        
        this.mesh.setAppearance(0, appearance);
        cleanupAttachments();
        
        // Attachments follow the same part rules as setModel and are added only when the mapped id
        // is positive.
        if (status[5] > 0) {
          Attachment leftAttach = new unnamed.Attachment(status[5], null, 0, false);
          
          if (this.animClass == 2) {
            addAttachment(leftAttach, 119);
            
            return;
          } 
          
          if (this.animClass == 5) {
            addAttachment(leftAttach, 119);
            
            Attachment rightAttach = new unnamed.Attachment(status[5], null, 0, false);
            addAttachment(rightAttach, 124);
            
            return;
          } 
          
          addAttachment(leftAttach, 124);
        } 
      } 
    } 
  }
  
  /**
   * Each value is wrapped by its map's length, so 13 with a 10-entry map reads entry 3. The order
   * matters: data[1] is copied into data[6] before data[1] is overwritten from data[2], and
   * data[2] from data[3].
   */
  private static short[] remapShorts(short[] data, byte[] map1, byte[] map2, byte[] map3, byte[] map4) {
    data[0] = (short)map1[data[0] % map1.length];
    data[6] = (short)map2[data[1] % map2.length];
    data[1] = (short)map3[data[2] % map3.length];
    data[2] = (short)map4[data[3] % map4.length];
    return data;
  }
  
  public final void setMoveSpeed(float speed) {
    this.speed = speed;
  }
  
  /**
   * The height is taken at the offset point, and the tile is recomputed at once so path walking
   * starts from the new cell.
   */
  public final void setPosition(int x, int z) {
    this.pos[0] = x;
    this.pos[1] = unnamed.TerrainRenderer.heightAt(x + this.offsetX, z + this.offsetZ);
    this.pos[2] = z;
    
    this.tile = unnamed.TerrainRenderer.toGridCell(this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ);
    
    this.root.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
  }
  
  private void snapToGround() {
    // Units with bit 0x200 keep their height; the sub unit made by event 27 has flags 512, which
    // is that bit.
    if ((this.flags | 0x200) == this.flags) {
      return;
    }
    
    this.pos[1] = unnamed.TerrainRenderer.heightAt(this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ);
    this.root.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
  }

  public final int getState() {
    return this.currentState;
  }

  public final int getOrder() {
    return this.order;
  }
  
  /**
   * Each call puts the unit, and its sub unit, into state 100 for this frame only; update drops
   * back to 101 on any frame without a move.
   */
  public final void moveBy(float dx, float dz) {
    this.setAction(100);
    
    if (this.hasSub) {
      this.subUnit.setAction(100);
    }
    
    // Probe length: speed 60 and speedScale 0.05 give 3, so dx = -2.1 probes x by -3.
    float offset = this.speed * this.speedScale;
    // Only the sign of dx and dz is used for the single-axis probes, and a value within 0.1 of
    // zero gives no step on that axis. The probe length is one step of speed times speedScale.
    float moveX = (dx > 0.1D) ? offset : (dx < -0.1D) ? -offset : 0.0F;
    float moveZ = (dz > 0.1D) ? offset : (dz < -0.1D) ? -offset : 0.0F;
    
    // First tries the full move from the current point to the destination; skipCheck skips the
    // test entirely, as moveTo needs.
    if (unnamed.TerrainRenderer.hasLineOfSight((this.pos[0] + dx) + this.offsetX, (this.pos[2] + dz) + this.offsetZ, this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ) || this.skipCheck) {
      
      // With a camera, the controller moves the shared pos array and its result sets
      // SplashScreen.showWait; without one, pos is changed directly.
      if (this.controller != null) {
        boolean success = this.controller.move(0.0F, dx, dz, this.pos);
        
        if (success) {
          main.SplashScreen.showWait = false;
        } else {
          main.SplashScreen.showWait = true;
        } 
      } else {
        
        this.pos[0] += dx;
        this.pos[2] += dz;
      } 
    } else if (unnamed.TerrainRenderer.hasLineOfSight(this.pos[0] + this.offsetX, this.pos[2] + moveZ + this.offsetZ, this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ)) {
      
      // Sliding along z: the probe decides only whether z may change; the controller moves by
      // moveZ, while the direct path adds the full dz.
      if (this.controller != null) {
        boolean success = this.controller.move(0.0F, 0.0F, moveZ, this.pos);
        
        if (success) {
          main.SplashScreen.showWait = false;
        } else {
          main.SplashScreen.showWait = true;
        } 
      } else {
        
        this.pos[2] += dz;
      }
    
    }
    else if (unnamed.TerrainRenderer.hasLineOfSight(this.pos[0] + moveX + this.offsetX, this.pos[2] + this.offsetZ, this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ)) {
      
      // Last try slides along x; if all three tests fail, the unit stays where it is.
      if (this.controller != null) {
        boolean success = this.controller.move(0.0F, moveX, 0.0F, this.pos);
        
        if (success) {
          main.SplashScreen.showWait = false;
        } else {
          main.SplashScreen.showWait = true;
        } 
      } else {
        
        this.pos[0] += dx;
      } 
    } 
    
    // The height is taken again after every attempt, blocked or not, so the root always sits on
    // the terrain.
    float height = unnamed.TerrainRenderer.heightAt(this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ);
    this.pos[1] = height;
    
    this.root.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
  }
  
  /**
   * A null camera only detaches; otherwise the camera is aimed, reset and moved by zero so it
   * matches pos at once.
   */
  public final void setController(ChaseCamera camera, float distance) {
    this.controller = camera;
      if (camera == null) {
          return;
      }
      else {
          camera.setTarget(this, distance);
          camera.resetView();
          camera.move(0.0F, 0.0F, 0.0F, this.pos);
      }
  }
  
  /**
   * Only one wrap is done: 350 + 20 gives 10. The root is not turned here; syncTransform applies
   * angle later through rotateY, while the camera turns now by the delta.
   */
  public final void turn(float angle) {
    this.angle = this.angle + angle;
    
    if (this.angle >= 360.0F) {
      this.angle = this.angle - 360.0F;
    } else if (this.angle <= -360.0F) {
      this.angle = this.angle + 360.0F;
    } 
    
    if (this.controller != null) {
      this.controller.move(angle, 0.0F, 0.0F, this.pos);
    }
  }
  
  public final void rotateY(float angle) {
    this.pos[3] = this.pos[3] + angle;
    
    if (this.pos[3] >= 360.0F) {
      this.pos[3] = this.pos[3] - 360.0F;
    } else if (this.pos[3] <= -360.0F) {
      this.pos[3] = this.pos[3] + 360.0F;
    } 
    
    // The root is turned by the delta only, so pos[3] must stay equal to the yaw already on the
    // root.
    this.root.postRotate(angle, 0.0F, 1.0F, 0.0F);
  }
  
  public final void markDying() {
    this.isDying = true;
  }
  
  /**
   * The state is entered only on a change, but nextState is always set; re-requesting the same
   * state each frame is what keeps it alive in update.
   */
  public void setAction(int state) {
    if (state != this.currentState) {
      // Leaving state 11 for anything else spawns effect 15 and clears the dying mark and bit
      // 0x80.
      if (this.currentState == 11 && state != 11) {
        AnimationManager.getInstance().spawnFrom(this, 15, true);
        this.isDying = false;
        this.flags &= ~0x80;
      } 
      
      // Effect 4, started by state 5, is stopped unless the unit goes straight into state 11.
      if (this.currentState == 5 && state != 11) {
        AnimationManager.getInstance().stopById(4);
      }
      
      this.enterState(state);
    } 
    
    this.nextState = state;
  }
  
  protected final void enterState(int state) {
    // Before a model exists, only states 3, 4, 9, 11 and 16 are remembered; other requests are
    // dropped.
    if (this.frameTable == null) {
        if (state == 11 || state == 9 || state == 16 || state == 4 || state == 3)
            this.pendingState = state;
      return;
    } 
    // The selected unit cannot restart its strike while canAct is false; the window plays out once
    // instead.
    if (this == TargetSelector.current && state == 103 && !this.canAct) {
      this.animLoop = false;
      this.needsAnim = false;
      
      return;
    } 
    // Every entered state restarts its window from the beginning.
    this.stateTime = 0.0F;
    this.needsAnim = true;
    
    // Each case sets the window from a frameTable pair; with a sub unit, the sub unit is put into
    // 101 and a different pair is used.
    switch (state) {
      case 0:
        this.root.setRenderingEnable(true);
        setSelected(true);
        AnimationManager.getInstance().stopById(16);
        AnimationManager.getInstance().stopById(4);
        
        break;
      
      // States 3 and 4 hide and deselect the unit, drop its effects, re-enable input and set the
      // yaw again, then print a message.
      case 3:
      case 4:
        this.root.setRenderingEnable(false);
        setSelected(false);
        
        clearEffects();
        releaseEffect();
        
        main.GameCanvas.instance.setInputEnabled(true);
        syncTransform(0);
        this.facing = 0;
        System.out.println("\u8f6c\u5230\u6218\u8f66" + this.currentState);
        break;
      
      case 5:
        this.animLoop = true;
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[14];
          this.animEnd = this.frameTable[15];
        } else {
          this.animStart = this.frameTable[2];
          this.animEnd = this.frameTable[3];
        }
        AnimationManager.getInstance().spawnFrom(this, 4, false);
        break;
      
      case 6:
        System.out.println("\u8f6c\u5230\u541f\u5531\u72b6\u6001" + this.currentState);
        this.animLoop = true;
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[12];
          this.animEnd = this.frameTable[13];
        } else {
          this.animStart = this.frameTable[8];
          this.animEnd = this.frameTable[9];
        } 
        
        break;
      case 9:
      // A negative class counts as 0. The pair is 16 + 2 * cls, so class 3 uses frameTable[22] and
      // [23]. strikePeriod is the length minus 100 ms, so 1200 gives 1.1 s.
      case 16: {
        byte cls = this.animClass;
        if (this.animClass < 0) {
          cls = 0;
        }
        this.animLoop = true;
        
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[28 + (cls << 1)];
          this.animEnd = this.frameTable[28 + (cls << 1) + 1];
          this.strikePeriod = (this.animEnd - 100) * 0.001f;
        } else {
          this.animStart = this.frameTable[16 + (cls << 1)];
          this.animEnd = this.frameTable[16 + (cls << 1) + 1];
          this.strikePeriod = (this.animEnd - 100) * 0.001f;
        } 
        
        break;
      }
      
      // State 11 clears the order and sets bit 0x80. A dying unit plays only the last 300 ms:
      // start 2000 and length 1500 give start 3200 and length 300.
      case 11:
        this.setOrder(-1);
        this.flags |= 0x80;
        
        if (this.isDying) {
          this.animStart = this.frameTable[6] + this.frameTable[7] - 300;
          this.animEnd = 300;
        } else {
          this.animStart = this.frameTable[6];
          this.animEnd = this.frameTable[7];
        } 
        
        this.animLoop = false;
        
        break;
      
      // Only spawns effect 16; the window from the previous state is left as it was.
      case 15:
        AnimationManager.getInstance().spawnFrom(this, 16, false);
        break;
      
      case 100:
        this.animLoop = true;
        
        if (this.hasSub) {
          this.animStart = this.frameTable[10];
          this.animEnd = this.frameTable[11];
          this.subUnit.setAction(100);
        } else {
          this.animStart = this.frameTable[4];
          this.animEnd = this.frameTable[5];
        } 
        
        break;
      
      case 101:
        this.animLoop = true;
        
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[14];
          this.animEnd = this.frameTable[15];
        } else {
          this.animStart = this.frameTable[2];
          this.animEnd = this.frameTable[3];
        } 
        
        break;
      
      
      // Uses the same window and strike period as states 9 and 16.
      case 103: {
        byte cls = this.animClass;
        
        if (this.animClass < 0) {
          cls = 0;
        }
        
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[28 + (cls << 1)];
          this.animEnd = this.frameTable[28 + (cls << 1) + 1];
          this.strikePeriod = (this.animEnd - 100) * 0.001f;
        } else {
          this.animStart = this.frameTable[16 + (cls << 1)];
          this.animEnd = this.frameTable[16 + (cls << 1) + 1];
          this.strikePeriod = (this.animEnd - 100) * 0.001f;
        } 
        
        // When canAct is already false, the method returns here, so no exit action runs and
        // currentState is not updated.
        if (!this.canAct) {
          return;
        }
        
        this.canAct = false;
        // The selected unit plays the strike once, while other units loop it.
        if (this == TargetSelector.current) {
          this.animLoop = false;
          break;
        } 
        this.animLoop = true;
        break;
      }
      
      case 104:
        this.animLoop = true;
        if (this.hasSub) {
          this.subUnit.setAction(101);
          this.animStart = this.frameTable[14];
          this.animEnd = this.frameTable[15];
          break;
        } 
        this.animStart = this.frameTable[2];
        this.animEnd = this.frameTable[3];
        break;
    } 
    
    
    // Exit actions of the state being left: leaving 6 stops effect 18, and leaving 104 sends event
    // 25 to the owner so it leaves 104 too.
    switch (this.currentState) {
      case 6:
        AnimationManager.getInstance().stopById(18);
        break;
      
      case 104:
        if (this.owner != null) {
          this.owner.handleEvent(25, this, null);
        }
        break;
    } 
    
    this.currentState = state;
  }
  
  /**
   * The aura is put into the arena only when it is not yet in the scene and this unit is selected.
   */
  private void attachEffect(AnimatedMeshNode node) {
    if (node.getNativeNode().getParent() == null && this.isSelected()) {
      Arena.getInstance().addObject(node, true);
    }
  }
  
  public final void setSelected(boolean selected) {
    super.setSelected(selected);
    
    if (selected && this.auraEffect != null) {
      attachEffect(this.auraEffect);
      this.auraEffect.handleEvent(8194, this, this.pos);
    } else if (this.auraEffect != null) {
      Arena.getInstance().removeObject(this.auraEffect);
    } 
  }
  
  /**
   * Attachments are only switched off here; they stay on the mesh until cleanupAttachments runs.
   */
  public final void clearEffects() {
    if (this.auraEffect != null) {
      Arena.getInstance().removeObject(this.auraEffect);
    }
    
    this.auraEffect = null;
    
    for (int i = 0; i < this.attachments.size(); i++) {
      final unnamed.Attachment attachment = (unnamed.Attachment)this.attachments.get(i);
      attachment.setActive(false);
    } 
  }
  
  public final void releaseEffect() {
    if (this.effect != null) {
      // The user object is cleared before the effect is removed from the arena.
      this.effect.getNativeNode().setUserObject(null);
      Arena.getInstance().removeObject(this.effect);
    } 
    
    this.effect = null;
  }
  
  
  /**
   * The steps run in a fixed order: the order step moves the unit and may request states, then the
   * current state is re-requested, then nextState is committed, and only then is the animation
   * window advanced.
   */
  public void update(int animTime, float dt) {
    this.clock = animTime;
    // speedScale is set to this frame's dt before the order step, so each step moves speed times
    // dt.
    this.tile = unnamed.TerrainRenderer.toGridCell(this.pos[0] + this.offsetX, this.pos[2] + this.offsetZ);
    this.speedScale = dt;
    
    switch (this.order) {
      case 0:
        runAiStep(1);
        break;
      
      case 1:
        runAiStep(0);
        break;
      
      case 2:
        runAiStep(2);
        break;
      
      case 3:
        runAiStep(3);
        break;
    } 
    
    // Animated attachments are switched off every frame; only state 103 below switches them back
    // on.
    if (!this.attachments.isEmpty() && this.isVisible()) {
      for (int i = 0; i < this.attachments.size(); i++) {
        final Attachment attachment = (Attachment)this.attachments.get(i);
        
        if (attachment.isAnimated()) {
          attachment.setActive(false);
        }
      } 
    }
    
    // Re-requesting the current state only refreshes nextState, since setAction skips enterState
    // when the state is the same. States 0, 100 and 101 are not listed, so they last only while
    // something requests them.
    switch (this.currentState) {
      case 3:
        setAction(3);
        break;
      case 4:
          setAction(4);
          break;
      
      case 5:
        this.setAction(5);
        break;
      
      case 6:
        this.setAction(6);
        break;
      
      case 9:
        this.setAction(9);
        break;
      
      case 11:
        this.setAction(11);
        this.snapToGround();
        break;
      
      
      case 16:
        this.setAction(16);
        break;
      
      
      // The strike goes on only while the owner exists and is not in state 11; otherwise the unit
      // falls back to 101 and any skill effect is stopped.
      case 103:
        if (!this.attachments.isEmpty()) {
          for (int i = 0; i < this.attachments.size(); i++) {
            final Attachment attachment = (Attachment)this.attachments.get(i);
            
            attachment.setActive(true);
          } 
        }
        
        if (this.owner != null && this.owner.currentState != 11) {
          this.setAction(103);
          
          if (this.hasSub) {
            this.subUnit.setAction(101);
          }
          
          break;
        } 
        this.setAction(101);
        
        if (this.skillFired) {
          this.skillFired = false;
          AnimationManager.getInstance().stopById(18);
        } 
        
        break;
      
      
      case 104:
        this.setAction(104);
        this.snapToGround();
        break;
    } 
    
    // Nothing was requested this frame, so the unit goes to 101 and is snapped to the ground.
    if (this.nextState == 99) {
      this.setAction(101);
      this.snapToGround();
      
      // When the owner has bit 0x1000000, event 36 makes the owner send this unit a new command
      // and chase order and set pendingEvent again, so the exchange repeats.
      if (this.pendingEvent && this.owner != null && this.owner.currentState != 11 && (this.owner.flags | 0x1000000) == this.owner.flags) {
        this.owner.handleEvent(36, this, this);
      } else {
        this.pendingEvent = false;
      } 
    } 
    
    // currentState follows the request, and nextState is reset to 99 for the next frame.
    this.currentState = this.nextState;
    this.nextState = 99;
    
    this.stateTime += dt;
    this.actionTime += dt;
    
    int time = (int)(this.stateTime * 1000.0F);
    
    // A looping window that has run out restarts at the overshoot: with animEnd 800 and time 850,
    // the phase is 50 and the controller runs from animStart + 50 until clock + 751.
    if (this.animLoop && time >= this.animEnd && this.isVisible()) {
      this.stateTime = 0.0F;
      
      // animEnd 0 is raised to 1 so the modulo below has no zero divisor.
      if (this.animEnd == 0) {
        this.animEnd = 1;
      }
      
      int phase = time % this.animEnd;
      this.animController.setPosition(this.animStart + phase, this.clock);
      this.animController.setActiveInterval(this.clock, this.clock + this.animEnd - phase + 1);
      
      if (this.mesh != null && this.isVisible()) {
        this.mesh.animate(this.clock);
      } else {
        this.stateTime = 0.0F;
      } 
      
      if (this.skillFired) {
        this.skillFired = false;
        AnimationManager.getInstance().stopById(18);
      } 
    } else if (time < this.animEnd && this.isVisible()) {
      // Inside the window, state 103 times the strike cycle, and the hit effects below fire once
      // per cycle.
      if (this.currentState == 103) {
          // A strike cycle ends when actionTime reaches strikePeriod. The flags are cleared so
          // the hit below can fire again in the next cycle.
          if (this.actionTime >= this.strikePeriod) {
              if (this == TargetSelector.current) {
                  AnimationManager.getInstance().spawnFrom(TargetSelector.target, 0, true);
              }

              this.actionTime = 0.0F;
              this.attackFired = false;
              this.skillFired = false;

              AnimationManager.getInstance().stopById(18);
          }

          // Class 3 starts its skill effect 18 once at the start of each cycle.
          if (this.animClass == 3 && !this.skillFired) {
              AnimationManager.getInstance().spawnFrom(this, 18, false);
              this.skillFired = true;
          }

          // Hit times, in seconds of actionTime: with a sub unit, class 2 fires effect 2 at 1.5
          // and class 3 fires effect 8 at 0.4; without one, class 2 fires at 1.86 and class 3 at
          // 1.467. The effect is spawned from this unit to the owner.
          if (this.hasSub) {
              if (this.animClass == 2 && this.actionTime >= 1.5F && !this.attackFired) {
                  AnimationManager.getInstance().spawnAttached(this, this.owner, 2);
                  this.attackFired = true;
              } else if (this.animClass == 3 && this.actionTime >= 0.4F && !this.attackFired) {
                  AnimationManager.getInstance().stopById(18);

                  AnimationManager.getInstance().spawnAttached(this, this.owner, 8);
                  this.attackFired = true;
              }

             } else if (this.animClass == 2 && this.actionTime >= 1.86F && !this.attackFired) {
               AnimationManager.getInstance().spawnAttached(this, this.owner, 2);
               this.attackFired = true;
           } else if (this.animClass == 3 && this.actionTime >= 1.467F && !this.attackFired) {
               AnimationManager.getInstance().stopById(18);

               AnimationManager.getInstance().spawnAttached(this, this.owner, 8);
               this.attackFired = true;
           }
       } else if (this.skillFired) {
          // Outside state 103, any leftover skill effect is stopped.
          this.skillFired = false;
          AnimationManager.getInstance().stopById(18);
      }
     // restart, set through event 12295, rewinds the strike window and hit timing without waiting
     // for the cycle to end.
     if (this.currentState == 103 && this.restart) {
         this.actionTime = 0.0F;
         this.attackFired = false;
         this.restart = false;

         this.animController.setPosition(this.animStart, this.clock);
         this.animController.setActiveInterval(this.clock, this.clock + this.animEnd);
         this.needsAnim = false;
     }
      
      // A freshly entered state starts its window here; for 103 the strike timing is reset as
      // well.
      if (this.needsAnim) {
        if (this.currentState == 103) {
          this.actionTime = 0.0F;
          this.attackFired = false;
          this.restart = false;
        } 
        
        this.animController.setPosition(this.animStart, this.clock);
        this.animController.setActiveInterval(this.clock, this.clock + this.animEnd);
        this.needsAnim = false;
      } 
      
      // Without a visible mesh, the window is rewound and marked to restart once the mesh can be
      // animated.
      if (this.mesh != null && this.isVisible()) {
        this.mesh.animate(this.clock);
      } else {
        this.stateTime = 0.0F;
        this.needsAnim = true;
      } 
    } else if (this.currentState != 11 && this.isVisible() && this.currentState != 103) {
      // A window that played out without looping falls back to 101, except in state 11 or 103,
      // which hold their last pose.
      this.setAction(101);
      
      if (this.skillFired) {
        this.skillFired = false;
        AnimationManager.getInstance().stopById(18);
      } 
    } 
    
    // Effects receive event 17 with the live pos array every visible frame so they follow the
    // unit.
    if (this.effect != null && this.isVisible()) {
      this.effect.handleEvent(17, this, this.pos);
    }
    
    if (this.auraEffect != null && this.isVisible()) {
      this.auraEffect.handleEvent(17, this, this.pos);
    }
    
    // The count is read once, so children added during this loop wait for the next frame.
    for (int i = 0, count = this.children.size(); i < count; i++) {
      final unnamed.SceneNode child = (unnamed.SceneNode)this.children.get(i);
      
      if (child.isAnimated()) {
        child.update(this.clock, dt);
      }
    } 
  }
  
  public void syncTransform(int resetMode) {
    // After a facing change, the root is rebuilt from identity: translation from pos, then
    // extraRotation as the yaw, which becomes the new pos[3].
    if (this.transformReset) {
      this.root.setTransform(new Transform());
      this.root.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
      this.root.postRotate(this.extraRotation, 0.0F, 1.0F, 0.0F);
      this.pos[3] = this.extraRotation;
      this.transformReset = false;
      this.extraRotation = 0.0F;
    } else {
      // Otherwise the root's orientation is set from pos[3], which drops any rotation set by
      // another path.
      this.root.setOrientation(this.pos[3], 0.0F, 1.0F, 0.0F);
    } 
    
    // Any turn angle collected by turn() is applied here through rotateY and then cleared.
    if (this.angle > 0.001D || this.angle < -0.001D) {
      this.rotateY(this.angle);
      this.angle = 0.0F;
    } 
    
    // Every call ends by clearing the order, so callers that start a walk set their order after
    // calling this.
    this.setOrder(-1);
  }
  
  /**
   * Faces the point (x, z) as event 22 does, but starts no walk.
   */
  public final void turnToward(int x, int z) {
    // The facing steps match events 7, 22 and 23: take the root's full transform, move the current
    // yaw into extraRotation, undo it on the root, then let SceneMath write a transform aimed at
    // the point.
    this.syncTransform(-1);
    this.tmpTransform = new Transform();
    Node n = this.root;
    n.getCompositeTransform(this.tmpTransform);
    this.extraRotation += this.pos[3];
    n.preRotate(this.pos[3], 0.0f, -1.0f, 0.0f);
    this.pos[3] = 0.0f;
    SceneMath.orientTowardPoint(this, x, z, this.tmpTransform);
    n.setTransform(this.tmpTransform);
    // The next syncTransform rebuilds the root from pos and extraRotation.
    this.transformReset = true;
  }
  
  protected final void clearTarget() {
    this.command = null;
  }
  
  public final Node getNativeNode() {
    return (Node)this.root;
  }
  
  /**
   * active is set in the constructor and is not changed in this class, so the parent always
   * updates this unit.
   */
  public final boolean isAnimated() {
    return this.active;
  }
  
  /**
   * Returns the live array, not a copy; changes made by the caller move the unit.
   */
  public final float[] getTranslation() {
    return this.pos;
  }
  
  /**
   * Fog is applied only when Theme.fogEnabled is set and a mesh exists, and it goes on appearance
   * 0.
   */
  public final void setFog(Fog fog) {
    if (!Theme.fogEnabled || this.mesh == null) {
      return;
    }
    
    this.mesh.getAppearance(0).setFog(fog);
  }
  
  public final int getTypeId() {
    return this.flags;
  }

  /**
   * The attachment is listed even when attachPart fails to hang it, so cleanupAttachments will
   * still try to remove it.
   */
  private void addAttachment(final Attachment attachment, final int slot) {
    this.attachments.add(attachment);
    this.attachPart(attachment, slot);
  }

  public final void cleanupAttachments() {
    for(int i = 0; i < this.attachments.size(); ++i) {
      // Always reads element 0; each removal shrinks the list and --i keeps the index at 0, so the
      // loop goes on until the list is empty.
      SceneNode child = (SceneNode)this.attachments.get(0);
      boolean removed = false;

      Node parent = child.getNativeNode().getParent();
      if(parent instanceof Group) {
         Group parentGroup = (Group)parent;
          this.children.remove(child);
          this.attachments.remove(child);
          parentGroup.removeChild(child.getNativeNode());
          removed = true;
      }

      // When element 0 has no Group parent it stays, a message naming it is printed and i
      // advances, so the loop stops after size() passes.
      if(!removed) {
         System.out.println("移除<" + (SceneNode)this.attachments.get(0) + ">失败");
      } else {
         --i;
      }
   }

  }
  
  private boolean attachPart(final unnamed.SceneNode child, final int partId) {
    // Only a node with no parent is hung, and only when the mesh has a Group with that part id;
    // otherwise false is returned and nothing changes.
    if (child.getNativeNode().getParent() == null) {
      Group group = (Group)this.mesh.find(partId);
      
      if (group != null) {
        child.handleEvent(12290, this, this);
        
        // Part 124 is turned 180 degrees about Z and then about Y.
        if (partId == 124) {
          child.getNativeNode().postRotate(180.0F, 0.0F, 0.0F, 1.0F);
          child.getNativeNode().postRotate(180.0F, 0.0F, 1.0F, 0.0F);
        } 
        
        this.children.add(child);
        group.addChild(child.getNativeNode());
        
        return true;
      } 
    } 
    
    return false;
  }
  
  private boolean isTargetInRange() {
    if (this.owner == null || this.command == null) {
      return false;
    }
    
    // The value is squared, so the limits below are squared too: 400 is a radius of 20, and the
    // default attackRange of 100 is a radius of 10.
    final int dist = SceneMath.distanceSquared(this, this.owner);
    
    // Command 18 uses attackRange; any command also counts as in range within the fixed radius.
    if (this.command.index == 18 && dist <= this.attackRange) {
      return true;
    }
    
    if (dist <= 400) {
      return true;
    }
    
    return false;
  }

  /**
   * The loop exists only so the path walk can try again with the next cell after dropping one it
   * has reached; each other path returns or falls through to clear the order.
   */
  private void runAiStep(int state) {
    while (true) {
      switch (state) {
        case 0: {
          // After 60 steps the unit is placed on the target, and the command runs as if it had
          // arrived.
          if (this.stepCount >= 60) {
            this.setPosition((int) this.targetX, (int) this.targetZ);
            this.setOrder(-1);

            this.stepCount = 0;
            if (this.command != null) {
              this.handleEvent(7, this, this.owner);
              // When this is the current unit, entry 776 is also written to the connection before
              // the command runs.
              if (this.nodeId == TargetSelector.current.nodeId) {
                main.GameCanvas.connection.writeEntry(main.PlayerMessageHandler.moduleId, (short) 776, null);
              }

              this.handleEvent(this.command.index, this.owner, this.command.value);
            }
            return;
          }

          this.tmpPos[0] = this.targetX;
          this.tmpPos[1] = this.pos[1];
          this.tmpPos[2] = this.targetZ;
          // one step toward the target point, unless it is closer than a step
          float step = this.speed * this.speedScale;
          // Worked step: pos (0, 0), target (30, 40) and step 5 give distance 50 and tmpPos (-3,
          // -4), which is negated into moveBy(3, 4).
          float distance = (float) Math.sqrt((this.pos[0] - this.tmpPos[0]) * (this.pos[0] - this.tmpPos[0])
              + (this.pos[2] - this.tmpPos[2]) * (this.pos[2] - this.tmpPos[2]));
          boolean moving;
          // Closer than one step: the walk ends without the last partial move, and the command
          // runs.
          if (distance < step) {
            moving = false;
          } else {
            this.tmpPos[0] = step * (this.pos[0] - this.tmpPos[0]) / distance;
            this.tmpPos[2] = step * (this.pos[2] - this.tmpPos[2]) / distance;
            moving = true;
          }
          if (moving) {
            this.moveBy(-this.tmpPos[0], -this.tmpPos[2]);
          } else {
            this.setOrder(-1);

            if (this.command != null) {
              this.handleEvent(7, this, this.owner);
              if (this.nodeId == TargetSelector.current.nodeId) {
                main.GameCanvas.connection.writeEntry(main.PlayerMessageHandler.moduleId, (short) 776, null);
              }

              this.handleEvent(this.command.index, this.owner, this.command.value);
            }
          }

          ++this.stepCount;
          return;
        }
        // Path walk, used by events 8 and 38.
        case 1: {
          // A command runs once the target is in range or the path is empty, after facing the
          // owner through event 7.
          if (this.command != null && (this.isTargetInRange() || this.path.size() == 0)) {
            this.handleEvent(7, this, this.owner);
            this.handleEvent(this.command.index, this.owner, this.command.value);
            this.setOrder(-1);
            return;
          }
          // With no command and an empty path, event 26 is raised and the order is cleared.
          if (this.command == null && this.path.size() == 0) {
            this.handleEvent(26, this, null);
            this.setOrder(-1);
            return;
          }
          int idx = this.path.size() - 1;
          GridCell cell = (GridCell)this.path.get(idx);
          // Cell index to column and row: with rowStride 64, index 130 gives column 2 and row 2.
          int tx = cell.index % unnamed.TerrainRenderer.rowStride;
          int tz = cell.index / unnamed.TerrainRenderer.rowStride;
          int dir = -1;
          // A cell that has been reached is removed, and dir stays -1 so the loop retries with the
          // next cell.
          if (this.tile[1] == tx && this.tile[0] == tz) {
            this.path.removeAt(idx);
          } else if (this.tile[1] <= tx - 1 && this.tile[0] <= tz - 1) {
            dir = 5;
          } else if (this.tile[1] >= tx + 1 && this.tile[0] >= tz + 1) {
            dir = 6;
          } else if (this.tile[1] >= tx + 1 && this.tile[0] <= tz - 1) {
            dir = 4;
          } else if (this.tile[1] <= tx - 1 && this.tile[0] >= tz + 1) {
            dir = 7;
          } else if (this.tile[1] == tx && this.tile[0] <= tz - 1) {
            dir = 1;
          } else if (this.tile[1] == tx && this.tile[0] >= tz + 1) {
            dir = 0;
          } else if (this.tile[1] <= tx - 1 && this.tile[0] == tz) {
            dir = 2;
          } else if (this.tile[1] >= tx + 1 && this.tile[0] == tz) {
            dir = 3;
          }

          // the reached cell was dropped from the path; retry with the next one
          if (dir == -1) {
            continue;
          }
          // Straight moves use the full step; diagonals scale each axis by 0.7071 so the diagonal
          // length stays one step.
          float step = this.speedScale * this.speed;
          float heading = 0.0F;
          switch (dir) {
            case 0:
              this.moveBy(0.0F, -step);
              break;
            case 1:
              heading = 180.0F;
              this.moveBy(0.0F, step);
              break;
            case 2:
              heading = 90.0F;
              this.moveBy(-step, 0.0F);
              break;
            case 3:
              heading = -90.0F;
              this.moveBy(step, 0.0F);
              break;
            case 4:
              heading = -135.0F;
              this.moveBy(step * 0.7071F, step * 0.7071F);
              break;
            case 5:
              heading = 135.0F;
              this.moveBy(-step * 0.7071F, step * 0.7071F);
              break;
            case 6:
              heading = -45.0F;
              this.moveBy(step * 0.7071F, -step * 0.7071F);
              break;
            case 7:
              heading = 45.0F;
              this.moveBy(-step * 0.7071F, -step * 0.7071F);
              break;
          }

          // The root is set to a fixed heading for the move, which replaces any yaw it had before.
          this.root.setOrientation(heading, 0.0F, 1.0F, 0.0F);
          return;
        }
        // Straight walk from event 23: the unit moves while directionAtLeast returns true, by the
        // negated vector left in tmpPos; otherwise it raises event 26 and the order is cleared.
        case 2:
          this.tmpPos[0] = this.targetX;
          this.tmpPos[1] = this.pos[1];
          this.tmpPos[2] = this.targetZ;
          if (SceneMath.directionAtLeast(this.pos, this.tmpPos, this.speed * this.speedScale, this.tmpPos)) {
            this.moveBy(-this.tmpPos[0], -this.tmpPos[2]);
            return;
          }
          this.handleEvent(26, this, null);
          break;
        // Chase from event 34: the unit faces the owner on every step; owner must be set.
        case 3: {
          this.tmpTransform.setIdentity();
          Node rootNode = (Node)this.root;
          rootNode.getCompositeTransform(this.tmpTransform);
          this.extraRotation += this.pos[3];
          rootNode.preRotate(this.pos[3], 0.0F, -1.0F, 0.0F);
          this.pos[3] = 0.0F;
          SceneMath.orientTowards(this, this.owner, this.tmpTransform);
          rootNode.setTransform(this.tmpTransform);
          this.transformReset = true;
          // A new array is made each step, so tmpPos no longer shares storage with any array
          // passed earlier.
          this.tmpPos = new float[3];
          // The unit moves while a full step is possible and the target is still out of range;
          // canAct is set so the next state 103 entry can strike.
          if (SceneMath.directionAtLeast(this.pos, this.owner.pos, this.speed * this.speedScale, this.tmpPos) && !this.isTargetInRange()) {
            this.canAct = true;
            this.moveBy(-this.tmpPos[0], -this.tmpPos[2]);
            return;
          }

          // On arrival the stored command is replayed, then event 26 is raised.
          if (this.command != null) {
            this.handleEvent(7, this, this.owner);
            if (this.nodeId == TargetSelector.current.nodeId) {
              main.GameCanvas.connection.writeEntry(main.PlayerMessageHandler.moduleId, (short)776, (String)null);
            }

            this.handleEvent(this.command.index, this.owner, this.command.value);
          }

          this.handleEvent(26, this, null);
          break;
        }
        default:
          return;
      }
      this.setOrder(-1);
      return;
    }
  }

  /**
   * Events change state or orders; most callers pass themselves as eventHandler and the payload as
   * eventData.
   */
  public void handleEvent(int eventType, unnamed.EventHandler eventHandler, Object eventData) {
    switch (eventType) {
      // Payload is an Object[] of an Integer part id and a SceneNode; ids of 0 or more hang the
      // node on a mesh part, and negative ids put it under the root.
      case 3: {
        Object[] args = (Object[])eventData;
        final int slot = ((Integer)args[0]).intValue();
        final unnamed.SceneNode child = (unnamed.SceneNode)args[1];
        child.getNativeNode().setUserObject(this.root.getUserObject());
        if (slot >= 0) {
              this.attachPart(child, slot);
              return;
        } else if (child != null) {
            this.children.add(child);
            this.root.addChild(child.getNativeNode());
            return;
        }
        break;
      }
      // Detaches a child node from the root and clears its user object.
      case 4: {
          final unnamed.SceneNode child = (unnamed.SceneNode) eventData;
            child.getNativeNode().setUserObject(null);
            this.children.remove(child);
            this.root.removeChild(child.getNativeNode());
            return;
      }
      // Faces the unit in eventData and makes it the owner; this is ignored in state 11, and a
      // unit given itself only records the owner.
      case 7:
          if (eventData != null && this.currentState != 11 && eventData instanceof GameUnit) {
              this.owner = (GameUnit) eventData;
              if (this.owner == this) {
                  return;
              }

              this.syncTransform(-1);
              this.tmpTransform.setIdentity();
              Node rootNode = (Node) this.root;
              rootNode.getCompositeTransform(this.tmpTransform);
              this.extraRotation += this.pos[3];
              rootNode.preRotate(this.pos[3], 0.0F, -1.0F, 0.0F);
              this.pos[3] = 0.0F;
              SceneMath.orientTowards(this, this.owner, this.tmpTransform);
              rootNode.setTransform(this.tmpTransform);
              this.transformReset = true;
              this.setOrder(-1);
              return;
          }
          return;
      // Path walk to a tile, only when the tile is passable; event 38 does the same with true as
      // findPath's last argument.
      case 8: {
          this.syncTransform(-1);
          short targetTileX = ((short[]) eventData)[0];
          short targetTileY = ((short[]) eventData)[1];
        if (!unnamed.TerrainRenderer.isPassable(targetTileX, targetTileY)) {
            return;
        }
        unnamed.TerrainRenderer.findPath(this.tile[0], this.tile[1], targetTileX, targetTileY, this.path, false);
        this.setOrder(0);
        return;
      }
      // The effect is added to the arena and configured with code 9 when bit 16777216 is set and 8
      // otherwise, then given the position.
      case 14: {
          AnimatedMeshNode node = (AnimatedMeshNode) eventData;
          this.effect = node;
          node.getNativeNode().setUserObject(this.root.getUserObject());

          if (node.getNativeNode().getParent() == null) {
              Arena.getInstance().addObject(node, true);
          }

          if ((this.flags | 16777216) == this.flags) {
              this.effect.handleEvent(8193, this, new Integer(9));
          } else {
              this.effect.handleEvent(8193, this, new Integer(8));
          }

          this.effect.handleEvent(8194, this, this.pos);
          return;
      }
      case 15:
          this.releaseEffect();
        return;
      // Stores the command; when its entry is a GameUnit, that unit becomes the owner.
      case 16:
          this.command = (Slot) eventData;
          if (this.command != null && this.command.entry instanceof GameUnit) {
              this.owner = (GameUnit) this.command.entry;
              return;
          }
          break;

      // Prints this unit's node id, and starts a strike when the new owner is alive.
      case 18:

          this.owner = (GameUnit) eventData;
              System.out.println(this.nodeId);
              if (this.owner != null && this.owner.currentState != 11) {

                  this.setAction(103);
                  return;
              }
          break;
      // Both units face each other and enter state 104.
      case 19:
          this.owner = (GameUnit) eventData;
          this.owner.handleEvent(7, this, this);
          this.owner.handleEvent(24, this, null);
          this.handleEvent(24, this, null);

          // Once this unit is in 104, a VehicleUnit does nothing more, a gatherable owner makes
          // the player use its default skill through event 32, and any other owner causes entry
          // 3073 to be written. A unit still in state 11 instead sends event 25 to the owner.
          if (this.currentState == 104 || this.owner == null) {
              if (this instanceof VehicleUnit) {

                  return;
              } else if (this.owner.gatherable) {

                  PlayerUnit.getInstance().handleEvent(32, eventHandler, PlayerUnit.defaultSkill);

                  return;
              } else {

                  main.GameCanvas.connection.writeEntry(main.PlayerMessageHandler.moduleId, (short) 3073, null);
                  return;
              }
          } else {

              this.owner.handleEvent(25, this, null);
              return;
          }
      // In state 104, a menu file is chosen by the target's type bits, with "$id" replaced by the
      // target's node id, and is shown as a form.
      case 20:
          this.handleEvent(24, this, null);
          if (this.currentState == 104) {
              String interactionMenuXml = "";
              // Target type bits 32 and 16 select the menu, with a variant when the current unit
              // is a VehicleUnit. Any other target loads nothing.
              if ((TargetSelector.target.getTypeId() | 32) == TargetSelector.target.getTypeId()) {
                  if (TargetSelector.current instanceof VehicleUnit) {

                      interactionMenuXml = ResourceUtil.readTextFile("/xml/leftMenu5.xml");
                  } else {

                      interactionMenuXml = ResourceUtil.readTextFile("/xml/leftMenu3.xml");
                  }
              } else if ((TargetSelector.target.getTypeId() | 16) == TargetSelector.target.getTypeId()) {
                  if (TargetSelector.current instanceof VehicleUnit) {

                      interactionMenuXml = ResourceUtil.readTextFile("/xml/leftMenu4.xml");
                  } else {

                      interactionMenuXml = ResourceUtil.readTextFile("/xml/leftMenu1.xml");
                  }
              }

              // An empty string means no menu was chosen, and nothing is shown.
              if (!"".equals(interactionMenuXml)) {
                  interactionMenuXml = ResourceUtil.replace(interactionMenuXml, "$id", Long.toString(TargetSelector.target.nodeId));
                  InputStream in = ResourceUtil.toStream(interactionMenuXml);
                  main.GameCanvas.instance.showFormFromStream(in);
              }
              return;
          }

          break;
      // Point walk: stores the target, faces it and starts order 1, with the 60-step cap counted
      // from zero.
      case 22: {
          this.syncTransform(-1);
          float[] target = (float[]) eventData;
        this.targetX = target[0];
        this.targetZ = target[1];

        this.tmpTransform = new Transform();
        Node node = this.root;
        node.getCompositeTransform(this.tmpTransform);
        this.extraRotation += this.pos[3];
        node.preRotate(this.pos[3], 0.0f, -1.0f, 0.0f);
        this.pos[3] = 0.0f;

        SceneMath.orientTowardPoint(this, target[0], target[1], this.tmpTransform);
        node.setTransform(this.tmpTransform);
        this.transformReset = true;

        this.stepCount = 0;
        this.setOrder(1);
        return;
      }
      // Same facing as event 22, but starts order 2 and leaves stepCount as it is.
      case 23: {
          this.syncTransform(-1);
          float[] target = (float[])eventData;
        this.targetX = target[0];
        this.targetZ = target[1];

        this.tmpTransform = new Transform();
        Node node = this.root;
        node.getCompositeTransform(this.tmpTransform);
        this.extraRotation += this.pos[3];
        node.preRotate(this.pos[3], 0.0f, -1.0f, 0.0f);
        this.pos[3] = 0.0f;

        SceneMath.orientTowardPoint(this, target[0], target[1], this.tmpTransform);
        node.setTransform(this.tmpTransform);
        this.transformReset = true;

        this.setOrder(2);
        return;
      }
      // Event 24 enters 104 and event 25 clears the owner and requests 99; a unit in state 11
      // ignores both.
      case 24:
          if (this.currentState != 11) {
              this.setAction(104);
              return;
          }
          break;
      case 25:
          if (this.currentState != 11) {
              this.owner = null;
              this.setAction(99);
              return;
          }
          break;
      // Creates the sub unit with flags 512 (bit 0x200), so it is never snapped to the ground, and
      // queues model key -16 for it.
      case 27:
          if (this.hasSub) {
              return;
          }
          this.subUnit = new GameUnit(true, 512);
          this.subUnit.setModelKey((short) -16);

          this.children.add(this.subUnit);
          this.root.addChild(this.subUnit.root);
          this.hasSub = true;
          if (this.order == 4 && this.order == 3) {
              break;
          }
          this.setAction(99);
          return;

      // Removes the sub unit from the children and the root.
      case 28:
          if (this.hasSub) {
              this.children.remove(this.subUnit);
              this.root.removeChild(this.subUnit.root);
              this.hasSub = false;
              return;
          }
          break;
      // Does nothing unless Theme.showHints is set. The aura is built once: rank 2 uses the true
      // variant and code 5, others false and 4. Its position is sent on every call.
      case 30:
          if (!unnamed.Theme.showHints) {
              return;
          }
          if (this.auraEffect == null) {
              if (this.rank == 2) {
                  this.auraEffect = new AnimatedMeshNode(true, this);
                  this.attachEffect(this.auraEffect);

                  this.auraEffect.handleEvent(8193, this, new Integer(5));
              } else {
                  this.auraEffect = new AnimatedMeshNode(false, this);
                  this.attachEffect(this.auraEffect);

                  this.auraEffect.handleEvent(8193, this, new Integer(4));
              }
          }

          this.auraEffect.handleEvent(8194, this, this.pos);
          return;
      case 31:
          this.clearEffects();
            return;

      // Chase order 3 toward the unit in eventData.
      case 34:
          this.syncTransform(-1);
          this.owner = (GameUnit) eventData;
          this.setOrder(3);
        return;

      // Reply to a request: the sender gets this unit's message as its command and a chase order
      // toward this unit. Marking it pendingEvent lets update send event 36 again after each
      // chase.
      case 36:

          eventHandler.handleEvent(16, this, this.createMessage());
          eventHandler.handleEvent(34, this, this);
          if (eventHandler instanceof GameUnit) {
              GameUnit unit = (GameUnit) eventHandler;
              unit.pendingEvent = true;
          }
        break;
      case 38: {
          this.syncTransform(-1);
          short targetTileX = ((short[]) eventData)[0];
          short targetTileY = ((short[]) eventData)[1];

        if (!unnamed.TerrainRenderer.isPassable(targetTileX, targetTileY)) {
            return;
        }
        unnamed.TerrainRenderer.findPath(this.tile[0], this.tile[1], targetTileX, targetTileY, this.path, true);
        this.setOrder(0);
        return;
      }
      // Resets all facing state: the turn angle, yaw, extraRotation and facing.
      case 39:
        this.syncTransform(-1);
        this.angle = 0.0f;
        this.pos[3] = 0.0f;
        this.root.setOrientation(this.pos[3], 0.0f, 1.0f, 0.0f);
        this.transformReset = false;
        this.extraRotation = 0.0f;
        this.facing = 0;
        break;


      // Same reply as event 36, but the sender's pendingEvent is cleared so the exchange is not
      // repeated.
      case 12289:

              eventHandler.handleEvent(16, this, this.createMessage());
              eventHandler.handleEvent(34, this, this);
              if (eventHandler instanceof GameUnit) {
                  GameUnit unit = (GameUnit) eventHandler;
                  unit.pendingEvent = false;
              }
            break;
      // Loads tracks only once; later data is ignored until event 12292 or setModel clears
      // animData.
      case 12291:
        if (this.animData != null) {
            return;
        }

        this.animData = (byte[]) eventData;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(this.animData);
            DataInputStream dis = new DataInputStream(bais);

            // Layout: an int length, a byte set count, and then for each set a skipped byte and
            // int, a byte track count, and that many short track ids.
            this.animEnd = dis.readInt();
            this.animCount = dis.readByte();

            // A negative length turns on looping.
            if (this.animEnd < 0) {
                this.animLoop = true;
            }

            this.animFrameCounts = new byte[this.animCount];
            for (int i = 0; i < this.animCount; i++) {
            dis.readByte();
            dis.readInt();

            this.animFrameCounts[i] = dis.readByte();
            for (int j = 0; j < this.animFrameCounts[i]; j++) {
                short animResId = dis.readShort();

                AnimationTrack animTrack = unnamed.GraphicsCache.getAnimationTrack(animResId);
                // Set i goes on mesh part 102 + i when that part is a Group, and on the mesh
                // itself otherwise.
                int animSet = i + 102;

                this.animTracks.add(animTrack);

                int duration = animTrack.getKeyframeSequence().getDuration();
                if (duration > this.animLength) {
                    this.animLength = duration;
                }

                // Every track shares the one controller that the state windows move.
                animTrack.setController(this.animController);

                if (this.mesh != null) {
                    Object3D find = this.mesh.find(animSet);

                    if (!(find instanceof Group)) {
                        this.mesh.addAnimationTrack(animTrack);
                    } else {
                        Group meshGroup = (Group)find;
                        if (meshGroup != null) {
                            meshGroup.addAnimationTrack(animTrack);
                        }
                    }
                }
            }
        }

            // The window starts again on the next update with the new tracks.
            this.stateTime = 0.0F;
            this.needsAnim = true;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
      // Unloads tracks in the order they were added, always taking the head of animTracks, so it
      // assumes the same set and track counts as the load.
      case 12292: {
          int setIndex = 0;
        while (true) {
            if (setIndex < this.animCount) {
                for(int trackIndex = 0; trackIndex < this.animFrameCounts[setIndex]; ++trackIndex) {
                    int partId = setIndex + 102;
                    // animLength is reset to -1 so the next load measures it again.
                    this.animLength = -1.0F;
                    if (this.mesh != null) {
                        Node childNode = (Node) this.mesh.find(partId);
                        if (childNode != null && !this.animTracks.isEmpty()) {
                            childNode.removeAnimationTrack((AnimationTrack) this.animTracks.get(0));
                            this.animTracks.removeAt(0);
                        } else if (!this.animTracks.isEmpty()) {
                            this.mesh.removeAnimationTrack((AnimationTrack) this.animTracks.get(0));
                            this.animTracks.removeAt(0);
                        }
                    }
                }
                ++setIndex;
                continue;
            }

            // Clearing animData lets a later 12291 event load new tracks.
            this.animLoop = false;
            this.animData = null;
            return;
        }
      }
    // Same reply as event 12289, and it also makes the sender restart its strike window.
    case 12295:

          eventHandler.handleEvent(16, this, this.createMessage());
          eventHandler.handleEvent(34, this, this);
          if (eventHandler instanceof GameUnit) {
              GameUnit unit = (GameUnit) eventHandler;
              unit.pendingEvent = false;
              unit.restart = true;
          }
            break;
      default:
          break;
    }

  }

  /**
   * Bits are checked in order: 16777216 gives index 18 and 65536 gives index 19, both with this
   * unit as the value; bit 16 gives index 20 with no value. Any other unit yields null.
   */
  private unnamed.Slot createMessage() {
      Slot message = new Slot(this);

      if ((this.flags | 16777216) == this.flags) {
          message.entry = this;
          message.index = 18;
          message.value = this;
      } else if ((this.flags | 65536) == this.flags) {
          message.entry = this;
          message.index = 19;
          message.value = this;
      } else {
          if ((this.flags | 16) != this.flags) return null;

          message.entry = this;
          message.index = 20;
      }

      return message;
  }
  
  protected void setOrder(int order) {
    this.order = order;
  }
  
  /**
   * eventType is not stored; the command is always index 18, aimed at target with eventData as its
   * value.
   */
  public final void sendMessage(unnamed.SceneNode target, int eventType, Object eventData) {
    this.command = new unnamed.Slot(this);
    this.command.entry = target;
    this.command.index = 18;
    this.command.value = eventData;
  }
  
  /**
   * Any pair that is out of order is reset to 0 out of 1; for example, hp 120 with hpMax 100
   * becomes 0 and 1.
   */
  public final void clampStats() {
    if (this.hp < 0 || this.hpMax <= 0 || this.hpMax < this.hp) {
      this.hp = 0;
      this.hpMax = 1;
    } 
    
    if (this.atk < 0 || this.atkMax <= 0 || this.atkMax < this.atk) {
      this.atk = 0;
      this.atkMax = 1;
    } 
    
    if (this.def < 0 || this.defMax <= 0 || this.defMax < this.def) {
      this.def = 0;
      this.defMax = 1;
    } 
  }

  public final byte getLevel() {
      byte count = 0;
      if(this.items != null) {
          count = (byte) this.items.size();
      }

      // Item count to level: 0 gives 0, 1 to 4 give 1, and 5 or more give 2.
      return (byte)(count == 0 ? 0 : (count < 5 ? 1 : 2));
  }

  public final void addItem(String key, short value) {
      if (this.items == null) {
          this.items = new Hashtable();
      }

      // The first value stored for a key is kept; later adds of the same key are ignored.
      if (!this.items.containsKey(key)) {
          this.items.put(key, new Short(value));
      }

  }

  public final void removeItem(String key) {
      if (this.items != null && this.items.containsKey(key)) {
          this.items.remove(key);
      }

  }

  public final void clearItems() {
      this.items = null;
  }

  public final void moveTo(int x, int z) {
      this.lastState = this.currentState;
      boolean prevCheck = this.skipCheck;
      // Line-of-sight tests are skipped during the walk and restored afterwards.
      this.skipCheck = true;

      // Moves in steps of 1 along x and then along z until the integer part matches: x 10.6 toward
      // 8 steps to 9.6 and then 8.6.
      while((int)this.pos[0] < x) {
          this.moveBy(1.0F, 0.0F);
      }

      while((int)this.pos[0] > x) {
          this.moveBy(-1.0F, 0.0F);
      }

      while((int)this.pos[2] < z) {
          this.moveBy(0.0F, 1.0F);
      }

      while((int)this.pos[2] > z) {
          this.moveBy(0.0F, -1.0F);
      }

      // Each moveBy put the unit into state 100, so the state held before the walk is requested
      // again.
      this.setAction(this.lastState);
      this.skipCheck = prevCheck;
  }
}
