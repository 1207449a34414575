package unnamed;

public final class BooleanProperty extends NamedBase
{
  private boolean v;

  public BooleanProperty(String sv)
  {
    this.v = false;
    // "true" in any letter case gives true; any other text gives false.
    if (sv.toLowerCase().equals("true"))
    {
      this.v = true;
    }
  }

  public BooleanProperty(boolean b)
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
