package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Unpacks the packed bodies of the protocol and the packed map blocks.
 * <p>
 * One format for both, a run-length code (PackBits) over units: a header byte n, then
 * <ul>
 * <li>n = 0..127: n+1 units follow and are copied as they are;</li>
 * <li>n = -127..-1: one unit follows and is repeated 1-n times (2 to 128);</li>
 * <li>n = -128: nothing follows, the header is skipped.</li>
 * </ul>
 * decodeMessage: the body of an incoming frame whose marker byte is 1 (the bytes after the marker); a
 * unit is one byte and the result is the message (u16 module/cmd, payload).
 * <p>
 * decode: a map block (server record 518, resource /m.dat); a unit is one cell of 4 bytes and the
 * result is always 32x32 cells (4096 bytes), filled in cell order (cell (x,y) at ((x<<5)+y)<<2);
 * cells the data does not reach stay 0, so an empty block gives 4096 zero bytes. A flat map of
 * cells 40 01 00 00 is eight times 81 40 01 00 00.
 * <p>
 * Data that ends inside a run, or a block of more than 1024 cells, throws IOException.
 */
final class PackBitsDecoder {

    private static final int BLOCK_SIZE = 32 * 32 * 4;

    public final byte[] decodeMessage(byte[] data) throws IOException {
        return unpack(data, 1).toByteArray();
    }

    public final byte[] decode(byte[] data) throws IOException {
        ByteArrayOutputStream out = unpack(data, 4);
        if (out.size() > BLOCK_SIZE) {
            throw new IOException("map block too long");
        }
        byte[] block = new byte[BLOCK_SIZE];
        System.arraycopy(out.toByteArray(), 0, block, 0, out.size());
        return block;
    }

    private static ByteArrayOutputStream unpack(byte[] data, int unit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < data.length) {
            int n = data[pos++];
            if (n == -128) {
                continue;
            }
            int units = n >= 0 ? n + 1 : 1;
            int repeat = n >= 0 ? 1 : 1 - n;
            if (pos + units * unit > data.length) {
                throw new IOException("packed data ends inside a run");
            }
            for (int i = 0; i < repeat; ++i) {
                out.write(data, pos, units * unit);
            }
            pos += units * unit;
        }
        return out;
    }
}
