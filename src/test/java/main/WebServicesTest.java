package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FormElement;
import unnamed.ResourceUtil;

/**
 * Issue 10, jobs 1 to 5: the passport's pages and billing requests from the main menu, logged in, in
 * direct mode (the probe reaches its listener), against the stand-in that never takes a payment.
 */
public class WebServicesTest {
    /** Free ports, so that a second build running the tests at the same time does not collide. */
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    /** The passport's address in a link's command, where U+FF1A stands for ':'. */
    static final String HOST = "127.0.0.1\uff1a" + HTTP;

    @BeforeClass
    public static void loggedIn() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        canvas.onEvent(null, "g:logon:7001:4242"); // what the login form sends
        Accounts.waitForForm("ss");
        new WebServicesTest().closeForms();
    }

    @After
    public void closeForms() throws InterruptedException {
        for (int i = 0; i < 8 && Phone.topForm() != null; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals("every form closed", null, Phone.topForm());
    }

    /** Opens a main-menu item by keys: item n stands at scrollIndex n - 1. */
    private static FormElement menuItem(int n, String form) throws InterruptedException {
        for (int i = 0; i < 20 && GameCanvas.instance.menuScreen.scrollIndex != n - 1; i++) {
            Phone.press(GameCanvas.instance.menuScreen.scrollIndex < n - 1 ? Phone.DOWN : Phone.UP);
        }
        assertEquals(n - 1, GameCanvas.instance.menuScreen.scrollIndex);
        Phone.press(Phone.FIRE);
        return Accounts.waitForForm(form);
    }

    private static void fire(String link) throws InterruptedException {
        Accounts.focus(link);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void bindPhoneShowsThePassportsRefusalPage() throws Exception {
        FormElement bind = menuItem(5, "bind");
        Accounts.focus("retry");
        assertEquals("g:httpui:9:" + HOST + "/passport/bingService?cmd=applyBind&user=7001",
                bind.getFocused().getCommand());
    }

    @Test
    public void topUpPageLeadsToTheChargePage() throws Exception {
        menuItem(6, "topui");
        fire("ldc");
        FormElement charge = Accounts.waitForForm("chg1");
        assertEquals("the balance on the charge page", "0", charge.findByName("ban").getText());
    }

    @Test
    public void balanceAndChargeAreRefusedWithThePassportsMessage() throws Exception {
        GameCanvas.instance.onEvent(null, "g:chr1"); // the top-up page's balance link
        assertEquals("Счёт 7001 не оплачен: на нём 0 очков.", Accounts.message());
        assertTrue("input enabled after the answer", GameCanvas.instance.canAcceptInput());
        Phone.press(Phone.SOFT_RIGHT);
        GameCanvas.instance.onEvent(null, "g:ldc");
        Accounts.waitForForm("chg1");
        fire("pay10"); // a charge from the balance, read as an account answer
        assertEquals("Оплата 10 очков отклонена: счёт не оплачен.", Accounts.message());
    }

    @Test
    public void smsChargeIsRefused() throws Exception {
        menuItem(6, "topui");
        fire("sms10");
        assertEquals("Ошибка!", Accounts.message());
    }

    @Test
    public void httpFormsAreShownAndAFailingOneGivesText23() throws Exception {
        GameCanvas.instance.onEvent(null, "g:compa:http\uff1a//" + HOST + "/passport/ui?cmd=topui&user=7001:9");
        Accounts.waitForForm("topui");
        GameCanvas.instance.onEvent(null, "g:httpui:9:" + HOST + "/passport/ui?ui=none.xml");
        assertEquals(ResourceUtil.getText(23), Accounts.message());
    }
}
