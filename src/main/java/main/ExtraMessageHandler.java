/*
 * Decodes module-3 records into unit, menu, player and chat state, and encodes the player's
 * target, spell, chat text and settings. Both methods wrap the bytes in a Data stream and switch
 * on the record id, so each case must read or write fields in exact wire order. Unmatched ids are
 * ignored on input and give an empty array on output.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.GameUnit;
import unnamed.ParticleEmitter;
import unnamed.PlayerUnit;
import unnamed.MessageHandler;
import unnamed.TargetSelector;

public final class ExtraMessageHandler 
implements MessageHandler
{
	/**
	 * Returned by getVersion to tag these records as module 3.
	 */
	public static byte moduleId = 3;
	
	private static ExtraMessageHandler instance;
	
	private ExtraMessageHandler() { }
	
	public static ExtraMessageHandler getInstance()
	{
	    if(instance == null) {
	    	instance = new ExtraMessageHandler();
	    }
	    
	    return instance;
	}
	
	public final void writeRecord(final short recordId, final byte data[])
	        throws IOException
	    {
	        final ByteArrayInputStream in = new ByteArrayInputStream(data);
	        final DataInputStream dataStream = new DataInputStream(in);
	        
	        switch (recordId)
	        {
	            case 1541:
	            	GameUnit unit;
	                // When no unit has the id, the byte after it stays unread, which does no harm
	                // because the stream is then discarded. The byte is shifted by 14, so a wire
	                // value of 20 sets animClass 6.
	                if((unit = (GameUnit)TargetSelector.instance.getById(dataStream.readLong())) != null) {
	                	unit.animClass = (byte) (dataStream.readByte() - 14);
	                }
	                break;
	            case 1542:
	            	// Java evaluates arguments left to right, so the byte is read before the
	            	// boolean, matching wire order; the chat fields of 4608 rely on the same rule.
	            	GameCanvas.instance.menuScreen.updateTimers(dataStream.readByte(), dataStream.readBoolean());
	                break;
	            case 1544:
	            	PlayerUnit.hasAlert = dataStream.readBoolean();
	                break;
	            case 1545:
	                // While a layer is open the skill id is only remembered; otherwise it is
	                // spawned at once as a particle effect on the current unit.
	                if (GameCanvas.instance.getCurrentLayer() != null)
	                {
	                	PlayerUnit.lastSkillId = dataStream.readShort();
	                }
	                else
	                {
	                	ParticleEmitter.getInstance().spawn(dataStream.readShort(), 4, TargetSelector.current);
	                }
	                break;
	            case 3328:
	            	PlayerUnit.getInstance().rotationMode = dataStream.readByte();
	                break;
	            case 4608:
	            	ChatPanel.addMessage(dataStream.readByte(), dataStream.readLong(), dataStream.readUTF(), dataStream.readUTF(), false);
	                break;
	        }
	        
	        dataStream.close();
	        in.close();
	    }
	    
	    public final byte[] readRecord(final short recordId)
	        throws IOException
	    {
	        final ByteArrayOutputStream out = new ByteArrayOutputStream();
	        final DataOutputStream dataStream = new DataOutputStream(out);
	        
	        switch (recordId)
	        {
	            case 1560:
	                dataStream.writeLong(TargetSelector.target.nodeId);
	                break;
	            case 1561:
	                dataStream.writeByte(PlayerUnit.spellIndex);
	                break;
	            case 4608:
	                // Both 4608 and 4609 send lastSayText; 4608 puts the say type byte before it
	                // and 4609 puts sayTargetId.
	                dataStream.writeByte(GameCanvas.instance.sayType);
	                dataStream.writeUTF(GameCanvas.instance.lastSayText);
	                break;
	            case 4609:
	                dataStream.writeLong(GameCanvas.instance.sayTargetId);
	                dataStream.writeUTF(GameCanvas.instance.lastSayText);
	                break;
	            case 4610:
	                // Seven bytes: settings[4] to settings[8], a zero byte, then settings[9], so
	                // settings needs at least ten entries.
	                for (int i = 4; i < 9; i++)
	                {
	                    dataStream.writeByte(GameCanvas.instance.settings[i]);
	                }
	                
	                dataStream.writeByte(0);
	                dataStream.writeByte(GameCanvas.instance.settings[9]);
	                break;
	        }
	        
	        final byte[] data = out.toByteArray();
	        dataStream.close();
	        out.close();
	        return data;
	    }
	    
	    public final byte getVersion()
	    {
	        return moduleId;
	    }
}
