/*
 * A script value holding no object; getName always gives Obj{null}.
 */
package unnamed;

public final class NullValue extends ScriptValue {
    public final String getName() {
        return (new StringBuffer()).append("Obj{").append((Object) null).append("}").toString();
    }
}
