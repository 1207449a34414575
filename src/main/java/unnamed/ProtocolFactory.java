/*
 * Opens a transport chosen by the protocol string's first letter: "d" gives a ReliableDatagram and
 * "s" a SocketClient, and the previous one of that kind is reset first. A new transport in state
 * 3, or any other prefix, yields null.
 */
package unnamed;

public final class ProtocolFactory {
    private static ReliableDatagram dSource;
    private static SocketClient sSource;

    public static Transport connect(String protocol) {

        if (protocol.startsWith("d")) {
            if (dSource != null) {
                dSource.reset();
            }
            dSource = new ReliableDatagram(protocol);
            return dSource.getState() == 3 ? null : dSource;
        }

        if (protocol.startsWith("s")) {
            if (sSource != null) {
                sSource.reset();
            }
            sSource = new SocketClient(protocol);
            return sSource.getState() == 3 ? null : sSource;
        }

        return null;
    }
}
