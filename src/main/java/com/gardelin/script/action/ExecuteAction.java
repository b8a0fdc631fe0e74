/*
 * Root step of a parsed script. parseScript attaches the steps whose sid equals its "start"
 * attribute as its children, and it finishes on its first tick.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;

public class ExecuteAction
  extends ScriptNode
{
  public String startLabel;
  
  public ExecuteAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (!super.parseAttribute(name, value)) {
      if (name.equals("start"))
      {
        this.startLabel = value;
        return true;
      }
    }
    return false;
  }
  
  public final int tick()
  {
    return 1;
  }
}
