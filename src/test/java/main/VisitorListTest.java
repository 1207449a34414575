/*
 * Sets up two loopback listeners. One is a socket that accepts and at once closes every
 * connection, passed to the client as its ping port. The other is an HTTP server whose every
 * answer is 200 with an empty body. Logging in as guest must then show resource text 23 as the
 * message, after which both listeners are stopped.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.ResourceUtil;

/** The guest's server list (VisitorServerTest) when the passport's answer cannot be read: the user is told. */
public class VisitorListTest {

    @Test
    public void anEmptyAnswerToTheListIsReported() throws Exception {
        // Port 0 takes any free port. The daemon loop below returns once close() makes accept
        // throw.
        final ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread prober = new Thread() {
            public void run() {
                while (true) {
                    try {
                        probe.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        prober.setDaemon(true);
        prober.start();
        // a passport that answers with an empty page
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A length of -1 sends the headers with no body, so the passport's page is empty.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        http.start();
        Accounts.startToMenu(http.getAddress().getPort(), probe.getLocalPort());
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("logon");
        Accounts.focus("guest");
        Phone.press(Phone.FIRE);
        assertEquals(ResourceUtil.getText(23), Accounts.message());
        http.stop(0);
        probe.close();
    }
}
