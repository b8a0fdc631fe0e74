package com.gardelin.script.action;

import xml.parser.impl.Context;
import com.gardelin.engine.SceneNode;
import com.gardelin.scene.GameScreen;

/**
 * Script step that queues animation channel 0, id 0 on the actor at index 0, with this node as the
 * request.
 */
public final class PlayAnimAction
  extends ScriptNode
{
  public PlayAnimAction(Context paramContext)
  {
    super(paramContext);
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    SceneNode localSceneNode = GameScreen.instance2.sprites.getActorAt(0);
    localSceneNode.pendingAnimChannel = 0;
    localSceneNode.pendingAnimId = 0;
    localSceneNode.request = this;
  }
  
  public final int tick()
  {
    return 1;
  }
}
