/*
 * Script step that sets or clears bit 0x80 in the flagBits of a named scene node when activated,
 * then finishes on its first tick. The "active" attribute picks set or clear. activate looks the
 * name up first among the screen's sprites, then the level map's sprites, then its groups, and
 * changes only the first match.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.SceneNode;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.SceneLoader;

public final class FlagAction
  extends ScriptNode
{
  private int setBits;
  private int clearBits;
  private String actorName;
  
  public FlagAction(KXmlParser paramContext)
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
    if (name.equals("active"))
    {
      if (value.equals("true")) {
        this.setBits |= 0x80;
      } else {
        // Each "active" attribute ORs into its own mask. Because activate applies the set mask
        // before the clear mask, a bit in both masks ends up cleared.
        this.clearBits |= 0x80;
      }
      return true;
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    SceneNode localSceneNode = GameScreen.instance.sprites.findByName(this.actorName);
    if (localSceneNode != null)
    {
      localSceneNode.flagBits |= this.setBits;
      localSceneNode.flagBits &= ~this.clearBits;
      // Returning after the first match keeps a node of the same name in a later lookup from also
      // being changed.
      return;
    }
    SceneLoader localSceneLoader = GameScreen.instance.levelMap;
    localSceneNode = localSceneLoader.findSprite(this.actorName);
    if (localSceneNode != null)
    {
      localSceneNode.flagBits |= this.setBits;
      localSceneNode.flagBits &= ~this.clearBits;
      return;
    }
    // If none of the three lookups matches, no flags change.
    localSceneNode = localSceneLoader.findGroup(this.actorName);
    if (localSceneNode != null)
    {
      localSceneNode.flagBits |= this.setBits;
      localSceneNode.flagBits &= ~this.clearBits;
    }
  }
  
  public final int tick()
  {
    return 1;
  }
}
