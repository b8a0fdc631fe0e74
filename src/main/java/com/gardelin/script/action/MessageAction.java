/*
 * Script step that drives the message pager of the top window. Its attributes give text, title,
 * clipping, position, size, line spacing, anchors, font size, move speed and wait times. activate
 * passes them to the Scene, and runChildren hides the message before starting the next steps.
 * Starting with updateFlags 4 keeps runFrame from ticking it until bit 0 is set, and tick then
 * finishes it.
 */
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
  /**
   * The clip, position, size and line-space values are passed unchanged to setMessageLayout; each
   * defaults to 0 when its attribute is absent.
   */
  private int clipX;
  private int clipY;
  private int posX;
  private int posY;
  private int width;
  private int height;
  private int lineSpace;
  /**
   * Graphics anchor constants. An unrecognised value keeps the default 0, and activate adds
   * anchorH and anchorV into one anchor.
   */
  private int anchorH;
  private int anchorV;
  private float moveSpeed;
  /**
   * The wait values go unchanged to setWaitTimes.
   */
  private int startWait;
  private int endWait;
  /**
   * A Font size constant. The default 0 equals Font.SIZE_MEDIUM, so an absent or unrecognised
   * value gives medium.
   */
  private int fontSize;
  
  public MessageAction(KXmlParser paramContext)
  {
    super(paramContext);
    // Bit 0 is clear, so runFrame ticks this node only once its pager sets updateFlags to 1.
    this.updateFlags = 4;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("text"))
    {
      this.text = value;
      return true;
    }
    if (name.equals("title"))
    {
      this.title = value;
      return true;
    }
    if (name.equals("scroll"))
    {
      if (value.equals("true")) {
        this.scroll = true;
      } else {
        this.scroll = false;
      }
      return true;
    }
    // Only "skip" is matched ignoring case, in both name and value; scroll and autoNext need the
    // exact lowercase "true".
    if (name.equalsIgnoreCase("skip"))
    {
      if (value.equalsIgnoreCase("true")) {
        this.skip = true;
      } else {
        this.skip = false;
      }
      return true;
    }
    if (name.equals("autoNext"))
    {
      if (value.equals("true")) {
        this.autoNext = true;
      } else {
        this.autoNext = false;
      }
      return true;
    }
    if (name.equals("startWait"))
    {
      // Integer.valueOf throws NumberFormatException on non-numeric text, and it propagates out of
      // this constructor.
      this.startWait = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("endWait"))
    {
      this.endWait = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("clipX"))
    {
      this.clipX = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("clipY"))
    {
      this.clipY = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("x"))
    {
      this.posX = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("y"))
    {
      this.posY = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("width"))
    {
      this.width = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("height"))
    {
      this.height = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("linespace"))
    {
      this.lineSpace = Integer.valueOf(value).intValue();
      return true;
    }
    if (name.equals("moveSpeed"))
    {
      this.moveSpeed = Float.valueOf(value).floatValue();
      return true;
    }
    if (name.equals("anchorH"))
    {
      if (value.equalsIgnoreCase("LEFT")) {
        this.anchorH = Graphics.LEFT;
      } else if (value.equalsIgnoreCase("HCENTER")) {
        this.anchorH = Graphics.HCENTER;
      } else if (value.equalsIgnoreCase("RIGHT")) {
        this.anchorH = Graphics.RIGHT;
      }
      // Returns true even for an unrecognised value, so the attribute counts as handled and the
      // anchor stays unchanged.
      return true;
    }
    if (name.equals("anchorV"))
    {
      if (value.equalsIgnoreCase("TOP")) {
        this.anchorV = Graphics.TOP;
      } else if (value.equalsIgnoreCase("BASELINE")) {
        this.anchorV = Graphics.BASELINE;
      } else if (value.equalsIgnoreCase("BOTTOM")) {
        this.anchorV = Graphics.BOTTOM;
      }
      return true;
    }
    if (name.equals("fontSize"))
    {
      if (value.equalsIgnoreCase("medium")) {
        this.fontSize = Font.SIZE_MEDIUM;
      } else if (value.equalsIgnoreCase("large")) {
        this.fontSize = Font.SIZE_LARGE;
      } else if (value.equalsIgnoreCase("small")) {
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
    // Finishes whenever it is ticked, so the timing of the message's end depends on when bit 0 of
    // updateFlags is set.
    return 1;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    Scene localScene = (Scene)WindowStack.peek();
    // setMessage runs first. The other settings are applied only when the Scene then has a pager,
    // in this order: layout, font, text, waits.
    localScene.setMessage(this);
    if (localScene.pager != null)
    {
      // Summing the anchors forms one Graphics anchor; for example, HCENTER 1 + TOP 16 = 17. The
      // constants use separate bits, so the sum equals an OR.
      localScene.setMessageLayout(this.autoNext, this.clipX, this.clipY, this.posX, this.posY, this.width, this.height, this.lineSpace, this.anchorH + this.anchorV);
      localScene.setFontSize(this.fontSize);
      localScene.setMessageText(this.title, this.text, this.scroll, this.skip, this.moveSpeed);
      localScene.setWaitTimes(this.startWait, this.endWait);
    }
  }
}
