package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.GameCanvas;
import com.gardelin.scene.GameScreen;

/**
 * Mode 1 ("stage") sets the pending resource, mode 2 ("game") does nothing and mode 3 ("endGame")
 * calls GameScreen.onEnter, once when activated. Each finishes on its first tick.
 */
public final class StageAction
  extends ScriptNode
{
  private int mode;
  private String bootValue;
  
  public StageAction(int paramInt, KXmlParser paramContext)
  {
    // The base constructor taking a Context is not used, so init is skipped; mode is set before
    // parsing.
    this.mode = paramInt;
    parseAttributes(paramContext);
    this.updateFlags = 1;
  }
  
  public final int tick()
  {
    return 1;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("boot"))
    {
      this.bootValue = value;
      return true;
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    // The work runs here, once per activation: runChildren ticks a new child at once and
    // runFrame ticks it again.
    switch (this.mode)
    {
    case 1: 
      // A missing "boot" attribute stores null.
      GameCanvas.instance.pendingResource = this.bootValue;
      break;
    case 3: 
      GameScreen.instance.onEnter();
      break;
    default: 
      break;
    }
  }
}
