/*
 * Script step that makes a named Walker walk to an x, y, z position at a given speed, after
 * calling onStep with its "state" value. It starts with updateFlags 2 and registers itself as the
 * walker's pendingTask. Its tick sets updateFlags to 1 and returns 1.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.Walker;
import com.gardelin.scene.GameScreen;

public final class GotoPosAction
  extends ScriptNode
{
  private String actorName;
  private float[] position;
  private float speed;
  private int state;
  
  public GotoPosAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 2;
  }
  
  public final void init()
  {
    // init runs from the ScriptNode constructor before parseAttributes, so the array exists when
    // x, y and z are parsed; a field initializer here would run only after the attributes were
    // read.
    this.position = new float[3];
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("actor")) {
      this.actorName = value;
    } else if (name.equals("x")) {
      this.position[0] = Float.parseFloat(value);
    } else if (name.equals("y")) {
      this.position[1] = Float.parseFloat(value);
    } else if (name.equals("z")) {
      this.position[2] = Float.parseFloat(value);
    } else if (name.equals("speed")) {
      this.speed = Float.parseFloat(value);
    } else if (name.equals("state")) {
      this.state = Integer.parseInt(value);
    } else {
      return false;
    }
    return true;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    // The cast throws ClassCastException when the named node is not a Walker. An unknown name
    // leaves the step doing nothing.
    Walker localWalker = (Walker)GameScreen.instance.sprites.findByName(this.actorName);
    if (localWalker != null)
    {
      localWalker.onStep(this.state);
      localWalker.walkToStop(this.position, this.speed, 0.0F);
      localWalker.pendingTask = this;
    }
  }
  
  public final int tick()
  {
    this.updateFlags = 1;
    return 1;
  }
}
