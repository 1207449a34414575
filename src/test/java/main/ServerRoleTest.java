package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;

/**
 * Job 5 of issue 9: pick a server from the list (6911, 256), create the first role on the form the
 * empty role list opens (258, 263, entered at once with 259), then go back to the role list (265,
 * 263) and pick the role there (259).
 */
public class ServerRoleTest {
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();

    @Test
    public void pickServerCreateRoleAndPickIt() throws Exception {
        Accounts.startServer(HTTP, TCP, PING, new String[] {"7001:4242"});
        final GameCanvas canvas = Accounts.startToMenu(HTTP, PING);
        canvas.onEvent(null, "g:logon:7001:4242"); // what the login form sends (LoginTest types it)
        Accounts.waitForForm("ss");
        Phone.press(Phone.FIRE);

        // no role yet: the creation form
        Accounts.waitForForm("cr");
        Accounts.type("name", "55");
        Accounts.focus("j1");
        Phone.press(Phone.FIRE);
        Phone.waitFor("entering the world", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 3;
            }
        }, 10000);
        assertEquals(1, PacketHandler.roleData.length);
        assertEquals("55", PacketHandler.roleData[0][0]);
        assertEquals("Маг", PacketHandler.roleData[0][2]);
        assertEquals("the role the server made is entered", PacketHandler.roleValues[0], canvas.serverId);

        // "Сменить героя" of the game menu, once the new role is in the world: the role list, and the role picked there
        InWorld.skipStory();
        canvas.onEvent(null, "g:exit:1");
        FormElement roles = Accounts.waitForForm("sr");
        assertEquals("p:0", roles.getFocused().getName());
        assertEquals("Пусто", roles.findByName("p:1").getText());
        canvas.serverId = -1;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the role entered", new Phone.Condition() {
            public boolean holds() {
                return canvas.serverId == PacketHandler.roleValues[0] && GameCanvas.screenState == 3;
            }
        }, 10000);
    }
}
