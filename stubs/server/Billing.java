// Stand-in for the passport's billing and sign-in web services (top-up, balance, charge, phone
// binding) and for the app store's install notice (store.example), served by StandInServer.
// The rule for a stand-in of billing: nothing is ever paid, so every charge is refused and the
// balance stays 0; phone binding is refused the same way. The store takes the install notice
// (900 Success) of each download it served.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages are form XML (root form) that GameCanvas shows as they come (stateCode 9); balance and
 * charge answer like the passport: a code byte, then the message the client shows. Store answers are
 * the text lines the install-notice chain looks for.
 */
final class Billing implements HttpHandler {

    /** The number the top-up SMS goes to. */
    private static final String SMS_NUMBER = "10660000";
    private static final int[] SMS_POINTS = { 10, 50, 100 };

    /** The store's downloads by order number: the user agent that asked. */
    private final Map<String, String> orders = new HashMap<String, String>();
    private int nextOrder = 1;

    static void register(HttpServer http) {
        Billing b = new Billing();
        String[] paths = { "/passport/ui", "/passport/bingService", "/passport/clientQueryBalance",
            "/passport/clientCharge", "/DownloadGame", "/GetJar", "/InstallSuccessServlet" };
        for (String path : paths) {
            http.createContext(path, b);
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String via = ex.getRequestHeaders().getFirst("X-Online-Host");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        StandInServer.log("http " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (via != null ? " via gateway for " + via : ""));
        byte[] body = answer(path, via != null ? via : ex.getRequestHeaders().getFirst("Host"), q,
                readAll(ex.getRequestBody()));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private byte[] answer(String path, String host, Map<String, String> q, byte[] posted) throws IOException {
        if (path.equals("/passport/bingService")) {
            if (!"applyBind".equals(q.get("cmd"))) {
                return null;
            }
            String user = q.get("user");
            if (StandInServer.find(user) == null) {
                return form("bind", "Привязать телефон",
                        "Сначала войдите в игру: телефон привязывают к своей учётной записи.");
            }
            return form("bind", "Привязать телефон", "Привязка телефона к учётной записи " + esc(user)
                    + " отклонена: служба входа недоступна.<br/><a nm='retry' type='menu' cmd='g:httpui:9:" + link(host)
                    + "/passport/bingService?cmd=applyBind&amp;user=" + esc(user) + "'>Попробовать снова</a>");
        }
        if (path.equals("/passport/ui")) {
            if ("topui".equals(q.get("cmd"))) {
                String user = q.get("user");
                if (!signedIn(user, q.get("password"))) {
                    return form("topui", "Пополнение", "Войдите в игру, чтобы пополнить счёт.");
                }
                return form("topui", "Пополнение", "Счёт: " + esc(user) + "<br/>Баланс: 0 (не оплачено)<br/>"
                        + smsLinks(q.get("userId"))
                        // in the world g:chr1 only locks input, so the balance is checked outside it
                        + (Social.inWorld(user) != null ? "" : "<a nm='bal' type='menu' cmd='g:chr1'>Проверить баланс</a><br/>")
                        + "<a nm='ldc' type='menu' cmd='g:ldc'>Страница оплаты</a><br/>"
                        + "<a nm='adds' type='menu' cmd='g:gaddzf:" + link(host) + "/passport/ui?ui=adds&amp;user="
                        + esc(user) + "'>Дополнения</a>"
                        // g:htp ignores its answer and waits: the game server answers, so only in the world
                        + (Social.inWorld(user) == null ? "" : "<br/><a nm='check' type='menu' cmd='g:htp:" + esc(host)
                        + "/passport/ui?cmd=check&amp;user=" + esc(user) + "'>Проверить платёж</a>"));
            }
            GameConnection player = Social.inWorld(q.get("user"));
            if ("check".equals(q.get("cmd")) && player != null) {
                player.message("Платёж не найден: счёт " + q.get("user") + " не оплачен.");
                return "unpaid".getBytes("UTF-8");
            }
            if ("adds".equals(q.get("ui"))) {
                // g:dce tells the game server (286), so buying is offered only in the world
                return form("adds", "Дополнения", player == null ? "Войдите в игру, чтобы покупать."
                        : "Набор новичка - 10 очков<br/><a nm='buy' type='menu' cmd='g:dce:" + esc(host)
                        + "/passport/add?id=1'>Купить</a><br/><a nm='top' type='menu' cmd='g:send2'>Пополнить счёт</a>");
            }
            if ("charge.xml".equals(q.get("ui"))) {
                if (StandInServer.find(q.get("passport")) == null) {
                    return form("chg1", "Оплата", "Войдите в игру, чтобы оплатить.");
                }
                // a charge from the balance is answered like the passport's: the client reads it as an
                // account answer (stateCode 3), whose refusal it shows as a message
                String account = "user=" + esc(q.get("passport")) + "&amp;userId="
                        + esc(String.valueOf(q.get("userId")));
                StringBuilder links = new StringBuilder();
                for (int points : SMS_POINTS) {
                    links.append("<a nm='pay").append(points).append("' type='menu' cmd='g:httpui:3:")
                            .append(link(host)).append("/passport/clientCharge?").append(account).append("&amp;point=")
                            .append(points).append("&amp;balance=1&amp;detail=1'>Списать ").append(points)
                            .append(" очков</a><br/>");
                }
                return form("chg1", "Оплата", "Баланс: <a nm='ban'>0</a><br/>" + links + smsLinks(q.get("userId"))
                        + "<a nm='top' type='menu' cmd='g:compa:http\uff1a//" + link(host)
                        + "/passport/ui?cmd=topui&amp;" + account + ":9'>Пополнение</a>");
            }
            return null;
        }
        if (path.equals("/passport/clientQueryBalance") || path.equals("/passport/clientCharge")) {
            String user = q.get("user");
            if (!signedIn(user, q.get("password"))) {
                return Passport.fail(2, "Неверное имя или пароль.");
            }
            if (path.endsWith("Balance")) {
                return Passport.fail(1, "Счёт " + user + " не оплачен: на нём 0 очков.");
            }
            int points;
            try {
                points = Integer.parseInt(q.get("point"));
            } catch (NumberFormatException e) {
                points = 0;
            }
            if (points <= 0) {
                return Passport.fail(3, "Неверное число очков.");
            }
            return Passport.fail(1, "Оплата " + points + " очков отклонена: счёт не оплачен.");
        }
        // the app store: the game's descriptor, the jar, and the install notice
        if (path.equals("/DownloadGame")) {
            String order;
            synchronized (orders) {
                order = Integer.toString(nextOrder++);
                orders.put(order, String.valueOf(q.get("uaStr")));
            }
            String ids = "CPID=" + q.get("CPID") + "&CPServiceID=" + q.get("CPServiceID") + "&ChannelID="
                    + q.get("ChannelID") + "&PackageID=" + q.get("PackageID") + "&order=" + order;
            return ("MIDlet-Jar-URL: http://" + host + "/GetJar?" + ids + "\n"
                    + "MIDlet-Install-Notify: http://" + host + "/InstallSuccessServlet?" + ids + "\n")
                    .getBytes("UTF-8");
        }
        String ua;
        synchronized (orders) {
            ua = orders.get(q.get("order"));
        }
        if (path.equals("/GetJar")) {
            return ua == null ? null : new byte[0];
        }
        // MIDP install status: a code and its text, 900 Success
        String status = new String(posted, "UTF-8").trim();
        if (ua == null || !status.startsWith("900")) {
            return null;
        }
        StandInServer.log("store: order " + q.get("order") + " installed (" + status + ") on " + ua);
        return "OK".getBytes("UTF-8");
    }

    private static boolean signedIn(String user, String password) {
        StandInServer.Account a = StandInServer.find(user);
        // a link of the charge page names the account only
        return a != null && (password == null || a.password.equals(password));
    }

    /** One link per amount; the SMS text names the account the points are for. */
    private static String smsLinks(String userId) {
        StringBuilder links = new StringBuilder();
        for (int points : SMS_POINTS) {
            links.append("<a nm='sms").append(points).append("' type='menu' cmd='g:sendsms:PAY")
                    .append(esc(String.valueOf(userId))).append('x').append(points).append(':').append(points)
                    .append(':').append(SMS_NUMBER)
                    .append("'>SMS: ").append(points).append(" очков</a><br/>");
        }
        return links.toString();
    }

    /** A host in a link's command: the client splits commands at ':' and reads U+FF1A as ':'. */
    private static String link(String host) {
        return esc(host).replace(':', '\uff1a');
    }

    private static byte[] form(String name, String title, String body) throws IOException {
        return ("<form nm='" + name + "' tl='" + title + "' w='90%' h='60%'>" + body + "</form>").getBytes("UTF-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The client builds its queries by plain concatenation: split at '&' and the first '='. */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }
}
