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
     * netStatus becomes 1 only once one byte has been written and flushed, otherwise 0. pingState
     * is reset and connection cleared either way.
     */
    public final void run()
    {
        try
        {
            game.connection = (SocketConnection)Connector.open("socket://ping.example:10086", 2, true);
            OutputStream out = game.connection.openOutputStream();
            out.write(0);
            out.flush();
            game.netStatus = 1;
            game.pingState = 0;
            game.connection.close();
        }
        catch (Exception ex)
        {
            game.netStatus = 0;
            game.pingState = 0;
        }
        game.connection = null;
    }
}
