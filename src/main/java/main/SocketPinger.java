/*
 * Probes GameCanvas.pingAddress by opening a socket, sending a zero byte and closing it. The
 * outcome is recorded in the canvas's cmwapMode and connectWait fields.
 */
package main;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class SocketPinger
        implements Runnable
{
    private final GameCanvas game;

    SocketPinger(GameCanvas game)
    {
        this.game = game;
    }

    /**
     * cmwapMode becomes 1 only once one byte has been written and flushed, otherwise 0. connectWait
     * is reset and socket cleared either way.
     */
    public final void run()
    {
        try
        {
            // Mode 2 is Connector.WRITE, and true asks for timeout exceptions, so an unanswered
            // connect ends in the catch.
            game.socket = (SocketConnection)Connector.open("socket://" + GameCanvas.pingAddress, 2, true);
            OutputStream out = game.socket.openOutputStream();
            out.write(0);
            out.flush();
            game.cmwapMode = 1;
            game.connectWait = 0;
            out.close();
            game.socket.close();
        }
        catch (Exception ex)
        {
            game.cmwapMode = 0;
            game.connectWait = 0;
            try
            {
                if (game.socket != null)
                {
                    game.socket.close();
                }
            }
            catch (Exception closing) {}
        }
        game.socket = null;
    }
}
