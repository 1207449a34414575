// Stand-in for the game's server: one client's TCP connection (framing, byte scrambling, commands).
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames as SocketClient writes and reads them: u16 length, then the checksum byte and the bytes,
 * each scrambled with a key from a per-direction counter (7249722, incremented before each frame).
 * Client to server the bytes are u16 command + payload; server to client a marker byte (0: plain,
 * this server never packs), u16 (module << 14 | command) + payload.
 */
final class GameConnection extends Thread {

    static final int ACCOUNT = 0;
    static final int SCENE = 1;
    static final int PLAYER = 2;
    static final int CHAT = 3;

    private final Socket socket;
    private InputStream input;
    private OutputStream output;
    private String peer;
    private DataOutputStream out;
    private int sendCounter = 7249722;
    private int receiveCounter = 7249722;

    String subgame = "";
    StandInServer.Account account;
    StandInServer.Role role;
    final World world = new World(this);
    final Social social = new Social(this);
    final Combat combat = new Combat(this);

    GameConnection(Socket socket) {
        this.socket = socket;
    }

    /** The same session over another transport (Datagram): the frames both ways through these streams. */
    GameConnection(InputStream input, OutputStream output, String peer) {
        this(null);
        this.input = input;
        this.output = output;
        this.peer = peer;
    }

