/*
 * Base script step built from one XML tag. The constructor calls init, then passes every attribute
 * to the overridable parseAttribute, which here takes sid and next. parseScript links nodes into
 * children lists. When a node finishes, runChildren activates, queues and ticks each child, while
 * ScriptManager.runFrame ticks queued nodes with status 1 and bit 0 of updateFlags set. A tick
 * result of 0 keeps the node running, 1 finishes it, and 2 hands every running node over to its
 * children.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import java.util.Vector;

public class ScriptNode
{
  /**
   * Stays 0 until activate sets it to 1; runFrame ticks only nodes with status 1.
   */
  public byte status = 0;
  public String stepId;
  public String nextId;
  private Vector children;
  /**
   * Bit 0 lets runFrame tick the node; the base leaves it at 0.
   */
  public byte updateFlags;
  
  public void init() {}
  
  public ScriptNode() {}
  
  public ScriptNode(KXmlParser paramContext)
  {
    // init runs before parseAttributes so subclasses can allocate what parseAttribute writes into;
    // subclass field initializers have not run yet at this point.
    init();
    parseAttributes(paramContext);
  }
  
  public void activate(ScriptNode paramScriptNode)
  {
    this.status = 1;
  }
  
  public final void addChild(ScriptNode paramScriptNode)
  {
    if (this.children == null) {
      this.children = new Vector();
    }
    this.children.addElement(paramScriptNode);
  }
  
  public int tick()
  {
    return 0;
  }
  
  public void runChildren(ScriptManager paramScriptManager)
  {
    if (this.children == null) {
      return;
    }
    int j = this.children.size();
    int i = 0;
    while (i < j)
    {
      ScriptNode localScriptNode = (ScriptNode)this.children.elementAt(i);
      // A barrier is activated and queued without the isQueued check and is not ticked here.
      if ((localScriptNode instanceof BarrierAction))
      {
        localScriptNode.activate(this);
        ScriptManager.enqueue(localScriptNode);
      }
      else if (ScriptManager.isQueued(localScriptNode))
      {
        // An already queued child gets an extra tick instead of a second activation, and its
        // result is ignored.
        localScriptNode.tick();
      }
      else
      {
        localScriptNode.activate(this);
        ScriptManager.enqueue(localScriptNode);
        // The result of this immediate tick is dropped, so a step that returns 1 here is still
        // ticked again by runFrame before it finishes.
        localScriptNode.tick();
      }
      i += 1;
    }
  }
  
  public boolean parseAttribute(String name, String value)
  {
    if (name.equals("sid"))
    {
      this.stepId = value;
      return true;
    }
    if (name.equals("next"))
    {
      this.nextId = value;
      return true;
    }
    return false;
  }
  
  public final void parseAttributes(KXmlParser paramContext)
  {
    int j = paramContext.getAttributeCount();
    int i = 0;
    while (i < j)
    {
      parseAttribute(paramContext.getAttributeName(i), paramContext.getAttributeValue(i));
      i += 1;
    }
  }
}
