package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI. Track n is the resource "/n.mid" (1 title, 2 menu, 4 the default in-game
 * track, others by the server's record 522). A track that cannot start is kept in pending and
 * tried again after delay frames (GameCanvas counts delay down).
 */
public final class MidiPlayer {
    public int current = -1;
    public int pending = -1;
    public int delay = 0;
    private Player player;

    public MidiPlayer() {
    }

    /** loops -1 repeats without end; restart false leaves a track that is already playing alone. */
    public final void play(int track, int loops, boolean restart) {
        if (!restart && track == current && player != null) {
            return;
        }
        close();
        current = track;
        InputStream in = getClass().getResourceAsStream("/" + track + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            close();
            current = -1;
            pending = track;
            delay = 30;
        }
    }

    /** Sound switched on: the stopped track goes on, or the title track starts. */
    public final void start() {
        if (player == null) {
            play(1, 1, true);
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /** Frees the player. */
    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
