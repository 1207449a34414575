// Stand-in for the game server's units and fights: the monsters it places and moves, each unit's
// hit points, and its answers to the client's attacks, skills, items, gathering and death.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Commands this side takes (client to server): 776 is seen through moved() (walks are relayed to
 * the others as 1026); 1280 L target (the player fights it: a blow a second), 1285 (stops); 1796 U skill (the cast starts), 1793 U skill, L target (the skill
 * lands), 2053 [L target] (gathering skill); 2052 (gather), 2049 (stop gathering, or revive when
 * dead); 1561 B item slot (0 potion, 1 food, 2 scroll); 788 U "a:b:c" (stay-online skills), 1801
 * (stay mode on/off; in it the skill a target is opened with starts the server's fight), 1804 (stay
 * mode still on). Monsters are 1024 kind 2 records, hostile and
 * attackable; a monster that is hit fights back until one of the two dies.
 */
final class Combat {

    /** One skill of the table (1796): label (its key, shown on the cast bar), name, kind (1 on the target, 0 on oneself, 3 at the target's place), cast s, cooldown s, power. */
    static final class Skill {
        final String label;
        final String name;
        final String text;
        final int icon;
        final int kind;
        final int tier;
        final int cast;
        final int cooldown;
        final int power;

        Skill(String label, String name, String text, int icon, int kind, int tier, int cast, int cooldown, int power) {
            this.label = label;
            this.name = name;
            this.text = text;
            this.icon = icon;
            this.kind = kind;
            this.tier = tier;
            this.cast = cast;
            this.cooldown = cooldown;
            this.power = power;
        }
    }

    static final Skill[] SKILLS = {
        new Skill("Удар", "Удар", "Сильный удар по врагу", 1, 1, 0, 0, 3, 10),
        new Skill("Огонь", "Огонь", "Огненный шар, 2 с на подготовку", 2, 1, 0, 2, 8, 25),
        new Skill("Лечение", "Лечение", "Восстанавливает 40 жизни", 3, 0, 2, 0, 10, -40),
        new Skill("Взрыв", "Взрыв", "Взрыв у цели", 4, 3, 2, 0, 5, 15),
    };

    /** A monster: where it stands, its hit points and whom it fights. */
    static final class Monster {
        final long id;
        final String name;
        final int homeX;
        final int homeY;
        int x;
        int y;
        int hp;
        final int maxHp;
        final int atk;
        final int def;
        boolean alive = true;
        long diedAt;
        boolean gone;
        long lastBlow;
        Combat enemy;

        Monster(long id, String name, int x, int y, int hp, int atk, int def) {
            this.id = id;
            this.name = name;
            this.homeX = this.x = x;
            this.homeY = this.y = y;
            this.hp = this.maxHp = hp;
            this.atk = atk;
            this.def = def;
        }
    }

    static final long FIRST_MONSTER = 800001;
    private static final int START_X = 6 * 640;
    private static final int START_Y = 1600;
    static final List<Monster> monsters = new CopyOnWriteArrayList<Monster>();
    private static final List<Combat> online = new CopyOnWriteArrayList<Combat>();
    private static final Random random = new Random(12);
    private static Thread ticker;

    static {
        // around the place where World puts a new role (iso 3840, 1600)
        monsters.add(new Monster(FIRST_MONSTER, "Волк", START_X, START_Y + 30, 40, 12, 2));
        monsters.add(new Monster(FIRST_MONSTER + 1, "Волк", START_X - 80, START_Y, 40, 12, 2));
        monsters.add(new Monster(FIRST_MONSTER + 2, "Кабан", START_X + 40, START_Y - 60, 120, 16, 4));
        monsters.add(new Monster(FIRST_MONSTER + 3, "Медведь", START_X - 40, START_Y + 80, 300, 70, 10));
    }

    private final GameConnection c;
    int hp;
    int maxHp;
    int atk;
    int def;
    int exp;
    boolean dead;
    boolean gathering;
    boolean stay;
    String staySkills = "";
    private long lastBlow;
    private Monster fighting;
    private final Map<String, Long> usedAt = new HashMap<String, Long>();
    private final long[] itemUsedAt = new long[3];

