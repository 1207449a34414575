package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.PlayerUnit;

/**
 * Issue 12, job 5 and issue 18, job 4: the server fills the skill bar (784 on a new role's empty
 * bar); the shortcut form's "Панель навыков" (g:import) shows skillKey.xml with every known entry
 * and the bar prefilled; a pick put on a cell and saved (g:export) rebinds the key and reaches the
 * server (781), which gives it back on the next entry (783), where the key uses it.
 */
public class SkillBarTest {
    static final int HTTP = 18125, TCP = 19125, PING = 20125;

    static void fire(String widget) throws InterruptedException {
        FormElement form = GameCanvas.instance.getTopLayer();
        form.setFocused(form.findByName(widget));
        Phone.press(Phone.FIRE);
    }

    /** Opens the skill bar form from the shortcut form (right soft key). */
    static FormElement openBar() throws InterruptedException {
        InWorld.press(Phone.SOFT_RIGHT);
        Accounts.waitForForm("sc");
        Forms.run("g:import");
        return Accounts.waitForForm("ssk");
    }

    /** Puts each entry on its cell of the skill bar form (entry, cell, ...) and saves the bar. */
    static void putOnBar(String... entryAndCell) throws InterruptedException {
        openBar();
        for (int i = 0; i < entryAndCell.length; i += 2) {
            fire(entryAndCell[i]);
            fire(entryAndCell[i + 1]);
        }
        fire("ok");
        Fight.waitForLog("Hero saves the skill bar");
        Forms.closeAll();
    }

    @Test
    public void theFormPutsAnEntryOnTheBarWhichStaysAfterEnteringAgain() throws Exception {
        GameCanvas canvas = Fight.enter(HTTP, TCP, PING);
        assertEquals("Удар", PlayerUnit.getInstance().skillNames[0]);
        assertEquals("Удар", canvas.mapTable.slots[1].name);
        FormElement form = openBar();
        assertEquals("Огонь", form.findByName("1a").getText());
        fire("Лечение");
        fire("4a");
        fire("ok");
        Fight.waitForLog("Hero saves the skill bar [Удар, Огонь, Лечение, null, Лечение, null,");
        assertEquals(null, Phone.topForm());

        ChangeHeroTest.backToTheRoleList();
        ChangeHeroTest.enterAgain();
        assertEquals("Лечение", PlayerUnit.getInstance().skillNames[4]);
        InWorld.press('5');
        Fight.waitForLog("Hero uses Лечение on self");
    }
}
