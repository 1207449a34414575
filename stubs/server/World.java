// Stand-in for the game's server: the world one connection's role enters (map blocks, player, position).
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One flat map of SIZE x SIZE blocks of 32 x 32 cells. Positions are the protocol's iso pair
 * (x, y); the client's world (X, Z) is X = -((2y - x + P) >> 2), Z = (2y - P + x) >> 2 with
 * P = SIZE * 640, and the block of a world position is (|Z| / 320, |X| / 320).
 */
final class World {

    static final String MAP_NAME = "Город";
    /** The second map, as flat; a name starting "world" makes the client draw /worldmap.data as its world map. */
    static final String WIDE_NAME = "world";
    /** Each map's gate to the other: 4 x 4 cells from (GATE, GATE) on Город, from (WIDE_GATE, WIDE_GATE) on world. */
    static final int GATE = 60, WIDE_GATE = 32;
    static final Set<StandInServer.Role> WIDE = Collections.synchronizedSet(new HashSet<StandInServer.Role>());
    static final int SIZE = 6;
    private static final int P = SIZE * 640;
    private static final int STEP = 8;
    // a block's nine neighbours in the order the client fills a batch (row-major, centre 4th)
    private static final int[] DY = { -1, -1, -1, 0, 0, 0, 1, 1, 1 };
    private static final int[] DX = { -1, 0, 1, -1, 0, 1, -1, 0, 1 };

    private static final Map<StandInServer.Role, String[]> BARS = new HashMap<StandInServer.Role, String[]>();

    private final GameConnection c;
    private volatile boolean inside;
    /** Through a gate until the client has loaded the other map (514): its further 513s are not taken. */
    private boolean passing;

    World(GameConnection c) {
        this.c = c;
    }

    /** A new role starts in the middle of block (2, 2). */
    void place(StandInServer.Role r) {
        int z = 2 * 320 + 160;
        int x = -(2 * 320 + 160);
        r.x = 2 * x + 2 * z + P;
        r.y = z - x;
    }

    /**
     * 259 answered: 513, the nine blocks around the role, 768 (player), 769 (position), 783 (skill
     * bar) and 520 (the map's title).
     */
    void enter() throws IOException {
        StandInServer.Role r = c.role;
        inside = true;
        boolean wide = WIDE.contains(r);
        Out d = new Out();
        d.writeUTF(wide ? WIDE_NAME : MAP_NAME);
        d.writeUTF("");
        d.writeUTF("");
        d.writeShort(0);
        d.writeShort(SIZE);
        d.writeInt(r.x);
        d.writeInt(r.y);
        c.send(GameConnection.SCENE, 513, d.bytes());
        int row = Math.abs(worldZ(r.x, r.y)) / 320;
        int col = Math.abs(worldX(r.x, r.y)) / 320;
        for (int i = 0; i < 9; i++) {
            block(row + DY[i], col + DX[i]);
        }
        d = new Out();
        d.writeInt(0); // two experience values
        d.writeInt(100);
        d.writeLong(c.account.id * 8 + r.id); // negative for guests, as the client expects
        d.writeByte(0); // faction, level, rank
        d.writeByte(r.level);
        d.writeByte(0);
        d.writeShort(1); // model (spawn id)
        d.writeUTF(r.name);
        int hp = 100 + 20 * r.level;
        d.writeInt(hp); // hp, attack, defence: current then maximum
        d.writeInt(10 + r.level);
        d.writeInt(5 + r.level);
        d.writeInt(hp);
        d.writeInt(10 + r.level);
        d.writeInt(5 + r.level);
        d.writeByte(0); // state
        d.writeByte(12); // speed
        d.writeByte(14); // animation class + 14
        d.writeByte(10); // attack range
        d.writeUTF("001001001001001" + "00" + (1 + r.sex) + "001001001"); // look: nine three-digit fields
        d.writeByte(0); // move mode
        c.send(GameConnection.PLAYER, 768, d.bytes());
        position();
        d = new Out();
        String[] bar = bar(r);
        for (int i = 0; i < bar.length; i++) {
            d.writeUTF(bar[i]);
        }
        c.send(GameConnection.PLAYER, 783, d.bytes()); // the skill bar; the client binds its keys on it
        d = new Out();
        d.writeUTF(wide ? "Мир" : MAP_NAME); // 520: the map's title (drawn under the minimap) and its gate
        d.writeByte(0);
        d.writeByte(1);
        d.writeShort(wide ? WIDE_GATE : GATE); // row, col, height, width, 0: the client stops and sends 768, 513
        d.writeShort(wide ? WIDE_GATE : GATE);
        d.writeByte(3);
        d.writeByte(3);
        d.writeByte(0);
        d.writeUTF(wide ? MAP_NAME : "Мир");
        c.send(GameConnection.SCENE, 520, d.bytes());
    }

