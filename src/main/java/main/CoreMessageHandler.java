/*
 * Decodes incoming module-1 records into shared static state and encodes the outgoing record 512
 * from the board cursor. A map load needs its records in order: 513 sets the map size and start
 * position, resets the part counter and queues a nine-slot board batch on GameBoard, and each
 * later 518 hands that batch one packet, read fresh, reused from the frame buffer, or empty. 519
 * caps that buffer; the other records set titles, routes, colours, sound and the world map.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.ParticleEmitter;
import unnamed.PlayerUnit;
import unnamed.MessageHandler;
import unnamed.SceneMath;
import unnamed.TargetSelector;
import unnamed.TerrainRenderer;

/**
 * Handles records of module 1: writeRecord decodes incoming data and readRecord encodes outgoing
 * data. Unknown ids are ignored and read back as an empty array.
 */
public final class CoreMessageHandler implements MessageHandler
{
    /**
     * Returned by getVersion and passed by GameBoard.evaluate as the module of each record 512
     * request.
     */
    public static byte moduleId = 1;
    private static CoreMessageHandler instance;
    public static int boardPartsReceived;
    private static GameBoard board;
    public static int pixelSize;
    public static int defaultVertexColor = -1;
    private static int errorCount;
    private short mapSize;
    /**
     * The board is static, so the GameBoard singleton is fetched only while the field is still
     * null.
     */
    private CoreMessageHandler()
    {
    	if (board == null) {
    		board = GameBoard.getInstance();
    	}
    }

    /**
     * Creates the handler on the first call and returns that same object afterwards.
     */
    public static CoreMessageHandler getInstance()
    {
        if (instance == null) {
        	instance = new CoreMessageHandler();
        }
        return instance;
    }
    
    public static int getBoardPartsReceived() {
    	return boardPartsReceived;
    }
    
