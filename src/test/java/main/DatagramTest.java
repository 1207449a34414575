/*
 * Tests the ReliableDatagram transport in two ways. The first runs the whole phone against the
 * server: it picks the server list's datagram entry, creates a role, walks and trades chat lines
 * with a socket client. The second drives a ReliableDatagram directly against a bare
 * DatagramSocket that plays the server. It hand-builds each datagram as a four-byte big-endian
 * sequence number, a type byte and a body, and scrambles each record with SecondClient's key for a
 * given counter, so it can lose, split and resend data at will.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorImpl;

import unnamed.FormElement;
import unnamed.MessageHandler;
import unnamed.ReliableDatagram;

/**
 * Issue 15: the passport's server "Сервер 2." (a name ending in '.') is played over ReliableDatagram:
 * log in on it, enter the world, walk and chat with a player on the socket transport; and the
 * client's reliable layer against a bare UDP peer: a lost datagram asked for again (SYNC), records
 * packed several to a datagram and split over two, acknowledgements, its own data sent again.
 */
public class DatagramTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void loginEnterWalkAndChatOverDatagrams() throws Exception {
        InWorld.captureLog();
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242", "petr:pw"});
        final GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        canvas.onEvent(null, "g:logon:7001:4242"); // what the login form sends (LoginTest types it)
        FormElement list = Accounts.waitForForm("ss");
        Phone.press(Phone.DOWN);
        // One press down focuses the list's second row, whose command names the datagram transport
        // on the server's TCP port.
        assertEquals("n:0100:datagram:127.0.0.1:" + TCP + ":2", list.getFocused().getCommand());
        Phone.press(Phone.FIRE);

        Accounts.waitForForm("cr");
        assertTrue(GameCanvas.connection instanceof ReliableDatagram);
        canvas.onEvent(null, "g:crnew:name=Hero");
        InWorld.waitForWorld();

        canvas.onEvent(null, "g:setview");
        String start = InWorld.clientPosition();
        InWorld.press(Phone.UP);
        InWorld.waitForServerToFollow();
        // A changed client position after the server follows shows that the step went over
        // datagrams.
        assertTrue("a step", !InWorld.near(start, InWorld.clientPosition()));

