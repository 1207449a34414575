// Stand-in for the game server's datagram transport: the reliable layer over UDP that the client's
// ReliableDatagram speaks (sequence numbers, ACK, SYNC resend, PING), feeding the same session
// logic as TCP (GameConnection).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A datagram is int seq, byte type (1 SYNC, 2 ACK, 3 PING, 4 DATA), then the body. Reliable DATA
 * has even seqs from 0x80000002 on, +2 each; controls go with the sender's next seq - 1 (odd). ACK
 * int s: every DATA up to s arrived; SYNC int s: please send s again.
 * <p>
 * The client's DATA body is one message, scrambled as SocketClient scrambles a frame: it goes to
 * GameConnection as a TCP frame (u16 length, body). What GameConnection writes back (u16 length,
 * scrambled record) is the layout of the records in a server DATA body, so it is packed as it
 * comes, several records to a datagram, a longer one split over datagrams of at most what the
 * client's receive buffer holds, never between the two bytes of a record's length.
 */
final class Datagram implements Runnable {

    static final byte SYNC = 1;
    static final byte ACK = 2;
    static final byte PING = 3;
    static final byte DATA = 4;
    static final int FIRST = 0x80000002;
    /** ReliableDatagram receives into 10480 bytes; 5 of them are the header. */
    static final int MAX_BODY = 10480 - 5;

    private static Datagram running;

    private final DatagramSocket socket;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<SocketAddress, Session>();

    private Datagram(DatagramSocket socket) {
        this.socket = socket;
    }

    /** Serves the transport on this port; a port that cannot be had leaves the socket transport alone. */
    static void start(InetAddress local, int port) {
        try {
            running = new Datagram(new DatagramSocket(port, local));
        } catch (IOException e) {
            StandInServer.log("datagram: port " + port + ": " + e);
            return;
        }
        Thread receiver = new Thread(running, "datagram");
        receiver.setDaemon(true);
        receiver.start();
        final Datagram d = running;
        Thread ticker = new Thread("datagram ticker") {
            public void run() {
                while (!d.socket.isClosed()) {
                    for (Session s : d.sessions.values()) {
                        s.tick();
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        ticker.setDaemon(true);
        ticker.start();
    }

    static void stop() {
        if (running != null) {
            running.socket.close();
            for (Session s : running.sessions.values()) {
                s.end("server stopped");
            }
        }
    }

    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    StandInServer.log("datagram: " + e);
                }
                continue;
            }
            if (p.getLength() < 5) {
                continue;
            }
            Session s = sessions.get(p.getSocketAddress());
            if (s == null) {
                try {
                    s = new Session(p.getSocketAddress());
                } catch (IOException e) {
                    continue;
                }
            }
            byte[] d = new byte[p.getLength()];
            System.arraycopy(p.getData(), p.getOffset(), d, 0, d.length);
            s.received(d);
        }
    }

