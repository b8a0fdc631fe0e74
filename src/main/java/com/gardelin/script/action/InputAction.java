/*
 * Script step that writes its "enable" attribute to GameScreen.instance.active when activated,
 * then finishes on its first tick.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.scene.GameScreen;

public final class InputAction
  extends ScriptNode
{
  private boolean enabled;
  
  public InputAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("enable"))
    {
      // Only the exact string "true" enables; "TRUE" or any other value disables.
      this.enabled = value.equals("true");
      return true;
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    GameScreen.instance.active = this.enabled;
  }
  
  public final int tick()
  {
    return 1;
  }
}