    Combat(GameConnection c) {
        this.c = c;
    }

    long id() {
        return c.account.id * 8 + c.role.id;
    }

    /** After World.enter (768 sent with full hit points): the skill table, the starter bar, the monsters. */
    void enter() throws IOException {
        synchronized (Combat.class) {
            enterWorld();
        }
    }

    private void enterWorld() throws IOException {
        leave();
        int level = c.role.level;
        maxHp = hp = 100 + 20 * level; // as World's 768
        atk = 10 + level;
        def = 5 + level;
        dead = false;
        gathering = false;
        stay = false;
        World.Out d = new World.Out();
        d.writeShort(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            Skill s = SKILLS[i];
            d.writeUTF(s.label);
            d.writeUTF(s.name);
            d.writeUTF(s.text);
            d.writeShort(s.icon);
            d.writeByte(0); // no items needed
            d.writeByte(-1); // any weapon
            d.writeByte(0);
            d.writeByte(s.kind);
            d.writeByte(s.tier);
            d.writeByte(s.cast);
            d.writeShort(s.cooldown);
            d.writeByte(0);
            d.writeByte(0); // effect id
        }
        c.send(GameConnection.PLAYER, 1796, d.bytes());
        d = new World.Out(); // 1792: what each skill needs (hit points, attack, defence), the class's next skill, not learned yet, first
        d.writeUTF("Щит");
        d.writeShort(0);
        d.writeShort(40);
        d.writeShort(40);
        for (int i = 0; i < SKILLS.length; i++) {
            d.writeUTF(SKILLS[i].label);
            d.writeShort(0);
            d.writeShort(SKILLS[i].icon);
            d.writeShort(SKILLS[i].icon);
        }
        c.send(GameConnection.PLAYER, 1792, d.bytes());
        String[] bar = World.bar(c.role);
        if ("null".equals(bar[0]) && "null".equals(bar[1]) && "null".equals(bar[2])) {
            for (int i = 0; i < 3; i++) { // a new role finds its first three skills on keys 1..3
                bar[i] = SKILLS[i].label;
                d = new World.Out();
                d.writeByte(i);
                d.writeUTF(SKILLS[i].label);
                c.send(GameConnection.PLAYER, 784, d.bytes());
            }
        }
        for (Monster m : monsters) {
            if (m.alive) {
                spawn(m);
            }
        }
        online.add(this);
        startTicker();
    }

    void leave() {
        synchronized (Combat.class) {
            online.remove(this);
            for (Monster m : monsters) {
                if (m.enemy == this) {
                    m.enemy = null;
                }
            }
        }
    }

    /** 776 taken by World: the others see this player walk there. */
    void moved() {
        if (!online.contains(this)) {
            return;
        }
        for (Combat o : online) {
            if (o != this) {
                try {
                    World.Out d = new World.Out();
                    d.writeLong(id());
                    d.writeInt(c.role.x);
                    d.writeInt(c.role.y);
                    o.c.send(GameConnection.PLAYER, 1026, d.bytes());
                } catch (IOException e) {
                    StandInServer.log("combat: " + e);
                }
            }
        }
    }

    /** This side's commands; false for one it does not know. One thread at a time changes the units. */
    boolean command(int cmd, DataInputStream in) throws IOException {
        synchronized (Combat.class) {
            return fight(cmd, in);
        }
    }

    private boolean fight(int cmd, DataInputStream in) throws IOException {
        if (c.role == null || !online.contains(this)) {
            return false;
        }
        switch (cmd) {
        case 1280:
            attack(in.readLong());
            return true;
        case 1285:
            StandInServer.log("combat: " + c.role.name + " stops attacking");
            fighting = null;
            return true;
        case 1796:
            StandInServer.log("combat: " + c.role.name + " starts " + in.readUTF());
            return true;
        case 1793:
            skill(in.readUTF(), in.readLong());
            return true;
        case 2053:
        case 2052:
            gather(cmd == 2053 && in.available() >= 8 ? in.readLong() : 0);
            return true;
        case 2049:
            back();
            return true;
        case 1561:
            item(in.readByte());
            return true;
        case 788:
            staySkills = in.readUTF();
            StandInServer.log("combat: " + c.role.name + " stay skills " + staySkills);
            return true;
        case 1801:
            stay = !stay;
            StandInServer.log("combat: " + c.role.name + " stay mode " + (stay ? "on" : "off"));
            notice(stay ? "Автобой включён." : "Автобой выключен.");
            return true;
        case 1804:
            return true;
        default:
            return false;
        }
    }

