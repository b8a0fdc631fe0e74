package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.layout.Scene;
import com.gardelin.layout.WindowStack;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Script step that shows a message in the top window's pager; when it finishes it hides the
 * message, then starts its children.
 */
public final class MessageAction
  extends ScriptNode
{
  private String text;
  private String title;
  private boolean scroll;
  private boolean skip;
  private boolean autoNext;
  private int clipX;
  private int clipY;
  private int posX;
  private int posY;
  private int width;
  private int height;
  private int lineSpace;
  private int anchorH;
  private int anchorV;
  private float moveSpeed;
  private int startWait;
  private int endWait;
  private int fontSize;
  
  public MessageAction(KXmlParser paramContext)
  {
    super(paramContext);
    // Bit 0 is clear, so runFrame ticks this node only once its pager sets updateFlags to 1.
    this.updateFlags = 4;
  }
  
  public final boolean parseAttribute(String paramString1, String paramString2)
  {
    if (super.parseAttribute(paramString1, paramString2)) {
      return true;
    }
    if (paramString1.equals("text"))
    {
      this.text = paramString2;
      return true;
    }
    if (paramString1.equals("title"))
    {
      this.title = paramString2;
      return true;
    }
    if (paramString1.equals("scroll"))
    {
      if (paramString2.equals("true")) {
        this.scroll = true;
      } else {
        this.scroll = false;
      }
      return true;
    }
    // Unlike the other attributes, both name and value of "skip" ignore case.
    if (paramString1.equalsIgnoreCase("skip"))
    {
      if (paramString2.equalsIgnoreCase("true")) {
        this.skip = true;
      } else {
        this.skip = false;
      }
      return true;
    }
    if (paramString1.equals("autoNext"))
    {
      if (paramString2.equals("true")) {
        this.autoNext = true;
      } else {
        this.autoNext = false;
      }
      return true;
    }
    if (paramString1.equals("startWait"))
    {
      // Integer.valueOf throws NumberFormatException for malformed numbers, failing the whole
      // node.
      this.startWait = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("endWait"))
    {
      this.endWait = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("clipX"))
    {
      this.clipX = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("clipY"))
    {
      this.clipY = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("x"))
    {
      this.posX = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("y"))
    {
      this.posY = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("width"))
    {
      this.width = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("height"))
    {
      this.height = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("linespace"))
    {
      this.lineSpace = Integer.valueOf(paramString2).intValue();
      return true;
    }
    if (paramString1.equals("moveSpeed"))
    {
      this.moveSpeed = Float.valueOf(paramString2).floatValue();
      return true;
    }
    if (paramString1.equals("anchorH"))
    {
      if (paramString2.equalsIgnoreCase("LEFT")) {
        // Unknown anchor names leave the previous value, 0 by default, but still count as handled.
        this.anchorH = Graphics.LEFT;
      } else if (paramString2.equalsIgnoreCase("HCENTER")) {
        this.anchorH = Graphics.HCENTER;
      } else if (paramString2.equalsIgnoreCase("RIGHT")) {
        this.anchorH = Graphics.RIGHT;
      }
      return true;
    }
    if (paramString1.equals("anchorV"))
    {
      if (paramString2.equalsIgnoreCase("TOP")) {
        this.anchorV = Graphics.TOP;
      } else if (paramString2.equalsIgnoreCase("BASELINE")) {
        this.anchorV = Graphics.BASELINE;
      } else if (paramString2.equalsIgnoreCase("BOTTOM")) {
        this.anchorV = Graphics.BOTTOM;
      }
      return true;
    }
    if (paramString1.equals("fontSize"))
    {
      if (paramString2.equalsIgnoreCase("medium")) {
        // Unknown sizes keep the previous value; the default 0 is the same as "medium".
        this.fontSize = Font.SIZE_MEDIUM;
      } else if (paramString2.equalsIgnoreCase("large")) {
        this.fontSize = Font.SIZE_LARGE;
      } else if (paramString2.equalsIgnoreCase("small")) {
        this.fontSize = Font.SIZE_SMALL;
      }
      return true;
    }
    return false;
  }
  
  public final void runChildren(ScriptManager paramScriptManager)
  {
    Scene localScene = (Scene)WindowStack.peek();
    // Hidden before the children start, so a following message step is not hidden with it.
    localScene.hideMessage();
    super.runChildren(paramScriptManager);
  }
  
  public final int tick()
  {
    return 1;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    Scene localScene = (Scene)WindowStack.peek();
    localScene.setMessage(this);
    // Without a pager only setMessage applies; layout, text and waits are skipped.
    if (localScene.pager != null)
    {
      // Horizontal and vertical anchors use separate bits, so adding them equals OR: LEFT+TOP
      // gives 20.
      localScene.setMessageLayout(this.autoNext, this.clipX, this.clipY, this.posX, this.posY, this.width, this.height, this.lineSpace, this.anchorH + this.anchorV);
      localScene.setFontSize(this.fontSize);
      localScene.setMessageText(this.title, this.text, this.scroll, this.skip, this.moveSpeed);
      localScene.setWaitTimes(this.startWait, this.endWait);
    }
  }
}
