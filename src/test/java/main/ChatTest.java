/*
 * Drives the phone player Hero's chat form while two socket clients, Пётр and Сидор, take part
 * through the server, and checks what each side receives. The canvas and both clients are made
 * once and shared by every test in the class, so each test starts with openChat, which closes
 * whatever an earlier test left open. Lines are sent by putting text straight into the form's
 * input and firing links found by name. They are read back from the texts of the chat list's
 * children.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContainerNode;
import unnamed.FormElement;
import unnamed.InputField;
import unnamed.Widget;

/**
 * Issue 13, jobs 1 and 3: the chat form (chat.xml) with the stand-in server relaying between the
 * phone's player Hero and two socket clients, Пётр and Сидор; the cooldown and a closed channel.
 */
public class ChatTest {
    /**
     * Free ports are taken when the class loads, so these tests do not meet other runs on fixed
     * ports.
     */
    static final int HTTP = Accounts.freePort(), TCP = Accounts.freePort(), PING = Accounts.freePort();
    static GameCanvas canvas;
    static SecondClient petr;
    static SecondClient sid;

    @BeforeClass
    public static void enter() throws Exception {
        canvas = SecondClient.heroInWorld(HTTP, TCP, PING);
        petr = new SecondClient(TCP).enter("petr", "pw", "Пётр");
        sid = new SecondClient(TCP).enter("sid", "pw", "Сидор");
    }

    @Test
    public void aLineOnAChannelReachesEveryoneOnItTheSenderToo() throws Exception {
        openChat();
        fire("c6");
        assertEquals(6, ChatPanel.currentChannel);
        say("Всем привет");
        assertEquals("Сообщение было отправленно!", Accounts.message());
        // A socket client receives a line as channel, sender and text joined by '|'. The sender
        // gets its own line back in the form's list, under the channel's shown name.
        assertEquals("6|Hero|Всем привет", petr.line("Всем привет"));
        assertEquals("6|Hero|Всем привет", sid.line("Всем привет"));
        waitForLine("[Мир]Hero: Всем привет");
    }

    @Test
    public void aSecondLineTooSoonIsRefused() throws Exception {
        openChat();
        fire("c1");
        Phone.waitFor("the cooldown", new Phone.Condition() {
            public boolean holds() {
                return ChatPanel.channelCooldown > 30;
            }
        }, 10000);
        say("раз");
        assertEquals("Сообщение было отправленно!", Accounts.message());
        // Lets the message form settle so that the soft key closes it and the chat form is back on
        // top before the second line is sent.
        Phone.settle();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("chatf", Phone.topForm());
        assertEquals("1|Hero|раз", petr.line("раз"));
        say("два");
        assertTrue(Accounts.message().startsWith("Вы говорите слишком быстро"));
        // Gives the refused line time to reach the socket client, had it been relayed.
        Thread.sleep(500);
        assertTrue(petr.lines().toString().indexOf("два") < 0);
    }

    @Test
    public void aChannelClosedInTheSettingsCarriesNoLines() throws Exception {
        openChat();
        fire("cs");
        assertEquals("set", Phone.topForm());
        assertEquals("Открыть", canvas.getTopLayer().findByName("9").getText());
        fire("t9");
        fire("ok");
        Phone.waitFor("the world channel closed", new Phone.Condition() {
            public boolean holds() {
                return canvas.settings[9] == 1;
            }
        }, 5000);
        // The finally block resets the chat settings with g:chatset, so the closed channel does
        // not carry over into the other tests that share this phone.
        try {
            InWorld.waitForLog("Hero channels closed");
            petr.say(6, "мир");
            petr.say(1, "рядом");
            // Пётр's nearby line is sent after his world line, so once it shows, the world line
            // would have shown too had it been carried.
            waitForAnyLine("[Рядом]Пётр: рядом");
            assertTrue(allLines().indexOf("[Мир]Пётр: мир") < 0);
            fire("c6");
            say("закрыто");
            assertEquals("Канал был закрыт.", Accounts.message());
        } finally {
            canvas.onEvent(null, "g:chatset:0:0:0:0:0:0");
        }
    }

    /** Closes what is open and opens the chat form (g:chat). */
    static void openChat() throws Exception {
        Forms.closeAll();
        GameCanvas.instance.onEvent(null, "g:chat");
        assertEquals("chatf", Phone.topForm());
    }

    /** Focuses the named link or field of the top form and presses fire. */
    static void fire(String name) throws Exception {
        FormElement top = GameCanvas.instance.getTopLayer();
        // Sets the focus directly instead of moving it with keys, then settles so that the press
        // goes to that widget.
        top.setFocused(top.findByName(name));
        Phone.settle();
        Phone.press(Phone.FIRE);
    }

    /** Puts text into the chat's line, as the phone's text box does, and sends it. */
    static void say(String text) throws Exception {
        Widget talk = ChatPanel.uiForm.findByName("talk");
        ((InputField) talk).setValue(text);
        talk.setText(text);
        fire("send");
    }

    /** Waits for a line in the chat form's list. */
    static void waitForLine(final String line) throws InterruptedException {
        Phone.waitFor(line, new Phone.Condition() {
            public boolean holds() {
                return lines().indexOf(line) >= 0;
            }
        }, 5000);
    }

    /** Waits for a line on any channel. */
    static void waitForAnyLine(final String line) throws InterruptedException {
        Phone.waitFor(line, new Phone.Condition() {
            public boolean holds() {
                return allLines().indexOf(line) >= 0;
            }
        }, 5000);
    }

    static String allLines() {
        // Channel 7 lists the lines of every channel. Afterwards the channel held in
        // currentChannel is selected again, so the form is left as it was.
        ChatPanel.selectChannel(7);
        String s = lines();
        ChatPanel.selectChannel(ChatPanel.currentChannel);
        return s;
    }

    static String lines() {
        StringBuffer s = new StringBuffer();
        ContainerNode list = (ContainerNode) ChatPanel.uiForm.findByName("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without text are skipped and each text ends in a newline, so callers can
            // search the whole list with indexOf.
            if (list.getChild(i).getText() != null) {
                s.append(list.getChild(i).getText()).append('\n');
            }
        }
        return s.toString();
    }
}