    /**
     * 1280: the player takes up the fight with the monster (the client sends it on entering its
     * attack state, and again when it picks another target in it); from then on it strikes once a
     * second (tick) until 1285, the monster's death, or its own.
     */
    private void attack(long target) throws IOException {
        Monster m = monster(target);
        if (m == null || !m.alive || dead) {
            return;
        }
        StandInServer.log("combat: " + c.role.name + " attacks " + m.name + " " + m.id);
        fighting = m;
        if (System.currentTimeMillis() - lastBlow >= 1000) {
            blow();
        }
    }

    /** One blow at the monster fought, from the role's attack against its defence, when in reach. */
    private void blow() throws IOException {
        Monster m = fighting;
        if (m == null || !m.alive || !near(m)) {
            return;
        }
        lastBlow = System.currentTimeMillis();
        int damage = Math.max(1, atk - m.def + random.nextInt(3));
        StandInServer.log("combat: " + c.role.name + " hits " + m.name + " " + m.id + " for " + damage + ", "
                + Math.max(0, m.hp - damage) + " left");
        hurt(m, damage);
    }

    /** 1793: the skill lands on the target (or on the player), if its cooldown has passed. */
    private void skill(String label, long target) throws IOException {
        Skill s = skill(label);
        long now = System.currentTimeMillis();
        if (s == null || dead) {
            return;
        }
        Long last = usedAt.get(label);
        if (last != null && now - last < s.cooldown * 1000L - 500) {
            StandInServer.log("combat: " + c.role.name + " " + label + " refused, cooling down");
            return;
        }
        usedAt.put(label, now);
        Monster m = monster(target);
        StandInServer.log("combat: " + c.role.name + " uses " + label + " on " + (m == null ? "self" : m.name + " " + m.id));
        for (Combat o : online) {
            if (o != this) {
                World.Out d = new World.Out();
                d.writeLong(id());
                d.writeLong(m == null ? id() : m.id);
                d.writeByte(0);
                o.c.send(GameConnection.PLAYER, 1793, d.bytes());
            }
        }
        if (s.power < 0) {
            heal(-s.power);
        } else if (m != null && m.alive) {
            if (stay) {
                fighting = m; // in stay mode the client opens on a target with a skill and the server fights on
            }
            hurt(m, Math.max(1, atk + s.power - m.def));
        }
    }

    private void heal(int amount) throws IOException {
        hp = Math.min(maxHp, hp + amount);
        stats();
        number(id(), 1, amount);
    }

    /** The monster loses hit points (1028 and a number for everyone), fights back, or dies. */
    private void hurt(Monster m, int damage) throws IOException {
        m.hp = Math.max(0, m.hp - damage);
        m.enemy = this;
        for (Combat o : online) {
            World.Out d = new World.Out();
            d.writeLong(m.id);
            d.writeInt(m.hp);
            d.writeInt(m.atk);
            d.writeInt(m.def);
            o.c.send(GameConnection.PLAYER, 1028, d.bytes());
            o.number(m.id, 3, -damage);
        }
        if (m.hp > 0) {
            return;
        }
        m.alive = false;
        m.enemy = null;
        m.diedAt = System.currentTimeMillis();
        StandInServer.log("combat: " + m.name + " " + m.id + " dies");
        for (Combat o : online) {
            World.Out d = new World.Out();
            d.writeLong(m.id);
            d.writeByte(11);
            o.c.send(GameConnection.PLAYER, 1029, d.bytes());
            if (o.fighting == m) {
                o.fighting = null;
                o.c.send(GameConnection.PLAYER, 1283, new byte[0]);
            }
        }
        exp += 10;
        World.Out d = new World.Out();
        d.writeInt(exp);
        c.send(GameConnection.PLAYER, 772, d.bytes());
    }

