/*
 * A mutable script string value; getName and getText both return the current text, and setText
 * replaces it.
 */
package unnamed;

public final class StringValue extends ScriptValue 
{
  private String text;
  
  public StringValue(String s)
  {
	  text = null;
    text = s;
    
  }
  
  public final void setText(String s)
  {
	  text = s;
  }
  
  public final String getText()
  {
	  return text;
  }
  
  public final String getName()
  {
	  return text;
  }
}