    /** The role's 18 skill-bar names ("null" = empty slot), kept across entries. */
    static synchronized String[] bar(StandInServer.Role r) {
        String[] bar = BARS.get(r);
        if (bar == null) {
            bar = new String[18];
            Arrays.fill(bar, "null");
            BARS.put(r, bar);
        }
        return bar;
    }

    /** 769: where the server has the role. */
    private void position() throws IOException {
        Out d = new Out();
        d.writeInt(c.role.x);
        d.writeInt(c.role.y);
        c.send(GameConnection.PLAYER, 769, d.bytes());
    }

    void leave() {
        inside = false;
    }

    /** The world's commands; false for one it does not know. */
    boolean command(int cmd, DataInputStream in) throws IOException {
        if (!inside || c.role == null) {
            return false;
        }
        switch (cmd) {
        case 512: { // one block, answered in the order asked
            int row = in.readShort();
            int col = in.readShort();
            StandInServer.log("game: " + c.role.name + " asks block " + row + "," + col);
            block(row, col);
            return true;
        }
        case 514: // the scene is loaded (at 90 %): acknowledged once the client is in (100 %)
            StandInServer.log("game: " + c.role.name + " has loaded the scene");
            passing = false;
            ack514();
            return true;
        case 776: // the player moved by (dx, dy)
            c.role.x += in.readByte();
            c.role.y += in.readByte();
            StandInServer.log("game: " + c.role.name + " at " + c.role.x + "," + c.role.y);
            c.combat.moved();
            return true;
        case 778: // a path to a cell "row:col" (the world map's goto form, or the client found none)
            path(in.readUTF());
            return true;
        case 777: // the client stopped the path it was given
            StandInServer.log("game: " + c.role.name + " stops its path");
            return true;
        case 768: // in a gate: 768, then 513
            return true;
        case 513:
            if (passing) {
                return true;
            }
            passing = true;
            if (!WIDE.remove(c.role)) {
                WIDE.add(c.role);
            }
            StandInServer.log("game: " + c.role.name + " goes through the gate to " + (WIDE.contains(c.role) ? WIDE_NAME : MAP_NAME));
            enter();
            return true;
        case 515: // the world map
            StandInServer.log("game: " + c.role.name + " opens the world map");
            worldMap();
            return true;
        case 781: { // the skill bar saved
            String[] bar = bar(c.role);
            for (int i = 0; i < bar.length; i++) {
                bar[i] = in.readUTF();
            }
            StandInServer.log("game: " + c.role.name + " saves the skill bar " + Arrays.toString(bar));
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * 779 (mode 1: the client may interrupt it), the nodes a straight walk from the role's cell to
     * the goal passes, at most STEP cells apart (each node is walked to with the client's own
     * A* on its 3 x 3 blocks); a goal off the map gets no nodes and a message.
     */
    private void path(String goal) throws IOException {
        int colon = goal.indexOf(':');
        int row = Integer.parseInt(goal.substring(0, colon).trim());
        int col = Integer.parseInt(goal.substring(colon + 1).trim());
        int fromRow = Math.abs(worldZ(c.role.x, c.role.y)) / 10;
        int fromCol = Math.abs(worldX(c.role.x, c.role.y)) / 10;
        Out d = new Out();
        d.writeByte(1);
        if (row < 0 || col < 0 || row >= SIZE * 32 || col >= SIZE * 32) {
            d.writeByte(0);
            c.send(GameConnection.PLAYER, 779, d.bytes());
            c.message("Туда не пройти.");
            return;
        }
        int steps = Math.max(1, (Math.max(Math.abs(row - fromRow), Math.abs(col - fromCol)) + STEP - 1) / STEP);
        d.writeByte(steps);
        for (int i = 1; i <= steps; i++) {
            d.writeShort(fromRow + (row - fromRow) * i / steps);
            d.writeShort(fromCol + (col - fromCol) * i / steps);
        }
        StandInServer.log("game: " + c.role.name + " path from " + fromRow + "," + fromCol + " to " + row + "," + col
                + " in " + steps + " nodes");
        c.send(GameConnection.PLAYER, 779, d.bytes());
    }

    /**
     * 516: the map at one tile per 5 x 5 cells (the goto form sends tile * 5), all grass, the
     * map's name on its centre tile, the gate's on its tile.
     */
    private void worldMap() throws IOException {
        int n = (SIZE * 32 + 4) / 5;
        Out d = new Out();
        d.writeByte(n);
        d.writeByte(n);
        for (int i = 0; i < n * n; i++) {
            d.writeByte(1 << 3); // type 1, drawn as is
        }
        for (int i = 0; i < n * n; i++) {
            d.writeShort(i == n / 2 * n + n / 2 ? 0 : i == GATE / 5 * (n + 1) ? 8 : -1); // label 0 or 1, style 0
        }
        d.writeInt(2);
        d.writeUTF(MAP_NAME);
        d.writeUTF("Мир");
        c.send(GameConnection.SCENE, 516, d.bytes());
    }

    /** 518: kind 0 with a packed flat block inside the map, kind 2 (empty) outside it. */
    private void block(int row, int col) throws IOException {
        Out d = new Out();
        if (row < 0 || col < 0 || row >= SIZE || col >= SIZE) {
            d.writeByte(2);
        } else {
            byte[] cells = new byte[32 * 32 * 4];
            for (int i = 0; i < cells.length; i += 4) {
                cells[i] = 0x40; // passable, texture tile 1, flat
                cells[i + 1] = 1;
            }
            byte[] packed = pack(cells);
            d.writeByte(0);
            d.writeShort(packed.length);
            d.write(packed);
        }
        c.send(GameConnection.SCENE, 518, d.bytes());
    }

    /** PackBits over 4-byte cells, the format PackBitsDecoder.decode reads. */
    static byte[] pack(byte[] cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = cells.length / 4;
        int i = 0;
        while (i < n) {
            int run = 1;
            while (i + run < n && run < 128 && same(cells, i, i + run)) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(cells, i * 4, 4);
                i += run;
            } else {
                int lit = 1;
                while (i + lit < n && lit < 128 && !(i + lit + 1 < n && same(cells, i + lit, i + lit + 1))) {
                    lit++;
                }
                out.write(lit - 1);
                out.write(cells, i * 4, lit * 4);
                i += lit;
            }
        }
        return out.toByteArray();
    }

    private static boolean same(byte[] b, int cellA, int cellB) {
        for (int k = 0; k < 4; k++) {
            if (b[cellA * 4 + k] != b[cellB * 4 + k]) {
                return false;
            }
        }
        return true;
    }

    static int worldX(int x, int y) {
        return -((2 * y - x + P) >> 2);
    }

    static int worldZ(int x, int y) {
        return (2 * y - P + x) >> 2;
    }

    /**
     * The client shows 90 % when it sends 514 and enters two frames later; the answer resets its
     * loading count, so it is sent after a real network's delay, not at once.
     */
    private void ack514() {
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    if (inside) {
                        c.send(GameConnection.SCENE, 514, new byte[0]);
                        StandInServer.log("game: " + c.role.name + " is in the world");
                    }
                } catch (Exception e) {
                    // connection gone
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** A DataOutputStream over its own bytes. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
