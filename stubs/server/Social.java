// Stand-in for the game server's chat/team/NPC side: relays chat between the players in the world,
// keeps teams from what the clients send, shows the other players and an NPC, and answers talking
// to them and the in-game menu's panels with forms of its own.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Commands this side takes (client to server):
 * 4608 B channel, U text (relayed as 4608 B channel, L sender id, U sender name, U text to every
 * player in the world that keeps the channel open, the sender included; channel 2 only to the team);
 * 4609 L target, U text (to the target only; target 0: text is "name:text");
 * 4610 7 B, one per channel 0..6, 1 = closed; 3073 L unit id (talk); the menu's panels 1536, 2308,
 * 2821, 3075, 3328 (chat module), 770, 8193 (player module); and the forms' raw commands (U text):
 * 0xA10 invite id, 0xA11 accept leader id, 0xA12 leave, 0xA13 remove id, 0xA14 hand the lead to id,
 * 0xA15 a member picked from the list (talk to), 0xC10 an NPC's answer; 286 U "userId:url" (buy a
 * download, g:dce: refused, nothing is paid).
 */
final class Social {

    static final long NPC_ID = 900001;
    static final String NPC_NAME = "Старейшина";

    /** The players in the world. */
    private static final List<Social> online = new CopyOnWriteArrayList<Social>();

    /** A team: its leader first. */
    static final class Team {
        final List<Social> members = new CopyOnWriteArrayList<Social>();
    }

    private final GameConnection c;
    private final byte[] closed = new byte[7];
    private Team team;
    private Social invitedBy;
    private boolean gift;
    /** Where this player's NPC stands. */
    private int npcX, npcY;

    Social(GameConnection c) {
        this.c = c;
    }

    /** The player's id, as World sends it in 768. */
    long id() {
        return c.account.id * 8 + c.role.id;
    }

    String name() {
        return c.role.name;
    }

    /** After 259: the NPC and the others show up here, and this player at theirs. */
    void enter() throws IOException {
        leave();
        online.add(this);
        spawn(NPC_ID, NPC_NAME, npcX = c.role.x + 60, npcY = c.role.y);
        for (Social o : online) {
            if (o != this) {
                spawn(o.id(), o.name(), o.c.role.x, o.c.role.y);
                o.safe(o, "spawn", this);
            }
        }
    }

    /** Out of the world: out of its team, gone from the others' screens. */
    void leave() {
        if (!online.remove(this)) {
            return;
        }
        leaveTeam();
        for (Social o : online) {
            o.safe(o, "remove", this);
        }
    }

    /** Sends something to another player; a broken connection there is that one's business. */
    private void safe(Social to, String what, Social about) {
        try {
            if (what.equals("spawn")) {
                to.spawn(about.id(), about.name(), about.c.role.x, about.c.role.y);
            } else if (what.equals("remove")) {
                World.Out d = new World.Out();
                d.writeLong(about.id());
                to.c.send(GameConnection.PLAYER, 1025, d.bytes());
            }
        } catch (IOException e) {
            StandInServer.log("social: " + e);
        }
    }

    /** 1024 kind 2: a unit that talks when tapped (not attackable). */
    private void spawn(long id, String name, int x, int y) throws IOException {
        World.Out d = new World.Out();
        d.writeByte(2);
        d.writeLong(id);
        d.writeShort(101); // model code: 100 + model key 1 (ac.xmld)
        d.writeShort(100 + 1); // level + 100
        d.writeInt(x);
        d.writeInt(y);
        d.writeByte(0); // not hostile
        d.writeShort(1); // model
        d.writeUTF(name);
        for (int i = 0; i < 6; i++) {
            d.writeInt(100);
        }
        d.writeByte(0); // action
        d.writeByte(12); // speed
        d.writeByte(0); // type
        d.writeBoolean(false); // tapping talks
        d.writeByte(0); // faces the player
        d.writeByte(1);
        c.send(GameConnection.PLAYER, 1024, d.bytes());
    }

    /** This side's commands; false for one it does not know. */
    boolean command(int cmd, DataInputStream in) throws IOException {
        if (c.role == null || !online.contains(this)) {
            return false;
        }
        switch (cmd) {
        case 4608:
            say(in.readByte(), in.readUTF());
            return true;
        case 4609:
            tell(in.readLong(), in.readUTF());
            return true;
        case 4610:
            in.readFully(closed);
            StandInServer.log("social: " + name() + " channels closed " + java.util.Arrays.toString(closed));
            return true;
        case 3073:
            talk(in.available() >= 8 ? in.readLong() : 0);
            return true;
        case 1536:
        case 2308:
        case 2821:
        case 3075:
        case 3328:
        case 770:
        case 8193:
            panel(cmd);
            return true;
        case 0xA10:
        case 0xA11:
        case 0xA12:
        case 0xA13:
        case 0xA14:
            team(cmd, in.readUTF());
            return true;
        case 0xA15: // a member picked from the team list
            talk(number(in.readUTF()));
            return true;
        case 0xC10:
            npc(in.readUTF());
            return true;
        case 286:
            StandInServer.log("social: " + name() + " buys " + in.readUTF());
            c.message("Покупка отклонена: счёт не оплачен.");
            return true;
        default:
            return false;
        }
    }

