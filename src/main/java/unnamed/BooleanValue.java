package unnamed;

public final class BooleanValue extends ScriptValue
{
  private boolean v;

  public BooleanValue(String sv)
  {
    this.v = false;
    // "true" in any letter case gives true; any other text gives false.
    if (sv.toLowerCase().equals("true"))
    {
      this.v = true;
    }
  }

  public BooleanValue(boolean b)
  {
    this.v = b;
  }

  public final boolean getValue()
  {
    return v;
  }

  public final String getName()
  {
    return (new Boolean(v).toString());
  }
}
