package unnamed;

public final class StringValue extends ScriptValue 
{
  private String v;
  
  public StringValue(String s)
  {
	  v = null;
    v = s;
    
  }
  
  public final void setText(String s)
  {
	  v = s;
  }
  
  public final String getText()
  {
	  return v;
  }
  
  /**
   * The name is the text itself, so setText also changes the name.
   */
  public final String getName()
  {
	  return v;
  }
}
