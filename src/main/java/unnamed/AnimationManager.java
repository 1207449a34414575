/*
 * A singleton queue of AnimatedNode effects built from a packed byte table, where data is sliced
 * by the cumulative ends stored in offsets. The spawn methods create nodes and count them, and
 * updateAll drives each node every frame. Nodes report completion with event 16385, and remove
 * then takes them off the queue and the engine and notifies the last spawnFrom source. offsets and
 * data must be set before the first spawn.
 */
package unnamed;

public final class AnimationManager implements EventHandler
{
	private ObjectList queue = new ObjectList();

	/**
	 * offsets[i] is the end of record i within data, and record 0 starts at 0.
	 */
	public int[] offsets;
	public byte[] data;
	/**
	 * Live effects are counted here; spawning is refused once the count is above 20, so at most 21
	 * exist at a time.
	 */
	private int count;
	
	private Arena engine;
	private SceneNode listener;

	private static AnimationManager instance;

	private AnimationManager()
	{
		engine = Arena.getInstance();
	}
	
	public static AnimationManager getInstance()
	{
		if(instance == null)
			instance = new AnimationManager();
		return instance;
	}
	
	public final void updateAll(int msDuration, float dt)
	{
		int sz = queue.size();
		for(int i = 0; i < sz; i++)
		{
			AnimatedNode node = (AnimatedNode) queue.get(i);
			node.update(msDuration, dt);
			// a finished node has removed itself from the queue
			if(node.allFinished)
			{
				// remove has shifted the next node into slot i, so the index and the size both
				// step back by one.
				sz--;
				i--;
			}
			
			if(node.checkDone())
			{
				node.handleEvent(16386, this, null);
			}
		}
	}
	
	public final void spawn(int x, int z, int spawnIndex, boolean moving)
	{
		if(count > 20)
			return;
		
		byte[] data = extractBytes(spawnIndex);
		if(data == null)
			return;

		AnimatedNode ent = new AnimatedNode(x, z, spawnIndex, moving, data);
		queue.add(ent);
		engine.addObject(ent, true);
		count++;
	}
	
	public final AnimatedNode spawnFrom(SceneNode node, int spawnIndex, boolean moving)
	{
		if(count > 20)
			return null;
		
		if(node == null || spawnIndex < 0 || !node.isVisible())
			return null;
		
		byte[] data = extractBytes(spawnIndex);
		if(data == null)
			return null;
		
		// Unlike spawn and spawnAttached, this node is not added to the engine here; its
		// constructor registers it with the source node instead.
		AnimatedNode ret = new AnimatedNode(node, spawnIndex, moving, data);
		queue.add(ret);
		// Only the most recent source is remembered, and remove sends it event 4 for every node
		// removed.
		listener = node;
		count++;
		return ret;
	}
	
	public final void spawnAttached(SceneNode x, SceneNode y, int spawnIndex)
	{
		if(count > 20)
			return;
		if(spawnIndex < 0)
			return;

		byte[] data = extractBytes(spawnIndex);
		if(data == null)
			return;
		AnimatedNode n = new AnimatedNode(x, y, spawnIndex, data);
		queue.add(n);
		engine.addObject(n, true);
		count++;
	}
	
	public final void remove(AnimatedNode node)
	{
		queue.remove(node);
		engine.removeObject(node);
		if(listener != null)
			listener.handleEvent(4, this, node);
		count--;
		if(count < 0)
			count = 0;
	}
	
	public final void stopById(int layer)
	{
		for(int i = 0; i < queue.size(); i++)
		{
			AnimatedNode node = (AnimatedNode) queue.get(i);
			if(node.layer == layer)
				node.handleEvent(16386, this, null);
		}
	}
	
	public final void clear()
	{
		// Each remove shrinks the queue, so the loop always takes index 0.
		for(int i = 0, sz = queue.size(); i < sz; i++)
			remove((AnimatedNode) queue.get(0));
		
		if(!queue.isEmpty())
			queue.clear();
		
		count = 0;
	}
	
	/**
	 * For example, offsets {10, 25, 40} and index 1 give px 10 and sz 15; an index outside the
	 * table gives null.
	 */
	private byte[] extractBytes(int existingIndex)
	{
		if(existingIndex < 0)
			return null;
		
		if(existingIndex >= offsets.length)
			return null;
		
		int px, sz;
		if(existingIndex == 0)
		{
			px = 0;
			sz = offsets[0];
		}
		else
		{
			px = offsets[existingIndex - 1];
			sz = offsets[existingIndex] - px;
		}
		
		byte[] ret = new byte[sz];
		System.arraycopy(data, px, ret, 0, ret.length);
		return ret;
	}
	
	public final void handleEvent(int evtCode, EventHandler eh, Object arg)
	{
		switch(evtCode)
		{
			case(16385):
				remove((AnimatedNode) arg);
				break;
		}
	}
}
