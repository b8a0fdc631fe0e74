package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import script.runtime.core.api.Interpreter;

/**
 * Script step that runs the file named by "file" through Interpreter on its first tick.
 */
public final class ScriptFileAction
  extends ScriptNode
{
  private String fileName;
  
  public ScriptFileAction(KXmlParser paramContext)
  {
    super(paramContext);
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    // Returns false for "sid" and "next" even though the base class stored them.
    if (!super.parseAttribute(name, value)) {
      if (name.equals("file"))
      {
        this.fileName = value;
        return true;
      }
    }
    return false;
  }
  
  public final int tick()
  {
    // A missing "file" attribute passes null to Interpreter.
    Interpreter.load(this.fileName);
    return 1;
  }
}
