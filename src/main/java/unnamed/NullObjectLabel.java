package unnamed;

public final class NullObjectLabel extends NamedBase {
    public final String getName() {
        return (new StringBuffer()).append("Obj{").append((Object) null).append("}").toString();
    }
}
