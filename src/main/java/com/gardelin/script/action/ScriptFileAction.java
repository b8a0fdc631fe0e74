package com.gardelin.script.action;

import xml.parser.impl.Context;
import scripting.engine.core.api.ScriptRunner;

/**
 * Script step that runs the file named by "file" through ScriptRunner on its first tick.
 */
public final class ScriptFileAction
  extends ScriptNode
{
  private String fileName;
  
  public ScriptFileAction(Context paramContext)
  {
    super(paramContext);
  }
  
  public final boolean parseAttribute(String paramString1, String paramString2)
  {
    // Returns false for "sid" and "next" even though the base class stored them.
    if (!super.parseAttribute(paramString1, paramString2)) {
      if (paramString1.equals("file"))
      {
        this.fileName = paramString2;
        return true;
      }
    }
    return false;
  }
  
  public final int tick()
  {
    // A missing "file" attribute passes null to ScriptRunner.
    ScriptRunner.run(this.fileName);
    return 1;
  }
}
