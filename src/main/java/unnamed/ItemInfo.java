package unnamed;

public final class ItemInfo {  //物品信息
    public String name;//名字
    public String[] tags;//标签
    public String label;//标签
    /**
     * Ready time; the skill is usable once clock reaches it.
     */
    public int readyTime;
    public short minAtk;
    public short minDef;
    public short minHp;//最小等级
    /**
     * Seconds, multiplied by 1000 when setting the ready time.
     */
    public short cooldown;//冷却
    public byte kind;//类型
    public byte castTime;//类型
    public byte tier;//层
    public byte slot;
    public byte effectId;
    public String description;//描述
    public short iconId = 9;

    /**
     * The loader is not read; fields are set by direct assignment.
     */
    public ItemInfo(SkillTable loader) {
    }

    public final String toString() {
        return name;
    }



}
