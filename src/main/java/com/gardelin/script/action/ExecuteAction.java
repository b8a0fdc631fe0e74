package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;

/**
 * Root of a loaded script; its children are the nodes whose sid equals "start".
 */
public class ExecuteAction
  extends ScriptNode
{
  public String startLabel;
  
  public ExecuteAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final boolean parseAttribute(String paramString1, String paramString2)
  {
    // Returns false for "sid" and "next" even though the base class stored them.
    if (!super.parseAttribute(paramString1, paramString2)) {
      if (paramString1.equals("start"))
      {
        this.startLabel = paramString2;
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
