package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormElement;
import unnamed.PlayerUnit;

/**
 * Issue 12, job 5: the server fills the skill bar (784 on a new role's empty bar); g:import shows
 * skillKey.xml with every known entry and the bar prefilled; a pick put on a cell and saved
 * (g:export) rebinds the key and reaches the server (781).
 */
public class SkillBarTest {
    static final int HTTP = 18125, TCP = 19125, PING = 20125;

    static void fire(String widget) throws InterruptedException {
        FormElement form = GameCanvas.instance.getTopLayer();
        form.setFocused(form.findByName(widget));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theFormPutsAnEntryOnTheBarAndSavesIt() throws Exception {
        GameCanvas canvas = Fight.enter(HTTP, TCP, PING);
        assertEquals("Удар", PlayerUnit.getInstance().skillNames[0]);
        assertEquals("Удар", canvas.mapTable.slots[1].name);
        canvas.onEvent(null, "g:import");
        FormElement form = Accounts.waitForForm("ssk");
        assertEquals("Огонь", form.findByName("1a").getText());
        fire("17"); // Сбор
        fire("3a");
        fire("ok");
        Fight.waitForLog("Hero saves the skill bar [Удар, Огонь, Лечение, 17, null,");
        assertEquals("17", PlayerUnit.getInstance().skillNames[3]);
        assertEquals("Сбор", canvas.mapTable.slots[4].label);
    }
}
