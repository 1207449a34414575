package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.TargetSelector;

/**
 * Issue 13, job 5: talking to the server's NPC (3073), its form (260) and what its links bring: a
 * form change (262), a message (258), a new form; g:trade's message.
 */
public class NpcTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    static final long NPC = 900001;
    static GameCanvas canvas;

    @BeforeClass
    public static void enter() throws Exception {
        canvas = SecondClient.heroInWorld(HTTP, TCP, PING);
    }

    @Test
    public void anNpcAnswersWithItsFormsAndMessages() throws Exception {
        // what a tap on the unit hands on (the pick's id): the first picks it, the next walk up and talk
        for (int i = 0; i < 6 && !"npc".equals(Phone.topForm()); i++) {
            TargetSelector.instance.setTarget(NPC, false);
            for (int t = 0; t < 75 && !"npc".equals(Phone.topForm()); t++) {
                Thread.sleep(20);
            }
        }
        assertEquals("npc", Phone.topForm());
        Forms.run("r:sm:c10:news");
        Phone.waitFor("the form to change", new Phone.Condition() {
            public boolean holds() {
                return Forms.texts().indexOf("видели волков") >= 0;
            }
        }, 5000);
        Forms.run("r:c10:gift");
        assertEquals("Вы получили 10 монет.", Accounts.message());
        Phone.settle();
        Phone.press(Phone.SOFT_RIGHT);
        Forms.run("r:c10:shop");
        Accounts.waitForForm("shop");
        Forms.run("g:trade");
        assertEquals("Запрос был отправлен,ожидйте", Accounts.message());
        Forms.closeAll();
        assertNull(Phone.topForm());
    }
}