    /** 4608 to everyone on the channel who keeps it open. */
    private void say(byte channel, String text) throws IOException {
        int ch = channel >= 0 && channel < 7 ? channel : 1;
        StandInServer.log("social: " + name() + " says on " + ch + ": " + text);
        if (ch == 2 && team == null) {
            c.message("Вы не в команде.");
            return;
        }
        for (Social o : online) {
            if ((ch != 2 || o.team == team) && o.closed[ch] == 0) {
                o.line(channel, id(), name(), text);
            }
        }
    }

    /** 4609: a private line, only to the other player. */
    private void tell(long target, String text) throws IOException {
        Social to = null;
        if (target == 0) {
            int colon = text.indexOf(':');
            String who = colon < 0 ? "" : text.substring(0, colon);
            text = text.substring(colon + 1);
            for (Social o : online) {
                if (o.name().equals(who)) {
                    to = o;
                }
            }
        } else {
            to = find(target);
        }
        StandInServer.log("social: " + name() + " tells " + (to == null ? "nobody" : to.name()) + ": " + text);
        if (to == null || to == this) {
            c.message("Игрок не в игре.");
        } else if (to.closed[0] == 0) {
            to.line((byte) 0, id(), name(), text);
        }
    }

    private static Social find(long id) {
        for (Social o : online) {
            if (o.id() == id) {
                return o;
            }
        }
        return null;
    }

    private void line(byte channel, long from, String name, String text) throws IOException {
        World.Out d = new World.Out();
        d.writeByte(channel);
        d.writeLong(from);
        d.writeUTF(name);
        d.writeUTF(text);
        c.send(GameConnection.CHAT, 4608, d.bytes());
    }

    /** 3073: the NPC's form, or what can be done with another player. */
    private void talk(long id) throws IOException {
        Social o = find(id);
        if (id == NPC_ID) {
            form("<form nm='npc' tl='" + NPC_NAME + "'>Здравствуй, " + name() + "!<br/>"
                    + "<a cmd='r:sm:c10:news'>Что нового?</a><br/>"
                    + "<a cmd='r:c10:gift'>Подарок</a><br/>"
                    + "<a cmd='r:c10:shop'>Торговать</a><br/>"
                    + "<a cmd='r:sm:c10:bye'>До свидания</a></form>");
        } else if (o != null && o != this) {
            form("<form nm='who' tl='" + o.name() + "'>"
                    + "<a cmd='g:pri:" + o.id() + ":" + o.name() + "'>Написать</a><br/>"
                    + "<a cmd='r:a10:" + o.id() + "'>Позвать в команду</a><br/>"
                    + "<a cmd='g:trade'>Обмен</a></form>");
        } else {
            c.message("Вам никто не отвечает.");
        }
    }

    /** 0xC10: the NPC answers with a form change (262), a message (258) or a new form (260). */
    private void npc(String what) throws IOException {
        if (what.startsWith("news")) {
            String[] add = { "<br/>", "<a>Говорят, в лесу за городом видели волков.</a>" };
            for (String xml : add) {
                World.Out d = new World.Out();
                d.writeByte(0); // add to the form
                d.writeUTF("npc.news");
                d.writeUTF(xml);
                c.send(GameConnection.ACCOUNT, 262, d.bytes());
            }
        } else if (what.startsWith("gift")) {
            c.message(gift ? "Ты уже получил подарок." : "Вы получили 10 монет.");
            gift = true;
        } else if (what.startsWith("shop")) {
            form("<form nm='shop' tl='Лавка'>Хлеб - 2 монеты<br/>"
                    + "<a cmd='g:trade'>Купить</a></form>");
        } else {
            World.Out d = new World.Out();
            d.writeByte(4); // close the form
            d.writeUTF("npc.");
            d.writeUTF("");
            c.send(GameConnection.ACCOUNT, 262, d.bytes());
        }
    }

    /** The in-game menu's panels: each a form of the server's. */
    private void panel(int cmd) throws IOException {
        String title;
        String text;
        switch (cmd) {
        case 1536:
            title = "Задания";
            // g:lookNpc:col,row walks there with the client's own path finding; back('') closes every form
            text = "Поговорите со Старейшиной.<br/><a nm='go' oc=\"back('')\" cmd='g:lookNpc:"
                    + Math.abs(World.worldX(npcX, npcY)) / 10 + "," + Math.abs(World.worldZ(npcX, npcY)) / 10
                    + "'>Идти к Старейшине</a>";
            break;
        case 2308:
            title = "Друзья";
            StringBuffer list = new StringBuffer();
            for (Social o : online) {
                if (o != this) {
                    list.append("<a cmd='g:pri:").append(o.id()).append(':').append(o.name()).append("'>")
                            .append(o.name()).append("</a> <a nm='hi").append(o.id()).append("' cmd='g:barChat:")
                            .append(o.name()).append(':').append(o.id()).append(":Привет!'>Привет!</a><br/>");
                }
            }
            text = list.length() > 0 ? list.toString() : "В игре никого нет.";
            break;
        case 2821:
            title = "Клан";
            text = "Вы не в клане.";
            break;
        case 3075:
            title = "Рынок";
            text = "Товаров нет.";
            break;
        case 3328:
            title = "Почта";
            text = "Писем нет.";
            break;
        case 770:
            title = "Персонаж";
            text = name() + ", уровень " + c.role.level;
            break;
        default:
            title = "Рейтинг";
            text = "1. " + name();
        }
        form("<form nm='panel' tl='" + title + "'>" + text + "</form>");
    }

