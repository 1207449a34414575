/*
 * An effect node that decodes a byte record into child scene nodes and groups them under one M3G
 * Group. Each constructor sets a position and a kind: 0 sits at a terrain point, 1 registers with
 * a parent through event 3, and 2 travels from one node toward another. AnimationManager calls
 * update every frame, which advances the unfinished children and moves a kind 2 effect. Event
 * 16385 carries a child index and marks that child finished, while checkDone and event 16386 stop
 * the effect. Once no child is left unfinished, update sends 16385 to the manager, which removes
 * the node.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class AnimatedNode extends SceneNode
{
	/**
	 * Holds the spawn index, or the layer argument of the first constructor;
	 * AnimationManager.stopById matches on this value.
	 */
	protected int layer;
	/**
	 * Distance per unit of dt for a kind 2 effect; update passes speed * dt to directionAtLeast as
	 * the step length.
	 */
	private float speed = 50;
	private float[] position;
	/**
	 * Milliseconds read from the first int of the record; checkDone compares elapsed * 1000
	 * against it.
	 */
	private int duration;
	private boolean moving;
	private float[] target;
	/**
	 * Sum of every dt passed to update, so it is in the same unit as dt.
	 */
	private float elapsed;
	private int kind;
	private Group group = new Group();
	private SceneNode[] children;
	private SceneNode parent;
	private boolean done;
	/**
	 * Recomputed on every update and true only when every child is marked finished, or when there
	 * are no children; AnimationManager.updateAll reads it right after update.
	 */
	boolean allFinished = true;
	private Transform tmp = new Transform();
	private float[] step = new float[3];
	/**
	 * Runs parallel to children; slot i is set by event 16385 with index i.
	 */
	private boolean[] finished;

	public AnimatedNode(int x, int z, int layer, boolean moving, byte[] data)
	{
		super();
		
		position = new float[3];
		position[0] = x;
		// The y value comes from the terrain height at (x, z), so the effect starts on the ground.
		position[1] = TerrainRenderer.heightAt(x, z);
		position[2] = z;
		this.layer = layer;
		this.moving = moving;
		kind = 0;
		group.setTranslation(position[0], position[1], position[2]);
		try
		{
			load(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public AnimatedNode(SceneNode parent, int spawnIndex, boolean moving, byte[] data)
	{
		super();
		
		// The node registers itself with the parent through event 3, passing -1 and itself;
		// position is never assigned here, so getTranslation returns null for kind 1.
		parent.handleEvent(
			3,
			null,
			new Object[] { new Integer(-1), this });
		this.layer = spawnIndex;
		this.moving = moving;
		kind = 1;

		try
		{
			load(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public AnimatedNode(
		SceneNode parent,
		SceneNode destination,
		int spawnIndex,
		byte[] data)
	{
		super();
		
		// The parent field holds the destination, which update later uses as the node to face.
		this.parent = destination;
		position = new float[3];
		// The start point is copied into a fresh array, so stepping position does not move the
		// source node.
		position[0] = parent.getTranslation()[0];
		position[1] = parent.getTranslation()[1];
		position[2] = parent.getTranslation()[2];
		target = destination.getTranslation();
		layer = spawnIndex;
		moving = false;
		kind = 2;
		group.setTranslation(position[0], position[1], position[2]);
		
		try
		{
			load(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	  // This overrides the duration read by load. Since elapsed * 1000 of a non-negative elapsed
	  // is always at least -1, checkDone ends a kind 2 effect as soon as update sets moving.
	  duration = -1;
	}

	/**
	 * The record layout is an int duration, a byte child count, and then one node record per child
	 * as parsed by readNode; each child's native node is added to group in that order.
	 */
	private void load(byte[] data) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		duration = dis.readInt();
		byte children = dis.readByte();
		this.children = new SceneNode[children];
		finished = new boolean[children];

		for (int i = 0; i < children; i++)
		{
			this.children[i] = readNode(dis);
			group.addChild(this.children[i].getNativeNode());
		}
	}
	
	/**
	 * Each node record holds a type byte, an int id, a byte track count, and that many short track
	 * ids; every track is fetched from GraphicsCache and passed to the child as event 12291.
	 * Sprite modes by type are 0→2, 2→5, 3→4, 4→7 and 5→8, and type 1 builds a ParticleSystem; any
	 * other type returns null.
	 */
	private static SceneNode readNode(DataInputStream dis) throws IOException
	{
		byte type = dis.readByte();
		short transformation_id;
		int crc32;
		SceneNode child;
	
		switch(type)
		{
			case 0:
				child = new BillboardSprite(2, dis.readInt());
				byte modelCount = dis.readByte();
				for(int i = 0; i < modelCount; i++)
				{
					transformation_id = dis.readShort();
					child.handleEvent(12291, null, GraphicsCache.getAnimationTrack(transformation_id));	
				}
					
				return child;
					
			case 1:
				int systemId = dis.readInt();
		
				child = new ParticleSystem(systemId);
				byte braceletCount = dis.readByte();
				for(int i = 0; i < braceletCount; i++)
				{
					transformation_id = dis.readShort();
					child.handleEvent(12291, null, GraphicsCache.getAnimationTrack(transformation_id));
				}
					
				return child;
			
			case 2:
				crc32 = dis.readInt();
				child = new BillboardSprite(5, crc32);
				int frameCount = dis.readByte();
				for(int i = 0; i < frameCount; i++)
				{
					transformation_id = dis.readShort();
					child.handleEvent(12291, null, GraphicsCache.getAnimationTrack(transformation_id));	
				}
				
				return child;
		
			case 3:
				crc32 = dis.readInt();
				child = new BillboardSprite(4, crc32);
				int lineCount = dis.readByte();
				for(int i = 0; i < lineCount; i++)
				{
					transformation_id = dis.readShort();
					child.handleEvent(12291, null, GraphicsCache.getAnimationTrack(transformation_id));	
				}
					
				return child;
					
			case 4:
				crc32 = dis.readInt();
				child = new BillboardSprite(7, crc32);
				int idCount = dis.readByte();
	
				for(int i = 0; i < idCount; i++)
				{
					transformation_id = dis.readShort();
					int evtType;
					// For types 4 and 5 only, the first track goes out as event 12294 and later
					// tracks as 12291.
					if(i == 0)
						evtType = 12294;
					else
						evtType = 12291;

					child.handleEvent(evtType, null, GraphicsCache.getAnimationTrack(transformation_id));
				}

				return child;
			
			case 5:
				crc32 = dis.readInt();
				child = new BillboardSprite(8, crc32);

				int flagCount = dis.readByte();
				for(int i = 0; i < flagCount; i++)
				{
					transformation_id = dis.readShort();
					
					int evtType;
					if(i == 0)
						evtType = 12294;
					else
						evtType = 12291;
					
					child.handleEvent(evtType, null, GraphicsCache.getAnimationTrack(transformation_id));
				}
				
				return child;
		}
			
		return null;
	}
	
	/**
	 * done latches, so once it is true the method keeps returning true. Otherwise it needs moving
	 * to be set and enough time to have passed; for example, duration 1500 with elapsed 1.5 gives
	 * 1500 >= 1500, so done.
	 */
	final boolean checkDone()
	{
		if(done)
			return true;

		if(!moving)
			return false;

		if(elapsed * 1000 >= duration)
		{
			done = true;
			return true;
		}

		return false;
	}

	public final void update(int msDuration, float dt)
	{
	  elapsed += dt;
	  allFinished = true;

	  // advance every child that has not finished yet.
	  for(int i = 0; i < children.length; i++)
	  {
	  	if(finished[i])
	  		continue;

	  	allFinished = false;

	  	if(children[i].isAnimated())
	  		children[i].update(msDuration, dt);
	  }

	  switch(kind)
	  {
	    case 2:
	    	// While directionAtLeast returns true and a destination is set, the effect steps by
	    	// step, is drawn 7 units higher and turns toward the destination. Otherwise moving is
	    	// set, so checkDone can end it.
	    	if (
	    	  SceneMath.directionAtLeast(
	    	    position, 
	    	    target, 
	    	    speed * dt, 
	    	    step)
	    	  && parent != null)
	    	{
		        // currentPos aliases position, so subtracting step updates the stored position in
		        // place.
		        float[] currentPos = position;
		        currentPos[0] -= step[0];
		        currentPos[1] -= step[1];
		        currentPos[2] -= step[2];
		
		        group.setTranslation(currentPos[0], currentPos[1] + 7, currentPos[2]);
		        tmp.setIdentity();
		        // The composite transform already includes the translation just set; orientTowards
		        // turns it toward the destination before it is written back as the group's
		        // transform.
		        group.getCompositeTransform(tmp);
		        SceneMath.orientTowards(this, parent, tmp);
		        group.setTransform(tmp);
	      }
	    	else
	    	{
	    	  moving = true;
	    	}
	    break;
	  }

	  // The manager removes this node from its queue and from the engine; updateAll relies on that
	  // removal when it adjusts its loop index.
	  if(allFinished)
	    AnimationManager.getInstance().handleEvent(16385, this, this);
	}

	public final void setPosition(int x, int z)
	{
	}

	public final Node getNativeNode()
	{
		return group;
	}

	/**
	 * For 16385, arg is an Integer child index; the child is marked finished and its native node
	 * is detached, so it stops rendering and later updates skip it. For 16386, moving is cleared
	 * and 16386 is forwarded to every child with its index as the argument.
	 */
	public final void handleEvent(int evtCode, EventHandler eh, Object arg)
	{
		switch(evtCode)
		{
			case(16385):
			{
				int which = ((Integer) arg).intValue();
				finished[which] = true;
				group.removeChild(children[which].getNativeNode());
				break;
			}
			case(16386):
			{
				moving = false;
				for(int i = 0; i < this.children.length; i++)
					this.children[i].handleEvent(evtCode, this, new Integer(i));
				break;
			}
		}
	}

	public final boolean isAnimated()
	{
		return false;
	}

	public final float[] getTranslation()
	{
		return position;
	}

	/**
	 * The fixed type id for this node class is 256.
	 */
	public final int getTypeId()
	{
		return 256;
	}
}