    private static int readInt(byte[] d, int at) {
        return (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | d[at + 3] & 0xFF;
    }

    /** One client (one address and port): its GameConnection and both directions' sequence state. */
    private final class Session {
        final SocketAddress peer;
        final PipedOutputStream toGame = new PipedOutputStream();
        /** Records GameConnection has written and flushed, waiting for the next tick. */
        final ByteArrayOutputStream ready = new ByteArrayOutputStream();
        final GameConnection game;

        int expected = FIRST;
        final TreeMap<Integer, byte[]> early = new TreeMap<Integer, byte[]>();
        long gapSince;
        long lastSync;
        int ackedTo = FIRST - 2;

        int nextSeq = FIRST;
        final TreeMap<Integer, byte[]> unacked = new TreeMap<Integer, byte[]>();
        long lastSent;
        long lastResend;
        long heard = System.currentTimeMillis();
        int in, out, resent, acks, syncsIn, syncsOut;

        Session(SocketAddress peer) throws IOException {
            this.peer = peer;
            PipedInputStream fromClient = new PipedInputStream(toGame, 65536);
            OutputStream toClient = new OutputStream() {
                private final ByteArrayOutputStream written = new ByteArrayOutputStream();

                public void write(int b) {
                    written.write(b);
                }

                public void write(byte[] b, int off, int len) {
                    written.write(b, off, len);
                }

                public void flush() {
                    synchronized (ready) {
                        ready.write(written.toByteArray(), 0, written.size());
                    }
                    written.reset();
                }
            };
            game = new GameConnection(fromClient, toClient, "datagram://" + peer);
            sessions.put(peer, this);
            game.start();
        }

        synchronized void received(byte[] d) {
            heard = System.currentTimeMillis();
            in++;
            int seq = readInt(d, 0);
            byte type = d[4];
            if (type == ACK && d.length >= 9) {
                int s = readInt(d, 5);
                if (acks++ == 0) {
                    StandInServer.log("datagram: " + peer + " acknowledges (first ACK, up to " + s + ")");
                }
                unacked.headMap(s, true).clear();
            } else if (type == SYNC && d.length >= 9) {
                int s = readInt(d, 5);
                byte[] again = unacked.get(s);
                syncsIn++;
                StandInServer.log("datagram: " + peer + " asks for " + s + " again (SYNC): "
                        + (again != null ? "resent" : "not held"));
                if (again != null) {
                    send(again);
                    resent++;
                }
            } else if (type == DATA && seq % 2 == 0) {
                if (seq - expected < 0) {
                    return; // a copy of one already passed on
                }
                byte[] body = new byte[d.length - 5];
                System.arraycopy(d, 5, body, 0, body.length);
                early.put(seq, body);
                while (!early.isEmpty() && early.firstKey() == expected) {
                    pass(early.remove(expected));
                    expected += 2;
                }
                gapSince = early.isEmpty() ? 0 : gapSince != 0 ? gapSince : heard;
            }
            // PING: only a sign of life
        }

        /** One message of the client to GameConnection, as the TCP frame it would be. */
        private void pass(byte[] body) {
            try {
                toGame.write(body.length >> 8);
                toGame.write(body.length);
                toGame.write(body);
                toGame.flush();
            } catch (IOException e) {
                end("session over");
            }
        }

        synchronized void tick() {
            long now = System.currentTimeMillis();
            if (now - heard > 60000) {
                end("silent for 60 s");
                return;
            }
            byte[] records;
            synchronized (ready) {
                records = ready.toByteArray();
                ready.reset();
            }
            for (int at = 0, n; at < records.length; at += n) {
                n = Math.min(MAX_BODY, records.length - at);
                // the client reads a record's u16 length from one datagram: no cut between its bytes
                for (int r = 0; r < at + n; r += 2 + ((records[r] & 0xFF) << 8 | records[r + 1] & 0xFF)) {
                    if (r == at + n - 1) {
                        n--;
                    }
                }
                byte[] d = header(nextSeq, DATA, n);
                System.arraycopy(records, at, d, 5, n);
                unacked.put(nextSeq, d);
                nextSeq += 2;
                send(d);
            }
            if (ackedTo != expected - 2) {
                ackedTo = expected - 2;
                control(ACK, ackedTo);
            }
            if (gapSince != 0 && now - gapSince > 300 && now - lastSync > 2000) {
                lastSync = now;
                syncsOut++;
                StandInServer.log("datagram: " + peer + " missing " + expected + ", asking again (SYNC)");
                control(SYNC, expected);
            }
            // the client acknowledges only as datagrams come in: an old unacknowledged one goes again
            if (!unacked.isEmpty() && now - lastSent > 3000 && now - lastResend > 3000) {
                lastResend = now;
                resent++;
                send(unacked.firstEntry().getValue());
            }
            if (now - lastSent > 20000) {
                control(PING, 0);
            }
        }

        private byte[] header(int seq, byte type, int body) {
            byte[] d = new byte[5 + body];
            d[0] = (byte) (seq >>> 24);
            d[1] = (byte) (seq >>> 16);
            d[2] = (byte) (seq >>> 8);
            d[3] = (byte) seq;
            d[4] = type;
            return d;
        }

        private void control(byte type, int value) {
            byte[] d = header(nextSeq - 1, type, type == PING ? 0 : 4);
            if (type != PING) {
                d[5] = (byte) (value >>> 24);
                d[6] = (byte) (value >>> 16);
                d[7] = (byte) (value >>> 8);
                d[8] = (byte) value;
            }
            send(d);
        }

        private void send(byte[] d) {
            try {
                socket.send(new DatagramPacket(d, d.length, peer));
                out++;
                lastSent = System.currentTimeMillis();
            } catch (IOException e) {
                end("send failed: " + e);
            }
        }

        void end(String why) {
            if (sessions.remove(peer) == null) {
                return;
            }
            try {
                toGame.close();
            } catch (IOException e) {
                // already closed
            }
            StandInServer.log("datagram: " + peer + " ended (" + why + "); datagrams in " + in + ", out " + out
                    + ", resent " + resent + ", ACKs in " + acks + ", SYNCs in " + syncsIn + ", out " + syncsOut);
        }
    }
}
