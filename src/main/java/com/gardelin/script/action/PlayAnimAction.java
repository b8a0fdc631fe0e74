/*
 * Script step that, when activated, zeroes the pending behavior id and index of the screen's
 * sprite at index 0 and sets itself as that sprite's request. It does not call super.activate, so
 * its status stays 0 and runFrame does not tick it.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.SceneNode;
import com.gardelin.scene.GameScreen;

public final class PlayAnimAction
  extends ScriptNode
{
  public PlayAnimAction(KXmlParser paramContext)
  {
    super(paramContext);
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    SceneNode localSceneNode = GameScreen.instance.sprites.findByIndex(0);
    localSceneNode.pendingBehaviorId = 0;
    localSceneNode.pendingBehaviorIndex = 0;
    localSceneNode.request = this;
  }
  
  public final int tick()
  {
    return 1;
  }
}