    /** 1281 on the player's own unit, 1280 on another: a number rising over it. */
    private void number(long unit, int type, int value) throws IOException {
        World.Out d = new World.Out();
        d.writeLong(unit);
        d.writeByte(type);
        d.writeInt(value);
        c.send(GameConnection.PLAYER, unit == id() ? 1281 : 1280, d.bytes());
    }

    /** 771: the player's hit points, attack and defence. */
    private void stats() throws IOException {
        World.Out d = new World.Out();
        d.writeInt(hp);
        d.writeInt(atk);
        d.writeInt(def);
        c.send(GameConnection.PLAYER, 771, d.bytes());
    }

    /** 773: the player's action (0 stands, 9 gathers, 11 dead). */
    private void action(int action) throws IOException {
        World.Out d = new World.Out();
        d.writeByte(action);
        c.send(GameConnection.PLAYER, 773, d.bytes());
    }

    /** A monster's blow at this player; at zero hit points the player dies. */
    private void struck(Monster m) throws IOException {
        int damage = Math.max(1, m.atk - def + random.nextInt(3));
        hp = Math.max(0, hp - damage);
        StandInServer.log("combat: " + m.name + " " + m.id + " hits " + c.role.name + " for " + damage + ", " + hp + " left");
        for (Combat o : online) {
            World.Out d = new World.Out();
            d.writeLong(m.id);
            d.writeLong(id());
            o.c.send(GameConnection.PLAYER, 1282, d.bytes());
        }
        stats();
        number(id(), 3, -damage);
        if (hp > 0) {
            return;
        }
        dead = true;
        gathering = false;
        fighting = null;
        m.enemy = null;
        StandInServer.log("combat: " + c.role.name + " dies");
        action(11);
        for (Combat o : online) {
            if (o != this) {
                World.Out d = new World.Out();
                d.writeLong(id());
                d.writeByte(11);
                o.c.send(GameConnection.PLAYER, 1029, d.bytes());
            }
        }
    }

    /** 2052 / 2053: the player gathers (action 9) until it stops (2049). */
    private void gather(long target) throws IOException {
        if (dead) {
            return;
        }
        gathering = true;
        StandInServer.log("combat: " + c.role.name + " gathers");
        action(9);
        notice("Вы собираете траву.");
    }

    /** 259: a line at the top of the screen and in the system chat; the client takes input again. */
    private void notice(String text) throws IOException {
        World.Out d = new World.Out();
        d.writeByte(1);
        d.writeUTF(text);
        c.send(GameConnection.ACCOUNT, 259, d.bytes());
    }

    /** 2049: back to standing: a dead player revives with full hit points, a gatherer stops. */
    private void back() throws IOException {
        if (dead) {
            dead = false;
            hp = maxHp;
            StandInServer.log("combat: " + c.role.name + " revives");
            stats();
            action(0);
            for (Combat o : online) {
                if (o != this) {
                    World.Out d = new World.Out();
                    d.writeLong(id());
                    d.writeByte(0);
                    o.c.send(GameConnection.PLAYER, 1029, d.bytes());
                }
            }
        } else if (gathering) {
            gathering = false;
            StandInServer.log("combat: " + c.role.name + " stops gathering");
            action(0);
            notice("Добыто: трава.");
        } else {
            action(0);
            notice("Вы свободны.");
        }
    }

    /** 1561: the quick-use item of a slot, each usable again after its own cooldown. */
    private void item(int slot) throws IOException {
        long now = System.currentTimeMillis();
        if (slot < 0 || slot > 2 || dead) {
            return;
        }
        if (now - itemUsedAt[slot] < 1000) {
            StandInServer.log("combat: " + c.role.name + " item " + slot + " refused, too soon");
            return;
        }
        itemUsedAt[slot] = now;
        StandInServer.log("combat: " + c.role.name + " uses item " + slot);
        if (slot == 2) {
            notice("Свиток прочитан.");
        } else {
            heal(slot == 0 ? 30 : 15);
        }
    }