        SecondClient petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
        ChatTest.openChat();
        ChatTest.fire("c6");
        ChatTest.say("Привет");
        assertEquals("Сообщение было отправленно!", Accounts.message());
        assertEquals("6|Hero|Привет", petr.line("Привет"));
        petr.say(6, "Здравствуй");
        ChatTest.waitForAnyLine("[Мир]Пётр: Здравствуй");
        assertTrue("the client acknowledges", InWorld.lastLog("acknowledges") != null);
    }

    /**
     * The sequence number the client's first data datagram carries; the server's datagrams in the
     * second test are numbered from it as well.
     */
    static final int FIRST = 0x80000002;

    @Test
    public void aLostDatagramIsAskedForAgainAndTheRecordsComeWholeInOrder() throws Exception {
        ImplFactory.registerGCF(ImplFactory.DEFAULT, new ConnectorImpl());
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // The timeout makes receive fail after 5 s, instead of hanging, when nothing of the
        // awaited type arrives.
        peer.setSoTimeout(5000);
        final Vector got = new Vector();
        ReliableDatagram client = new ReliableDatagram("datagram://127.0.0.1:" + peer.getLocalPort());
        long created = System.currentTimeMillis();
        client.register(new MessageHandler() {
            public void writeRecord(short id, byte[] data) {
                got.addElement(id + ":" + new String(data));
            }

            public byte[] readRecord(short id) {
                return null;
            }

            public byte getVersion() {
                return 0;
            }
        });
        client.writeEntry((byte) 0, (short) 6911, "1");
        DatagramPacket p = receive(peer, 4);
        assertEquals(FIRST, readInt(p.getData(), 0));
        // The body starts at offset 5, after the sequence number and the type. unscramble skips
        // its checksum byte. In the hex, 1a:ff is 6911 and 31 is the text "1".
        byte[] message = unscramble(p.getData(), 5, p.getLength() - 5, 7249723);
        assertEquals("6911 with the sub-game", "1a:ff:0:1:31", hex(message));

        // the server's messages 258 "a", 258 "b", 258 "c...c": the first two and half the third in
        // the first datagram, which is lost, the rest in the second
        byte[] stream = concat(concat(record(258, "a", 7249723), record(258, "b", 7249724)),
                record(258, "cccccccccccccccccccc", 7249725));
        // The "c" record is 26 bytes: two of length, one checksum and 23 of message. Cutting off
        // the last 10 bytes of the stream leaves its first 10 c's in the lost datagram and its
        // last 10 in the second one.
        byte[] first = datagram(FIRST, 4, stream, 0, stream.length - 10);
        byte[] second = datagram(FIRST + 2, 4, stream, stream.length - 10, 10);
        peer.send(new DatagramPacket(second, second.length, p.getSocketAddress()));
        Thread.sleep(400);
        peer.send(new DatagramPacket(second, second.length, p.getSocketAddress()));
        // The client answers the gap with a type 1 datagram whose body, at offset 5, holds the
        // missing sequence number.
        DatagramPacket sync = receive(peer, 1);
        assertEquals("asks for the lost one", FIRST, readInt(sync.getData(), 5));
        // Nothing is handed on while only the tail of a record has arrived.
        client.readAll();
        assertEquals(0, got.size());
        peer.send(new DatagramPacket(first, first.length, p.getSocketAddress()));
        // Polls readAll for up to 5 s, until all three records, the split one joined, reach the
        // handler.
        for (long end = System.currentTimeMillis() + 5000; got.size() < 3 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
            client.readAll();
        }
        assertEquals("[258:a, 258:b, 258:cccccccccccccccccccc]", got.toString());

        // a datagram more than 2 s after the start brings the acknowledgement of both
        Thread.sleep(Math.max(0, created + 2100 - System.currentTimeMillis()));
        byte[] third = datagram(FIRST + 4, 4, record(258, "d", 7249726), 0, -1);
        peer.send(new DatagramPacket(third, third.length, p.getSocketAddress()));
        DatagramPacket ack = receive(peer, 2);
        assertEquals(FIRST + 2, readInt(ack.getData(), 5));

        // the server's SYNC brings the client's message again
        byte[] again = datagram(FIRST + 5, 1, new byte[] {(byte) 0x80, 0, 0, 2}, 0, -1);
        peer.send(new DatagramPacket(again, again.length, p.getSocketAddress()));
        DatagramPacket resent = receive(peer, 4);
        assertEquals(FIRST, readInt(resent.getData(), 0));
        // The resent copy unscrambles with the original counter to the same bytes as the first
        // send.
        assertEquals("1a:ff:0:1:31", hex(unscramble(resent.getData(), 5, resent.getLength() - 5, 7249723)));
        client.reset();
        peer.close();
    }

    /** The next datagram of this type from the client (pings and other controls skipped). */
    static DatagramPacket receive(DatagramSocket peer, int type) throws IOException {
        // Datagrams of other types are read and dropped. The socket's timeout, 5 s for the test's
        // peer, ends the wait with an exception.
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            peer.receive(p);
            if (p.getData()[4] == type) {
                return p;
            }
        }
    }

    static int readInt(byte[] d, int at) {
        // Reads big-endian. Each byte is masked with 0xFF so that sign extension does not spill
        // into the higher bits; for example, 80 00 00 02 gives 0x80000002.
        return (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | d[at + 3] & 0xFF;
    }

    /** u16 length, then the scrambled checksum and marker 0, u16 command (module 0), the text. */
    static byte[] record(int cmd, String text, int counter) {
        // For 258 "a" the message is 00 01 02 61 and the length field is 5, which counts the
        // checksum byte. The checksum is the sum of the message's signed bytes cut to one byte,
        // scrambled with the same key.
        byte[] m = concat(new byte[] {0, (byte) (cmd >> 8), (byte) cmd}, text.getBytes());
        byte key = SecondClient.key(counter);
        byte[] r = new byte[m.length + 3];
        int sum = 0;
        for (int i = 0; i < m.length; i++) {
            sum += m[i];
            r[i + 3] = SecondClient.encode(m[i], key);
        }
        r[2] = SecondClient.encode((byte) sum, key);
        r[0] = (byte) ((m.length + 1) >> 8);
        r[1] = (byte) (m.length + 1);
        return r;
    }

    /** The bytes after the checksum, unscrambled. */
    static byte[] unscramble(byte[] d, int at, int length, int counter) {
        // The first byte at 'at' is the checksum and is skipped, so the result is one byte shorter
        // than length.
        byte[] m = new byte[length - 1];
        for (int i = 0; i < m.length; i++) {
            m[i] = SecondClient.decode(d[at + 1 + i], SecondClient.key(counter));
        }
        return m;
    }

    static byte[] datagram(int seq, int type, byte[] body, int at, int length) {
        // A negative length takes the whole body, so callers then pass at as 0.
        if (length < 0) {
            length = body.length;
        }
        byte[] d = new byte[5 + length];
        d[0] = (byte) (seq >>> 24);
        d[1] = (byte) (seq >>> 16);
        d[2] = (byte) (seq >>> 8);
        d[3] = (byte) seq;
        d[4] = (byte) type;
        System.arraycopy(body, at, d, 5, length);
        return d;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Bytes print unpadded and colon-separated, so 0x00 shows as "0" and 0x1A as "1a".
            s.append(i > 0 ? ":" : "").append(Integer.toHexString(b[i] & 0xFF));
        }
        return s.toString();
    }
}
