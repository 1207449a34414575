/*
 * Plays a second player over a raw socket. send() builds each outgoing frame, and a daemon reader
 * thread decodes every incoming frame into a Message appended to the shared received list. next(),
 * line() and lines() take messages out of that list by polling it under its lock. enter() chains
 * login, role creation and world entry, waiting on each reply with next(), and keeps the player id
 * from the last reply.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for the tests: a plain socket client speaking the game's protocol (the frames and
 * scrambling of SocketClient), which logs in, creates a role, enters the world and keeps every
 * message the server sends it.
 */
final class SecondClient {
    /** One message from the server: its command and payload. */
    static final class Message {
        final int cmd;
        final byte[] payload;

        Message(int cmd, byte[] payload) {
            this.cmd = cmd;
            this.payload = payload;
        }

        /**
         * A fresh stream on each call, so the same payload can be parsed more than once.
         */
        DataInputStream data() {
            return new DataInputStream(new ByteArrayInputStream(payload));
        }
    }

    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Each direction keeps its own counter from the same start, advanced once per frame before its
     * key is taken; one frame skipped or added puts every later key out of step.
     */
    private int sendCounter = 7249722;
    private int receiveCounter = 7249722;
    /**
     * Guarded by its own monitor: the reader thread appends, the test thread searches and removes.
     */
    final List<Message> received = new ArrayList<Message>();
    long id;

    SecondClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // The signed short prefix counts the whole frame, checksum byte included.
                        byte[] frame = new byte[in.readShort()];
                        in.readFully(frame);
                        byte key = key(++receiveCounter);
                        byte[] m = new byte[frame.length - 1];
                        // Index 0 is the checksum byte; it is dropped here, not checked.
                        for (int i = 1; i < frame.length; i++) {
                            m[i - 1] = decode(frame[i], key);
                        }
                        // Incoming messages carry one byte ahead of the command, and only the low
                        // six bits of the command's high byte count; bytes 0x12, 0x00 give 4608.
                        int cmd = (m[1] & 0x3F) << 8 | m[2] & 0xFF;
                        byte[] payload = new byte[m.length - 3];
                        System.arraycopy(m, 3, payload, 0, payload.length);
                        synchronized (received) {
                            received.add(new Message(cmd, payload));
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        // Daemon, so a reader blocked on the socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** InWorld.start on these ports, then Hero in the world. */
    static GameCanvas heroInWorld(int http, int tcp, int ping) throws Exception {
        GameCanvas canvas = InWorld.start(http, tcp, ping);
        InWorld.waitForWorld();
        return canvas;
    }

    /** Logs in, creates a role named name and enters the world with it; keeps the role's id. */
    SecondClient enter(String user, String password, String name) throws Exception {
        send(6911, utf("sub"));
        Data d = new Data();
        String[] f = { "1.01", user, password, "test", "240*320", "2", "", "", "", "", "", ".30" };
        for (int i = 0; i < f.length; i++) {
            d.writeUTF(f[i]);
        }
        send(256, d.bytes());
        // Each step waits for its reply before the next request; a missing reply fails with
        // AssertionError after 10 s.
        next(263);
        send(258, utf("name=" + name));
        DataInputStream roles = next(263).data();
        // One byte is skipped; the byte after it is the role sent back with 259.
        roles.readByte();
        byte role = roles.readByte();
        send(259, new byte[] { role });
        DataInputStream player = next(768).data();
        player.readInt();
        player.readInt();
        id = player.readLong();
        return this;
    }

    /** The first message with this command not yet taken (taken by this call), waiting up to 10 s. */
    Message next(int cmd) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                // Only the first match is taken; messages with other commands stay in the list for
                // later calls.
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).cmd == cmd) {
                        return received.remove(i);
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no message " + cmd + " from the server");
    }

    /** The first chat line (4608) holding text, as "channel|sender|text" (taken, waiting up to 5 s). */
    String line(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).cmd == 4608) {
                        DataInputStream d = received.get(i).data();
                        byte ch = d.readByte();
                        d.readLong();
                        // The payload holds a channel byte, a skipped long, the sender and the
                        // text, so channel 0 from Hero saying секрет gives 0|Hero|секрет.
                        String line = ch + "|" + d.readUTF() + "|" + d.readUTF();
                        if (line.endsWith("|" + text)) {
                            received.remove(i);
                            return line;
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no chat line " + text);
    }

    /** Says text on a channel (4608), as the client's chat form does. */
    void say(int channel, String text) throws IOException {
        Data d = new Data();
        d.writeByte(channel);
        d.writeUTF(text);
        send(4608, d.bytes());
    }

    /** Tells text to one player (4609). */
    void tell(long target, String text) throws IOException {
        Data d = new Data();
        d.writeLong(target);
        d.writeUTF(text);
        send(4609, d.bytes());
    }

    /** The chat lines (4608) received so far, as "channel|sender|text", taken from the list. */
    List<String> lines() throws IOException {
        List<String> lines = new ArrayList<String>();
        synchronized (received) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).cmd == 4608) {
                    // i-- keeps the index on the element that slid into the removed slot.
                    DataInputStream d = received.remove(i--).data();
                    byte ch = d.readByte();
                    d.readLong();
                    lines.add(ch + "|" + d.readUTF() + "|" + d.readUTF());
                }
            }
        }
        return lines;
    }

    void send(int cmd, byte[] payload) throws IOException {
        // Outgoing frames put the two command bytes directly before the payload, with no extra
        // leading byte.
        byte[] p = new byte[2 + payload.length];
        p[0] = (byte) (cmd >> 8);
        p[1] = (byte) cmd;
        System.arraycopy(payload, 0, p, 2, payload.length);
        byte key = key(++sendCounter);
        // The sum is over signed bytes, so checksum % 256 can be negative; the cast keeps its low
        // eight bits either way.
        int checksum = 0;
        byte[] frame = new byte[p.length + 1];
        for (int i = 0; i < p.length; i++) {
            checksum += p[i];
            frame[i + 1] = encode(p[i], key);
        }
        frame[0] = encode((byte) (checksum % 256), key);
        // Holding the lock keeps one frame's length and bytes together when two threads send.
        synchronized (out) {
            out.writeShort(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    static byte[] utf(String s) throws IOException {
        Data d = new Data();
        d.writeUTF(s);
        return d.bytes();
    }

    void close() throws IOException {
        socket.close();
    }

    static byte key(int counter) {
        // The first frame sent uses counter 7249723, so counter % 256 is 59 and the key is ~59,
        // which is -60 as a byte.
        return (byte) ~(counter % 256);
    }

    static byte encode(byte value, byte key) {
        // The key is a signed byte, so the sum can be negative; & 0xFF brings the remainder into
        // 0..255 before it is inverted and XORed with the key-derived mask.
        byte inverted = (byte) ~(((value & 0xFF) + key) % 256 & 0xFF);
        return (byte) (inverted ^ (key << 4 | key >>> 4));
    }

    static byte decode(byte value, byte key) {
        byte inverted = (byte) ~(byte) (value ^ (key << 4 | key >>> 4));
        // Undoes encode in reverse: the same mask, the inversion, then subtracting the key modulo
        // 256; adding 256 keeps the sum non-negative, since 256 - key is at least 129.
        return (byte) (((inverted & 0xFF) + 256 - key) % 256);
    }

    /** A DataOutputStream over its own bytes. */
    static final class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // out is the ByteArrayOutputStream passed to super, so the cast holds; toByteArray
            // copies everything written so far.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
