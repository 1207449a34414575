// Stand-in for the game's server and its HTTP passport (and the start-up probe's listener): one plain
// Java SE program that speaks the client's protocol on this machine and keeps its own state.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the three listeners on 127.0.0.1 and holds the state they share: the accounts with their
 * passwords and roles.
 * <p>
 * usage: java -cp target/classes server.StandInServer [httpPort [tcpPort [pingPort [udpPort]]]] [user:password ...]
 * (defaults 8080, 9000, 10086, udpPort = tcpPort; each user:password is an account that exists from the start).
 */
public final class StandInServer {

    /** One account of the passport; the game server logs in against the same table. */
    static final class Account {
        final long id;
        String name;
        String password;
        boolean guest;
        final List<Role> roles = new ArrayList<Role>();

        Account(long id, String name, String password, boolean guest) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.guest = guest;
        }
    }

    /** One role (character) of an account, with where it stands. */
    static final class Role {
        byte id;
        String name;
        String job;
        int sex;
        int level = 1;
        int x;
        int y;
    }

    static final String HOST = "127.0.0.1";
    static int httpPort = 8080;
    static int tcpPort = 9000;
    static int pingPort = 10086;
    static int udpPort;

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static HttpServer http;
    private static ServerSocket game;
    private static ServerSocket ping;
    private static final List<GameConnection> connections = new ArrayList<GameConnection>();
    private static long nextId = 1;
    private static int nextGuest = 1;

    static synchronized Account find(String name) {
        return name == null ? null : accounts.get(name);
    }

    /** A new account, or null when the name is taken. */
    static synchronized Account create(String name, String password) {
        if (accounts.containsKey(name)) {
            return null;
        }
        Account a = new Account(nextId++, name, password, false);
        accounts.put(name, a);
        return a;
    }

    /** A guest account under a fresh name; guests have negative ids (the client's guest flag). */
    static synchronized Account createGuest() {
        String name;
        do {
            name = "guest" + nextGuest++;
        } while (accounts.containsKey(name));
        Account a = new Account(-(nextId++), name, Long.toString(System.nanoTime() % 1000000), true);
        accounts.put(name, a);
        return a;
    }

    /** Gives an account another name; false when the new name is taken. */
    static synchronized boolean rename(Account a, String name) {
        if (!name.equals(a.name) && accounts.containsKey(name)) {
            return false;
        }
        accounts.remove(a.name);
        a.name = name;
        accounts.put(name, a);
        return true;
    }

    /** True when some account already has a role of this name. */
    static synchronized boolean roleNameTaken(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    public static void main(String[] args) throws IOException {
        int n = 0;
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) {
                create(arg.substring(0, colon), arg.substring(colon + 1));
            } else if (n == 0) {
                httpPort = Integer.parseInt(arg);
                n++;
            } else if (n == 1) {
                tcpPort = Integer.parseInt(arg);
                n++;
            } else if (n == 2) {
                pingPort = Integer.parseInt(arg);
                n++;
            } else {
                udpPort = Integer.parseInt(arg);
            }
        }
        if (udpPort == 0) {
            udpPort = tcpPort;
        }
        InetAddress local = InetAddress.getByName(HOST);

        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", new Passport());
        Billing.register(http);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        game = new ServerSocket(tcpPort, 50, local);
        ping = new ServerSocket(pingPort, 50, local);
        Thread pinger = new Thread() {
            public void run() {
                // the start-up probe writes one byte and closes: accept, read it, close
                while (!ping.isClosed()) {
                    try {
                        Socket s = ping.accept();
                        s.setSoTimeout(2000);
                        int b = s.getInputStream().read();
                        log("probe from " + s.getRemoteSocketAddress() + " sent " + b);
                        s.close();
                    } catch (IOException e) {
                        if (!ping.isClosed()) {
                            log("probe: " + e);
                        }
                    }
                }
            }
        };
        pinger.setDaemon(true);
        pinger.start();
        Datagram.start(local, udpPort);
        log("passport http://" + HOST + ":" + httpPort + "/passport/, game socket://" + HOST + ":" + tcpPort
                + ", datagram://" + HOST + ":" + udpPort + ", probe socket://" + HOST + ":" + pingPort + ", " + accounts.size() + " account(s)");
        while (!game.isClosed()) {
            try {
                GameConnection c = new GameConnection(game.accept());
                synchronized (connections) {
                    connections.add(c);
                }
                c.start();
            } catch (IOException e) {
                if (!game.isClosed()) {
                    log("game: " + e);
                }
            }
        }
    }

    /** Stops the listeners and drops every game connection (a server going down); main may then start it again. */
    public static void stop() throws IOException {
        http.stop(0);
        ping.close();
        game.close();
        Datagram.stop();
        synchronized (connections) {
            for (GameConnection c : connections) {
                c.close();
            }
            connections.clear();
        }
        log("stopped");
    }
}
