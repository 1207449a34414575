/*
 * Script integer value, built from an int or from decimal text; its name is that decimal string.
 */
package unnamed;

public final class IntValue
        extends ScriptValue
{
    private int value;

    public IntValue(String text) {
        this.value = 0;
        // parseInt throws NumberFormatException for non-numeric or out-of-range text such as
        // "12a".
        this.value = Integer.parseInt(text);
    }

    public final int getValue() {
        return this.value;
    }

    public final String getName() {
        return Integer.toString(this.value);
    }

    public IntValue(int value) {
        this.value = 0;
        this.value = value;
    }
}