    public void run() {
        String who = socket != null ? socket.getRemoteSocketAddress().toString() : peer;
        StandInServer.log("game: " + who + " connected");
        try {
            DataInputStream in = new DataInputStream(socket != null ? socket.getInputStream() : input);
            out = new DataOutputStream(socket != null ? socket.getOutputStream() : output);
            while (true) {
                int length = in.readShort();
                if (length <= 0) {
                    continue;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                byte[] p = unscramble(frame);
                if (p == null || p.length < 2) {
                    StandInServer.log("game: bad frame (checksum) from " + who);
                    break;
                }
                int cmd = (p[0] & 0xFF) << 8 | p[1] & 0xFF;
                DataInputStream body = new DataInputStream(new ByteArrayInputStream(p, 2, p.length - 2));
                try {
                    command(cmd, body, p.length - 2);
                } catch (IOException e) {
                    StandInServer.log("game: command " + cmd + " unreadable: " + e);
                }
            }
        } catch (EOFException e) {
            // closed by the client
        } catch (IOException e) {
            if (socket == null || !socket.isClosed()) {
                StandInServer.log("game: " + who + ": " + e);
            }
        }
        world.leave();
        social.leave();
        combat.leave();
        close();
        StandInServer.log("game: " + who + " gone");
    }

    void close() {
        try {
            (socket != null ? socket : input).close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void command(int cmd, DataInputStream in, int size) throws IOException {
        switch (cmd) {
        case 6911: // the sub-game (server/channel) chosen; always the first message
            subgame = in.readUTF();
            StandInServer.log("game: subgame " + subgame);
            return;
        case 256: { // log in: version, login, password, platform, screen, jad, bios, map, model, ui, voice, suffix
            String[] f = new String[12];
            for (int i = 0; i < f.length; i++) {
                f[i] = in.readUTF();
            }
            StandInServer.Account a = StandInServer.find(f[1]);
            StandInServer.log("game: login " + f[1] + " (client " + f[0] + f[11] + ", " + f[3] + ", " + f[4] + ")");
            if (a == null || !a.password.equals(f[2])) {
                message(a == null ? "Пользователь " + f[1] + " не найден." : "Неверный пароль.");
                return;
            }
            account = a;
            sendRoles();
            return;
        }
        case 261: { // guest: device type, version, platform, screen, jad, voice, suffix, cpu, model, storage
            StringBuffer fields = new StringBuffer("type " + in.readByte());
            for (int i = 0; i < 9; i++) {
                fields.append(", ").append(in.readUTF());
            }
            account = StandInServer.createGuest();
            StandInServer.log("game: guest " + account.name + " (" + fields + ")");
            // straight to the role list: 264 answers 263 (the guest takes a name), and the client
            // saves the name and password it sent with 263 when 264 comes
            sendRoles();
            return;
        }
        case 263: { // a guest takes a name and password of its own
            String name = in.readUTF();
            String password = in.readUTF();
            String third = in.readUTF();
            if (account == null || !account.guest) {
                message("Вы уже зарегистрированы.");
            } else if (name.length() == 0 || password.length() == 0) {
                message("Введите имя и пароль.");
            } else if (!StandInServer.rename(account, name)) {
                message("Имя " + name + " уже занято.");
            } else {
                account.password = password;
                account.guest = false;
                StandInServer.log("game: guest registered as " + name + " (" + third + ")");
                send(ACCOUNT, 264, new byte[0]);
            }
            return;
        }
        case 258: // create a role from the creation form's values
            createRole(in.readUTF());
            return;
        case 259: { // enter the world with a role
            byte id = in.readByte();
            role = null;
            for (StandInServer.Role r : roles()) {
                if (r.id == id) {
                    role = r;
                }
            }
            if (role == null) {
                message("Нет такого персонажа.");
                return;
            }
            StandInServer.log("game: " + account.name + " enters with role " + role.name);
            world.enter();
            social.enter();
            combat.enter();
            return;
        }
        case 264: // keep-alive with the session id
            return;
        case 265: // back to the role list
            StandInServer.log("game: " + (account == null ? "?" : account.name) + " back to the role list");
            world.leave();
            social.leave();
            combat.leave();
            role = null;
            sendRoles();
            return;
        case 285: // log out
            StandInServer.log("game: " + (account == null ? "?" : account.name) + " logs out");
            world.leave();
            social.leave();
            combat.leave();
            send(ACCOUNT, 12288, new byte[0]);
            out.flush();
            close();
            return;
        case 772: // the settings were saved: the two timers of 786, scaled back
            StandInServer.log("game: settings timers " + in.readUnsignedByte() + ", " + in.readUnsignedByte());
            return;
        case 775: { // the settings were saved: the system switches (settings 13 to 19 and 21)
            byte[] switches = new byte[8];
            in.readFully(switches);
            StandInServer.log("game: settings switches " + java.util.Arrays.toString(switches));
            return;
        }
        default:
            if (!world.command(cmd, in) && !social.command(cmd, in) && !combat.command(cmd, in)) {
                StandInServer.log("game: command " + cmd + " (0x" + Integer.toHexString(cmd) + "), " + size
                        + " bytes, not handled");
            }
        }
    }

    private List<StandInServer.Role> roles() {
        return account == null ? new ArrayList<StandInServer.Role>() : account.roles;
    }

    /** 263: B n, then per role B id, 8 UTF fields, B code. */
    void sendRoles() throws IOException {
        if (account == null) {
            message("Сначала войдите.");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        List<StandInServer.Role> list = roles();
        d.writeByte(list.size());
        for (StandInServer.Role r : list) {
            d.writeByte(r.id);
            d.writeUTF(r.name); // 0..2 shown with the attribute labels: name, level, class
            d.writeUTF(Integer.toString(r.level));
            d.writeUTF(r.job);
            d.writeUTF("Карта: "); // 3, 5, 4 make the location line
            d.writeUTF("");
            d.writeUTF(World.WIDE.contains(r) ? World.WIDE_NAME : World.MAP_NAME);
            // 6: the look, at least 12 characters, 9..11 a number (here the class's number)
            d.writeUTF("00000000" + r.sex + pad3(number(r.job)));
            d.writeUTF(account.name);
            d.writeByte(r.sex);
        }
        send(ACCOUNT, 263, bytes.toByteArray());
    }

    /**
     * The form's values come as "name=value" tokens split at ':' (a form label may follow); bare
     * tokens count as name, class and sex in that order.
     */
    private void createRole(String data) throws IOException {
        if (account == null) {
            message("Сначала войдите.");
            return;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        String[] bare = { "name", "job", "sex" };
        int n = 0;
        for (String token : data.split(":")) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                values.put(token.substring(0, eq), token.substring(eq + 1));
            } else if (n < bare.length && token.length() > 0 && !values.containsKey(bare[n])) {
                values.put(bare[n++], token);
            }
        }
        String name = first(values, "name", "nm", "n");
        if (name == null || name.trim().length() == 0) {
            message("Введите имя персонажа.");
            return;
        }
        name = name.trim();
        if (StandInServer.roleNameTaken(name)) {
            message("Имя " + name + " уже занято.");
            return;
        }
        StandInServer.Role r = new StandInServer.Role();
        r.name = name;
        String job = first(values, "job", "class", "cls", "zy");
        r.job = job != null ? job : "0";
        r.sex = number(first(values, "sex", "xb", "s")) == 1 ? 1 : 0;
        synchronized (account) {
            byte id = 1;
            for (StandInServer.Role other : account.roles) {
                if (other.id >= id) {
                    id = (byte) (other.id + 1);
                }
            }
            r.id = id;
            account.roles.add(r);
        }
        world.place(r);
        StandInServer.log("game: " + account.name + " created role " + name + " " + values);
        sendRoles();
    }

    private static String first(Map<String, String> values, String... keys) {
        for (String k : keys) {
            if (values.containsKey(k)) {
                return values.get(k);
            }
        }
        return null;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String pad3(int n) {
        String s = Integer.toString(Math.abs(n) % 1000);
        return "000".substring(s.length()) + s;
    }

    /** 258: U (skipped), U text: the client shows the text and takes input again. */
    void message(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeUTF("");
        d.writeUTF(text);
        send(ACCOUNT, 258, bytes.toByteArray());
    }

    /** One message to the client, marker 0 (not packed). */
    synchronized void send(int module, int cmd, byte[] payload) throws IOException {
        byte[] m = new byte[3 + payload.length];
        m[1] = (byte) (module << 6 | cmd >> 8 & 0x3F);
        m[2] = (byte) cmd;
        System.arraycopy(payload, 0, m, 3, payload.length);
        if (++sendCounter == Integer.MAX_VALUE) {
            sendCounter = 7249722;
        }
        byte key = (byte) ~(sendCounter % 256);
        int checksum = 0;
        byte[] frame = new byte[m.length + 1];
        for (int i = 0; i < m.length; i++) {
            checksum += m[i];
            frame[i + 1] = encode(m[i], key);
        }
        frame[0] = encode((byte) (checksum % 256), key);
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    /** The checksum byte dropped, or null when it does not match. */
    private byte[] unscramble(byte[] frame) {
        if (++receiveCounter == Integer.MAX_VALUE) {
            receiveCounter = 7249722;
        }
        byte key = (byte) ~(receiveCounter % 256);
        byte[] p = new byte[frame.length - 1];
        int checksum = 0;
        for (int i = 1; i < frame.length; i++) {
            p[i - 1] = decode(frame[i], key);
            checksum += p[i - 1];
        }
        return decode(frame[0], key) == (byte) (checksum % 256) ? p : null;
    }

    // the client's own scrambling primitive (SocketClient.encodeByte/decodeByte)
    private static byte encode(byte value, byte key) {
        byte inverted = (byte) ~(((value & 0xFF) + key) % 256 & 0xFF);
        return (byte) (inverted ^ (key << 4 | key >>> 4));
    }

    private static byte decode(byte value, byte key) {
        byte inverted = (byte) ~(byte) (value ^ (key << 4 | key >>> 4));
        return (byte) (((inverted & 0xFF) + 256 - key) % 256);
    }
}
