/*
 * A script boolean value. The text constructor yields true only for "true" in any letter case and
 * false for anything else, and getName renders the value as "true" or "false".
 */
package unnamed;

public final class BooleanValue extends ScriptValue
{
  private boolean value;

  public BooleanValue(String text)
  {
    this.value = false;
    if (text.toLowerCase().equals("true"))
    {
      this.value = true;
    }
  }

  public BooleanValue(boolean b)
  {
    this.value = b;
  }

  public final boolean getValue()
  {
    return value;
  }

  public final String getName()
  {
    return (new Boolean(value).toString());
  }
}