    /**
     * Each case must read fields in exact wire order, since the stream carries no field markers.
     * Ids without a case are passed over, and a truncated array throws EOFException out of this
     * method, except in case 518, which catches its own errors.
     */
    public final void writeRecord(short recordId, byte[] data) throws IOException
    {
        final ByteArrayInputStream stream = new ByteArrayInputStream(data);
        final DataInputStream dataStream = new DataInputStream(stream);
        
        switch (recordId)
        {
            case 513:
            	// Only the first of the three strings is kept; the next two strings and the short
            	// after them are read just to move past them.
            	TerrainRenderer.subtitle = dataStream.readUTF();
            	dataStream.readUTF();
            	dataStream.readUTF();
                
                dataStream.readShort();
                
                mapSize = dataStream.readShort();
                // pixelSize is mapSize × 32 × 20, so mapSize 3 gives 96 × 20 = 1920.
                pixelSize = (mapSize << 5) * 20;
                
                final int startX = dataStream.readInt();
                final int startY = dataStream.readInt();
                
                if (TargetSelector.current == null) {
                	TargetSelector.current = PlayerUnit.getInstance();
                }                
                
                // The start arrives in isometric coordinates; SceneMath converts it to the grid
                // position, and the raw values are also kept on the unit.
                TargetSelector.current.setPosition(SceneMath.isoToGridX(startX, startY), SceneMath.isoToGridY(startX, startY));
                TargetSelector.current.isoX = startX;
                TargetSelector.current.isoY = startY;
                
                // boardPartsReceived is reset before the batch opens, so the count of board parts
                // for the new map starts from zero.
                GameCanvas.instance.setScreenState(3);
                boardPartsReceived = 0;
                
                // Queues the batch that the following 518 packets fill, then clears the particle
                // emitter so no effect survives the map change.
                board.startBatch();
                ParticleEmitter.getInstance().clear();
                break;
            case 514:
            	GameCanvas.setSubState((byte) 0);
            	PlayerUnit.getInstance().setOwner(TargetSelector.current);
                // a newly created role is in the world for the first time: the story crawl
                if (GameCanvas.crnewPending) {
                    GameCanvas.instance.showIntro();
                    GameCanvas.crnewPending = false;
                }
                break;
            case 516:
                WorldMap.useShift = false;
                WorldMap.load(dataStream, true);
                GameCanvas.screenState = 7;
                GameCanvas.instance.setInputEnabled(true);
                GameCanvas.instance.clearKeys();
                break;
            case 518:
            	// errorCount rises by one for each 518 record and drops by 100 when decoding it
            	// throws.
            	errorCount++;
                try
                {
                    // Type 0 carries a length-prefixed body that is also pushed into the frame
                    // buffer, type 3 names a buffered frame to reuse, and type 2 is empty. Any
                    // other type leaves packet null, so submitPacket fills no slot.
                    final byte packetType = dataStream.readByte();
                    byte[] packet = null;
                    short length;
                    
                    switch (packetType)
                    {
                        case 0:
                            length = dataStream.readShort();
                            // A negative length is rejected here and absorbed by the catch below,
                            // so no packet is submitted.
                            if (length < 0) {
                                throw new IOException("Invalid packet length: " + length);
                            }
                            packet = new byte[length];
                            for (int i = 0; i < length; i++)
                            {
                                packet[i] = dataStream.readByte();
                            }
                            board.pushFrame(packet);
                            break;
                        case 3:
                            final byte frameIndex = dataStream.readByte();
                            // reuseFrame throws for an index outside the buffer; otherwise it
                            // moves that frame to the newest end, so later indexes refer to the
                            // reordered buffer.
                            packet = board.reuseFrame(frameIndex);
                            break;
                        case 2:
                            packet = new byte[0];
                            break;
                    }
                    board.submitPacket(packet);
                }
                catch (Exception ex)
                {
                	errorCount -= 100;
                }
                break;
            case 519:
            	// Lowering the cap does not shrink the buffer at once, because each later push
            	// removes only one oldest frame.
            	GameBoard.maxFrames = dataStream.readByte();
                break;
            case 520:
            	TerrainRenderer.title = dataStream.readUTF();
                dataStream.readByte();
                
                // A negative count aborts the record before any array is replaced, so at most 127
                // routes fit in the signed byte.
                final byte routeCount = dataStream.readByte();
                if (routeCount < 0) {
                	throw new IOException("Invalid route count: " + routeCount);
                }
                TerrainRenderer.routeCells = null;
                // Each row holds two shorts, then three bytes widened to short, in read order;
                // labels share the row index.
                TerrainRenderer.routeCells = new short[routeCount][5];
                
                TerrainRenderer.labels = new String[routeCount];
                
                for (int d = 0; d < routeCount; d++)
                {
                	TerrainRenderer.routeCells[d][0] = dataStream.readShort();
                	TerrainRenderer.routeCells[d][1] = dataStream.readShort();
                	TerrainRenderer.routeCells[d][2] = dataStream.readByte();
                	TerrainRenderer.routeCells[d][3] = dataStream.readByte();
                	TerrainRenderer.routeCells[d][4] = dataStream.readByte();
                	TerrainRenderer.labels[d] = dataStream.readUTF();
                }
                break;
            case 521:
            	defaultVertexColor = dataStream.readInt();
            	GameCanvas.instance.setSkyTheme(dataStream.readByte());
                break;
            case 522:
            	// Before sound has started, the byte is kept as the pending track instead of being
            	// played.
            	if (SplashScreen.soundStarted)
                {
            		// Both branches read exactly one byte, so the record is consumed the same way
            		// before and after sound starts.
            		SplashScreen.sound.play(dataStream.readByte(), -1, true);
                }
                else
                {
                	SplashScreen.sound.pending = dataStream.readByte();
                }
                break;
            case 523:
            	// Zero picks the first title colour and any other value the second; the two
            	// booleans after it are read and discarded.
            	final byte version = dataStream.readByte();
            	if (version == 0) {
            		TerrainRenderer.titleColor = 10748444;
            	} else {
            		TerrainRenderer.titleColor = 107809;
            	}
                dataStream.readBoolean();
                dataStream.readBoolean();
                break;
        }
        dataStream.close();
        stream.close();
    }

    /**
     * Ids without a case give an empty array. For 512, the two shorts are whatever
     * GameBoard.evaluate last stored in cursorPos.
     */
    public final byte[] readRecord(short recordId) throws IOException
    {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream dataStream = new DataOutputStream(stream);
        
        switch (recordId)
        {
            case 512:
                dataStream.writeShort(board.cursorPos[0]);
                dataStream.writeShort(board.cursorPos[1]);
                break;
        }
        
        final byte[] data = stream.toByteArray();
        dataStream.close();
        stream.close();
        return data;
    }

    @Override
    public final byte getVersion()
    {
      return moduleId;
    }
}
