/*
 * Logs account 7001 in with 4242 to reach the server list, goes back to the login form, changes
 * the password to 9090 through the form opened from cpass, then logs in again with whatever the
 * login form now holds.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.ResourceUtil;

/** Job 4 of issue 9: change the password from the login form, then log in with the new one. */
public class PasswordTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void changedPasswordLogsIn() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        Accounts.startToMenu(HTTP, PING);
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("logon");
        Accounts.type("name", "7001");
        Accounts.type("password", "4242");
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("ss");
        Phone.press(Phone.SOFT_RIGHT);

        Accounts.waitForForm("logon");
        Accounts.focus("cpass");
        Phone.press(Phone.FIRE);
        // The change form opens with the logged-in account's name already filled in.
        FormElement change = Accounts.waitForForm("mps");
        assertEquals("7001", change.findByName("name").getText());
        Accounts.type("old", "4242");
        Accounts.type("new", "9090");
        Accounts.type("new1", "9090");
        Accounts.focus("sub");
        Phone.press(Phone.FIRE);
        // The success message is looked up as text 22 of the game's resources.
        assertEquals(ResourceUtil.getText(22), Accounts.message());

        Phone.press(Phone.SOFT_RIGHT);
        FormElement logon = Accounts.waitForForm("logon");
        // Four asterisks, one per character of 9090; reaching "ss" below shows the server accepted
        // it.
        assertEquals("the login form holds the new password", "****", logon.findByName("password").getText());
        Accounts.focus("ok");
        Phone.press(Phone.FIRE);
        Accounts.waitForForm("ss");
    }
}
