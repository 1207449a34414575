package unnamed;

import java.util.Hashtable;

/**
 * The player's skills by label (ItemInfo values), filled from record 1796. There is one table:
 * create returns the same object every time, so a reload can first drop the old entries.
 */
public final class SkillTable {
    private static SkillTable instance;
    public Hashtable entries = new Hashtable();

    private SkillTable() {
    }

    public static SkillTable create() {
        if (instance == null) {
            instance = new SkillTable();
        }
        return instance;
    }
}
