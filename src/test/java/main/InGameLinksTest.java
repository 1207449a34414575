/*
 * Starts one server with Hero in the world and a second client, petr, that all the tests share.
 * Before each test, all forms are closed and the in-game menu is opened, so every test starts from
 * the form "mm". Each test follows one link and checks the form it opens, its texts, the message
 * shown, or the chat line petr receives.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 18, job 7, in the world: the in-game menu's help (g:help), account links (g:chr,
 * g:lo2), the top-up page's payment check (g:htp) and the friends panel's quick line (g:barChat).
 */
public class InGameLinksTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    static SecondClient petr;

    @BeforeClass
    public static void enter() throws Exception {
        SecondClient.heroInWorld(HTTP, TCP, PING);
        // petr's id makes the friends panel's greeting command at the quick-line step.
        petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
    }

    /** The in-game menu, opened by its icon. */
    @Before
    public void menu() throws Exception {
        Forms.closeAll();
        Phone.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        assertEquals("mm", Phone.topForm());
    }

    @Test
    public void helpShowsATopic() throws Exception {
        ChatTest.fire("hlp");
        Accounts.waitForForm("helpc");
        assertEquals("Управление", GameCanvas.instance.getTopLayer().title);
        assertTrue(Forms.texts().indexOf("огонь - атака") >= 0);
    }

    @Test
    public void barChatGreetsAFriend() throws Exception {
        // This link of the menu opens the friends panel.
        Forms.run("r:904");
        Accounts.waitForForm("panel");
        ChatTest.fire("hi" + petr.id);
        // Waits for petr to get the line with this text, sent by Hero.
        assertEquals("0|Hero|Привет!", petr.line("Привет!"));
    }

    @Test
    public void chrOpensTheTopUpPageWhoseCheckHtpIsAnsweredUnpaid() throws Exception {
        ChatTest.fire("chr");
        Accounts.waitForForm("topui");
        assertTrue(Forms.texts().indexOf("не оплачено") >= 0);
        ChatTest.fire("check");
        assertEquals("Платёж не найден: счёт hero не оплачен.", Accounts.message());
        // The refused check must not leave the canvas blocking input.
        assertTrue(GameCanvas.instance.canAcceptInput());
    }

    @Test
    public void lo2BindingIsRefused() throws Exception {
        ChatTest.fire("lo2");
        Accounts.waitForForm("bind");
        assertTrue(Forms.texts().indexOf("отклонена") >= 0);
    }
}
