/*
 * Keeps the player's board cell and gathers board data from packets into batches. startBatch
 * queues a nine-slot batch for a whole board, and evaluate queues a three-slot batch for one step,
 * moves the position and requests the three new cells through record 512. submitPacket fills the
 * batch at the head of the queue, so packets must arrive in the order their batches were queued. A
 * full batch goes to loadBoard or shiftBoard.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Evaluator;
import unnamed.ObjectList;
import unnamed.TargetSelector;
import unnamed.Theme;

public final class GameBoard extends Evaluator
{    
    public int posX;
    public int posY;
    
    private ObjectList frameBuffer = new ObjectList();
    
    public static int maxFrames = 15;

    /**
     * Reset to 0 when the game is left (GameCanvas.leaveGame); nothing else reads or writes it.
     */
    public static int step;
    
    public short[] cursorPos = new short[2];
    
    private static GameBoard instance;
    
    private ObjectList batchQueue = new ObjectList();
    
    /**
     * Index 0 steps x by -1, 1 steps x by +1, 2 steps y by +1 and 3 steps y by -1;
     * neighbourOffsets uses the same index.
     */
    private static int[][] directionOffsets = new int[][] { { -1, 0 }, {  1,  0  }, {  0,  1 }, { 0, -1 } };
    
    private static int[][][] neighbourOffsets = new int[][][]
        { 
        	{
        			{ -2, -1 },
        			{ -2,  0 },
        			{ -2,  1 }
        	},
        	{ 
        	        {  2, -1 },
        	        { 2,  0  },
        	        { 2,  1 }
        	},
        	{ 
        	        { -1,  2 },
        	        {  0,  2 },
        	        {  1,  2 }
        	},
        	{ 
        	        { -1, -2 },
        	        { 0, -2  },
        	        { 1, -2  }
        	}
        };
    
    private byte[] mapData;
    
    public static short[] tileData;
    
    public static short[] levelRecords;
    
    public static short levelMode;
    
    public final void reset()
    {
        frameBuffer.clear();
        batchQueue.clear();
    }
    
    private GameBoard()
    {
    }
    
    public final void pushFrame(final byte[] frame) {
        // The oldest frame is dropped only at the cap, so with maxFrames 15 a sixteenth push first
        // removes index 0; with a cap of 0 or below, one frame is still kept.
        if(frameBuffer.size() > 0 && frameBuffer.size() >= maxFrames) {
        	frameBuffer.removeAt(0);
        }
        
        frameBuffer.add(frame);
    }
    
    /**
     * For example, a buffer A, B, C with index 0 returns A and becomes B, C, A.
     */
    public final byte[] reuseFrame(final int index)
    {
        if (index < 0 || index >= frameBuffer.size()) {
            throw new IndexOutOfBoundsException("Invalid frame index: " + index);
        }
        final byte[] frame = (byte[])frameBuffer.get(index);
        frameBuffer.removeAt(index);
        
        frameBuffer.add(frame);
        return frame;
    }
    
    public static GameBoard getInstance()
    {
        if(instance == null) {
        	instance = new GameBoard();
        }
        
        return instance;
    }
    
    public final void startBatch()
    {
        final PendingBatch batch = new PendingBatch(this, (byte)-1, 9);
        
        batchQueue.add(batch);
    }
    
    public final boolean submitPacket(final byte[] packet) {
        
    	final PendingBatch batch;
        
    	if((batch = (PendingBatch)batchQueue.get(0)) == null) {
        	return false;
        }
        
        for (int j = 0; j < PendingBatch.getSlots(batch).length; j++)
        {
            if (PendingBatch.getSlots(batch)[j] == null)
            {
                PendingBatch.getSlots(batch)[j] = packet;
                break;
            }
        }
        
        // kind -1 marks the batch that carries the whole board
        if (PendingBatch.getKind(batch) == -1)
        {
            // Counts each part, including a null one that filled no slot; after the board loads,
            // the counter is set to 10, one past the nine parts.
            CoreMessageHandler.boardPartsReceived++;
        }
        
        if (!batch.isFull())
        {
            return false;
        }
        
        // The batch leaves the queue before it is applied, so an IOException while loading still
        // discards it, and true is returned.
        batchQueue.removeAt(0);
        
        try
        {
            if (PendingBatch.getKind(batch) == -1)
            {
                loadBoard(PendingBatch.getSlots(batch));
                TargetSelector.current.setController(GameCanvas.instance.camera, Theme.dialogMarginY);
                CoreMessageHandler.boardPartsReceived = 10;
            }
            else
            {
                shiftBoard(PendingBatch.getKind(batch), PendingBatch.getSlots(batch));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * The batch is queued before the requests are sent. For example, at (10, 5) with direction 1
     * it requests (12, 4), (12, 5) and (12, 6) and moves to (11, 5). It returns false in every
     * case.
     */
    public final boolean evaluate(final byte direction)
    {
        final PendingBatch batch = new PendingBatch(this, direction, 3);
        
        batchQueue.add(batch);
        
        final byte dir = direction;
        final GameBoard board = this;
        
        short[] pos = new short[6];
        
        for (int k = 0; k < neighbourOffsets[dir].length; k++)
        {
            final int x = board.posX + neighbourOffsets[dir][k][0];
            final int y = board.posY + neighbourOffsets[dir][k][1];
            
            pos[k << 1] = (short)x;
            pos[(k << 1) + 1] = (short)y;
        }
        
        board.posX += directionOffsets[dir][0];
        board.posY += directionOffsets[dir][1];
        
        short[] pos2 = pos;
        
        for (int l = 0; l < 6; l += 2)
        {
            // cursorPos is set before each writeEntry because CoreMessageHandler.readRecord builds
            // record 512 from it.
            cursorPos[0] = pos2[l];
            cursorPos[1] = pos2[l + 1];
            GameCanvas.connection.writeEntry(CoreMessageHandler.moduleId, (short)512, null); 
        }
        
        return false;
    }
    
    public final void loadResources()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/m.dat");
            this.mapData = new byte[in.available()];
            new DataInputStream(in).readFully(this.mapData);
            in.close();

            // All nine slots point to the same array, giving loadBoard the nine parts it takes
            // from a full-board batch.
            byte[][] maps = new byte[9][];
            for (int m = 0; m < maps.length; m++) {
            	maps[m] = mapData;
            }
            
            loadBoard(maps);
            
            // Screens wider than they are tall read a0.dat, others a1.dat. The layout is a short
            // count, that many shorts, one short levelMode, then the remaining bytes as shorts; 10
            // bytes left give 5 entries.
            final String adjustFile = (GameCanvas.instance.getWidth() > GameCanvas.instance.getHeight()) ? "/a0.dat" : "/a1.dat";
            
            in = getClass().getResourceAsStream(adjustFile);
            
            final DataInputStream stream = new DataInputStream(in);
            levelRecords = new short[stream.readShort()];
            
            for (int v = 0; v < levelRecords.length; v++)
            {
                levelRecords[v] = stream.readShort();
            }
            
            levelMode = stream.readShort();
            tileData = new short[stream.available() / 2];
            
            for (int v = 0; v < tileData.length; v++)
            {
                tileData[v] = stream.readShort();
            }
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
