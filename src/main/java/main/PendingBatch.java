/*
 * Holds one batch of packet slots, filled first-empty-first by GameBoard.submitPacket; kind -1
 * marks a full-board batch, and other kinds give the direction passed to shiftBoard.
 */
package main;

final class PendingBatch
{
    private byte kind;
    private byte[][] slots;
    
    public PendingBatch(GameBoard board, byte kind, int slotCount)
    {
        this.kind = kind;
        this.slots = new byte[slotCount][];
    }
    
    public final boolean isFull()
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            if (this.slots[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the array itself, so writes through it fill the batch.
     */
    static byte[][] getSlots(PendingBatch packet)
    {
        return packet.slots;
    }

    static byte getKind(PendingBatch packet)
    {
        return packet.kind;
    }
}
