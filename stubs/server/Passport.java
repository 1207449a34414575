// Stand-in for the game's HTTP passport (accounts, passwords, server list), served by StandInServer.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers the passport's requests in both forms the client sends them: straight to this host, or
 * through the WAP gateway (HttpFetcher mode 0), which keeps the path and names the real host in
 * X-Online-Host. Binary answers are what GameCanvas reads with a DataInputStream: a code byte, 0 for
 * success, then UTF strings; a code other than 0 is followed by the message the client shows.
 */
final class Passport implements HttpHandler {

    /** The passport keys handed out by /passport/userkey, by userId. */
    private final Map<String, String> keys = new HashMap<String, String>();
    private final Random random = new Random();
    private int nextUserId = 1000;

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String via = ex.getRequestHeaders().getFirst("X-Online-Host");
        String host = via != null ? via : ex.getRequestHeaders().getFirst("Host");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        StandInServer.log("http " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (via != null ? " via gateway for " + via : ""));
        byte[] body;
        try {
            body = answer(path, host, q, ex);
        } catch (RuntimeException e) {
            StandInServer.log("http error: " + e);
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private byte[] answer(String path, String host, Map<String, String> q, HttpExchange ex) throws IOException {
        if (path.equals("/passport/mobileurl")) {
            // two lines: the URL the client scrapes a phone number from, then the one giving userId/key
            return text("http://" + host + "/passport/mobile\nhttp://" + host + "/passport/userkey");
        }
        if (path.equals("/passport/mobile")) {
            // a gateway tells the number of the phone it serves; this one knows none unless the
            // request names one
            String number = ex.getRequestHeaders().getFirst("X-Up-Calling-Line-Id");
            return text("mobile=" + (number != null ? number : ""));
        }
        if (path.equals("/passport/userkey")) {
            String userId;
            String key;
            synchronized (keys) {
                userId = Integer.toString(nextUserId++);
                key = Long.toHexString(random.nextLong() & 0xFFFFFFFFFFFFL);
                keys.put(userId, key);
            }
            return text("userId=" + userId + "\nkey=" + key + "\nhRet=0");
        }
        if (path.equals("/passport/login")) {
            String user = q.get("user");
            String password = q.get("password");
            StandInServer.Account a = StandInServer.find(user);
            if (user == null || user.length() == 0) {
                return fail(1, "Введите имя пользователя.");
            }
            if (a == null) {
                return fail(2, "Пользователь " + user + " не найден.");
            }
            if (!a.password.equals(password)) {
                return fail(3, "Неверный пароль.");
            }
            String userId = q.get("userId");
            String expected;
            synchronized (keys) {
                expected = keys.get(userId);
            }
            if (expected != null && !expected.equals(q.get("key"))) {
                return fail(4, "Неверный ключ паспорта.");
            }
            return ok(new String[] { "Добро пожаловать, " + a.name + "!", serverList(q.get("subgame")) });
        }
        if (path.equals("/passport/register")) {
            String user = q.get("user");
            String password = q.get("password");
            if (user == null || user.length() == 0 || password == null || password.length() == 0) {
                return fail(1, "Введите имя и пароль.");
            }
            if (user.indexOf(':') >= 0 || user.indexOf(',') >= 0) {
                return fail(2, "Недопустимое имя.");
            }
            if (StandInServer.create(user, password) == null) {
                return fail(3, "Имя " + user + " уже занято.");
            }
            StandInServer.log("registered " + user);
            return ok(new String[0]);
        }
        if (path.equals("/passport/password")) {
            StandInServer.Account a = StandInServer.find(q.get("user"));
            String password = q.get("password");
            if (a == null) {
                return fail(1, "Пользователь не найден.");
            }
            if (!a.password.equals(q.get("oldpassword"))) {
                return fail(2, "Неверный старый пароль.");
            }
            if (password == null || password.length() == 0) {
                return fail(3, "Введите новый пароль.");
            }
            a.password = password;
            StandInServer.log("password of " + a.name + " changed");
            return ok(new String[0]);
        }
        if (path.equals("/passport/listServer")) {
            return ok(new String[] { serverList(q.get("subgame")) });
        }
        return null;
    }

    /**
     * name,ip,port,subgame per server; a name ending in '.' means the datagram transport (Datagram).
     * The client tells the rows apart by their subgame, so each server has its own. The server the
     * client last played on (the subgame it names) comes first.
     */
    private static String serverList(String last) {
        String socket = "Сервер 1," + StandInServer.HOST + "," + StandInServer.tcpPort + ",1";
        String datagram = "Сервер 2.," + StandInServer.HOST + "," + StandInServer.udpPort + ",2";
        return "2".equals(last) ? datagram + "," + socket : socket + "," + datagram;
    }

    private static byte[] ok(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        for (String s : strings) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    static byte[] fail(int code, String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(code);
        out.writeUTF(message);
        return bytes.toByteArray();
    }

    private static byte[] text(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    /** Split at '&' and the first '='; the values the user types come percent-encoded (UTF-8). */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (value.indexOf('%') >= 0) {
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        // left as it came
                    }
                }
                map.put(pair.substring(0, eq), value);
            }
        }
        return map;
    }
}
