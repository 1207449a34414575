package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Main menu "Режим сети": setCm.xml switches the network mode, and the choice outlives a restart. */
public class NetworkModeTest {

    @Test
    public void chosenModeIsSavedAndReadAfterRestart() throws Exception {
        final GameCanvas canvas = Phone.startToMenu("");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("cm", Phone.topForm());
        // the form opens on the mode in use
        assertEquals(canvas.cmwapMode + "", canvas.getTopLayer().getFocused().getName());

        // CMNET (g:cm:1)
        if (canvas.cmwapMode == 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.cmwapMode);
        assertNull("the form closes on a choice", Phone.topForm());
        RecordStore rs = RecordStore.openRecordStore("ushttp", false);
        assertArrayEquals(new byte[] {1}, rs.getRecord(1));
        rs.closeRecordStore();

        // restart: the new canvas reads the mode from the record store (on the title screen; the
        // start-up probe of load step 46 decides it anew later)
        canvas.stopThread();
        canvas.midlet.notifyDestroyed();
        GameCanvas restarted = Phone.start("");
        assertEquals(0, GameCanvas.screenState);
        assertEquals(1, restarted.cmwapMode);
        restarted.stopThread();
    }
}
