package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.Walker;
import com.gardelin.scene.GameScreen;

/**
 * Script step that switches a named Walker actor to the given state index and then finishes.
 */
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
  
  public final boolean parseAttribute(String paramString1, String paramString2)
  {
    if (super.parseAttribute(paramString1, paramString2)) {
      return true;
    }
    if (paramString1.equals("actor"))
    {
      this.actorName = paramString2;
      return true;
    }
    if (paramString1.equals("state"))
    {
      // A non-integer "state" throws NumberFormatException while the node is built.
      this.stateIndex = Integer.parseInt(paramString2);
      return true;
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    // The cast throws if the actor is not a Walker; a missing actor is skipped.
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
