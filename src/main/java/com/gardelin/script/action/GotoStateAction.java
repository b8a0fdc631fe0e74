/*
 * Script step that, when activated, calls onStep with its "state" index on the named Walker among
 * the screen's sprites, then finishes on its first tick. An unknown actor name does nothing.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.Walker;
import com.gardelin.scene.GameScreen;

public final class GotoStateAction
  extends ScriptNode
{
  private String actorName;
  private int stateIndex;
  
  public GotoStateAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("actor"))
    {
      this.actorName = value;
      return true;
    }
    if (name.equals("state"))
    {
      // Integer.parseInt throws NumberFormatException on non-numeric text.
      this.stateIndex = Integer.parseInt(value);
      return true;
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    // The cast throws ClassCastException when the named node is not a Walker.
    Walker localWalker = (Walker)GameScreen.instance.sprites.findByName(this.actorName);
    if (localWalker != null) {
      localWalker.onStep(this.stateIndex);
    }
  }
  
  public final int tick()
  {
    return 1;
  }
}