    /** The forms' team commands. */
    private void team(int cmd, String arg) throws IOException {
        long id = number(arg);
        Social o = find(id);
        switch (cmd) {
        case 0xA10: // invite
            if (o == null || o == this) {
                c.message("Игрок не в игре.");
            } else if (o.team != null) {
                c.message(o.name() + " уже в команде.");
            } else if (team != null && team.members.get(0) != this) {
                c.message("Звать может только лидер.");
            } else {
                o.invitedBy = this;
                o.form("<form nm='invite' tl='Команда'>" + name() + " зовёт вас в команду.<br/>"
                        + "<a cmd='r:a11:" + id() + "'>Принять</a><br/><a cmd='r:a12:0'>Отказаться</a></form>");
                c.message("Приглашение отправлено.");
            }
            return;
        case 0xA11: // accept
            if (o == null || o != invitedBy || team != null) {
                c.message("Приглашения нет.");
                return;
            }
            invitedBy = null;
            if (o.team == null) {
                o.team = new Team();
                o.team.members.add(o);
            }
            team = o.team;
            team.members.add(this);
            c.message("Вы в команде " + o.name() + ".");
            sendTeam(team);
            return;
        case 0xA12: // leave (or refuse)
            invitedBy = null;
            if (team == null) {
                c.message("Вы не в команде.");
                return;
            }
            leaveTeam();
            c.message("Вы покинули команду.");
            return;
        case 0xA13: // remove a member
        case 0xA14: // hand the lead over
            if (team == null || team.members.get(0) != this) {
                c.message("Это может только лидер.");
            } else if (o == null || o.team != team || o == this) {
                c.message("Его нет в команде.");
            } else if (cmd == 0xA13) {
                o.leaveTeam();
                o.c.message("Вас исключили из команды.");
                c.message(o.name() + " исключён.");
            } else {
                team.members.remove(o);
                team.members.add(0, o);
                sendTeam(team);
                c.message(o.name() + " теперь лидер.");
            }
            return;
        default:
        }
    }

    private void leaveTeam() {
        Team t = team;
        if (t == null) {
            return;
        }
        team = null;
        t.members.remove(this);
        try {
            c.send(GameConnection.PLAYER, 2563, new byte[0]);
        } catch (IOException e) {
            // gone
        }
        if (t.members.size() == 1) {
            t.members.get(0).leaveTeam();
        } else {
            sendTeam(t);
        }
    }

    /** To each member: 2563 (clear), 2561 per other member, 2564 the leader. */
    private static void sendTeam(Team t) {
        List<Social> members = new ArrayList<Social>(t.members);
        for (Social m : members) {
            try {
                m.c.send(GameConnection.PLAYER, 2563, new byte[0]);
                for (Social o : members) {
                    if (o != m) {
                        World.Out d = new World.Out();
                        d.writeLong(o.id()); // the full record: read only when the unit is unknown
                        d.writeUTF(o.name());
                        int hp = 100 + 20 * o.c.role.level;
                        d.writeInt(hp);
                        d.writeInt(10 + o.c.role.level);
                        d.writeInt(5 + o.c.role.level);
                        d.writeInt(hp);
                        d.writeInt(10 + o.c.role.level);
                        d.writeInt(5 + o.c.role.level);
                        d.writeShort(1);
                        d.writeUTF("001001001001001001001001001");
                        d.writeByte(o.c.role.level);
                        m.c.send(GameConnection.PLAYER, 2561, d.bytes());
                    }
                }
                World.Out d = new World.Out();
                d.writeLong(members.get(0).id());
                m.c.send(GameConnection.PLAYER, 2564, d.bytes());
            } catch (IOException e) {
                StandInServer.log("social: " + e);
            }
        }
    }

    /** The connection of the account's player in the world, or null. */
    static GameConnection inWorld(String account) {
        for (Social o : online) {
            if (o.c.account.name.equals(account)) {
                return o.c;
            }
        }
        return null;
    }

    /** 260: a form of the server's. */
    void form(String xml) throws IOException {
        c.send(GameConnection.ACCOUNT, 260, xml.getBytes("UTF-8"));
    }

    private static long number(String s) {
        int colon = s.indexOf(':');
        try {
            return Long.parseLong((colon < 0 ? s : s.substring(0, colon)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
