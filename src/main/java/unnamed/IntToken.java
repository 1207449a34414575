package unnamed;

public final class IntToken
        extends NamedBase
{
    private int value;

    public IntToken(String paramString) {
        this.value = 0;
        this.value = Integer.parseInt(paramString);
    }

    public final int getValue() {
        return this.value;
    }

    public final String getName() {
        return Integer.toString(this.value);
    }

    public IntToken(int value) {
        this.value = 0;
        this.value = value;
    }
}