    private static Skill skill(String label) {
        for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i].label.equals(label)) {
                return SKILLS[i];
            }
        }
        return null;
    }

    private static Monster monster(long id) {
        for (Monster m : monsters) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** Within reach: world distance (X, Z from the iso pair) of 60 at most. */
    private boolean near(Monster m) {
        int dx = World.worldX(c.role.x, c.role.y) - World.worldX(m.x, m.y);
        int dz = World.worldZ(c.role.x, c.role.y) - World.worldZ(m.x, m.y);
        return dx * dx + dz * dz <= 60 * 60;
    }

    /** 1024 kind 2: a hostile monster that tapping attacks. */
    private void spawn(Monster m) throws IOException {
        World.Out d = new World.Out();
        d.writeByte(2);
        d.writeLong(m.id);
        d.writeShort(102); // model code: 100 + model key 2 (ac.xmld)
        d.writeShort(100 + 3); // level + 100
        d.writeInt(m.x);
        d.writeInt(m.y);
        d.writeByte(1); // hostile
        d.writeShort(0); // spawn effect
        d.writeUTF(m.name);
        d.writeInt(m.hp);
        d.writeInt(m.atk);
        d.writeInt(m.def);
        d.writeInt(m.maxHp);
        d.writeInt(m.atk);
        d.writeInt(m.def);
        d.writeByte(0); // action
        d.writeByte(8); // speed
        d.writeByte(0); // type
        d.writeBoolean(true); // tapping attacks
        d.writeByte(1); // fixed facing
        d.writeByte(1); // enabled
        c.send(GameConnection.PLAYER, 1024, d.bytes());
    }

    /**
     * Every half second: players strike what they fight (a blow each second), monsters hit back at whom they fight (a blow each 1.5 s), the dead leave
     * (1025, 2 s after dying) and come back (1024, after 8 s), and every 4 s the idle ones take a
     * few steps around their place (1026).
     */
    private static synchronized void startTicker() {
        if (ticker != null) {
            return;
        }
        ticker = new Thread() {
            public void run() {
                int n = 0;
                while (true) {
                    try {
                        Thread.sleep(500);
                        synchronized (Combat.class) {
                            tick(++n % 8 == 0);
                        }
                    } catch (Exception e) {
                        StandInServer.log("combat: " + e);
                    }
                }
            }
        };
        ticker.setDaemon(true);
        ticker.start();
    }

    private static void tick(boolean walk) throws IOException {
        long now = System.currentTimeMillis();
        for (Combat o : online) {
            if (o.fighting != null && !o.dead && now - o.lastBlow >= 1000) {
                o.blow();
            }
        }
        for (Monster m : monsters) {
            if (!m.alive) {
                if (!m.gone && now - m.diedAt >= 2000) {
                    m.gone = true;
                    for (Combat o : online) {
                        World.Out d = new World.Out();
                        d.writeLong(m.id);
                        o.c.send(GameConnection.PLAYER, 1025, d.bytes());
                    }
                } else if (m.gone && now - m.diedAt >= 8000) {
                    m.gone = false;
                    m.alive = true;
                    m.hp = m.maxHp;
                    m.x = m.homeX;
                    m.y = m.homeY;
                    for (Combat o : online) {
                        o.spawn(m);
                    }
                }
                continue;
            }
            Combat e = m.enemy;
            if (e != null) {
                if (!online.contains(e) || e.dead) {
                    m.enemy = null;
                } else if (now - m.lastBlow >= 1500) {
                    m.lastBlow = now;
                    e.struck(m);
                }
            } else if (walk) {
                m.x = m.homeX + random.nextInt(41) - 20;
                m.y = m.homeY + random.nextInt(41) - 20;
                for (Combat o : online) {
                    World.Out d = new World.Out();
                    d.writeLong(m.id);
                    d.writeInt(m.x);
                    d.writeInt(m.y);
                    o.c.send(GameConnection.PLAYER, 1026, d.bytes());
                }
            }
        }
    }
}
