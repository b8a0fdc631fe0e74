/*
 * Script step that waits for a key. The "key" attribute maps a name to one bit mask, and "type"
 * picks pressed, released or repeated. Each frame, tick compares the mask with the matching Engine
 * key bits. A hit returns 2, which makes runFrame hand over to the children; until then the step
 * returns 0 and stays queued.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.Engine;
import com.gardelin.layout.Scene;
import com.gardelin.layout.WindowStack;

public final class KeyEventAction
  extends ScriptNode
{
  /**
   * One bit per key. "any" is 135 = 128 | 4 | 2 | 1, which covers ok, back, rightsoft and leftsoft
   * only, not the arrows, digits, star or sharp.
   */
  private int keyMask;
  /**
   * 0 is pressed and is also the default when "type" is absent; 1 is released and 2 is repeated.
   * Each is tested against pressedKeys, releasedKeys or heldKeys respectively.
   */
  private byte eventType;
  
  public KeyEventAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("key"))
    {
      if (value.equals("ok")) {
        this.keyMask = 128;
      } else if (value.equals("leftsoft")) {
        this.keyMask = 1;
      } else if (value.equals("rightsoft")) {
        this.keyMask = 2;
      } else if (value.equals("up")) {
        this.keyMask = 8;
      } else if (value.equals("down")) {
        this.keyMask = 16;
      } else if (value.equals("left")) {
        this.keyMask = 32;
      } else if (value.equals("right")) {
        this.keyMask = 64;
      } else if (value.equals("back")) {
        this.keyMask = 4;
      } else if (value.equals("key0")) {
        this.keyMask = 262144;
      } else if (value.equals("key1")) {
        this.keyMask = 256;
      } else if (value.equals("key2")) {
        this.keyMask = 512;
      } else if (value.equals("key3")) {
        this.keyMask = 1024;
      } else if (value.equals("key4")) {
        this.keyMask = 2048;
      } else if (value.equals("key5")) {
        this.keyMask = 4096;
      } else if (value.equals("key6")) {
        this.keyMask = 8192;
      } else if (value.equals("key7")) {
        this.keyMask = 16384;
      } else if (value.equals("key8")) {
        this.keyMask = 32768;
      } else if (value.equals("key9")) {
        this.keyMask = 65536;
      } else if (value.equals("star")) {
        this.keyMask = 131072;
      } else if (value.equals("sharp")) {
        this.keyMask = 524288;
      } else if (value.equals("any")) {
        this.keyMask = 135;
      } else {
        // An unknown key name keeps the previous mask, which defaults to 0 and can never match,
        // and reports the attribute as unhandled.
        return false;
      }
      return true;
    }
    if (name.equals("type"))
    {
      if (value.equals("repeated")) {
        this.eventType = 2;
      } else if (value.equals("released")) {
        this.eventType = 1;
      } else if (value.equals("pressed")) {
        this.eventType = 0;
      } else {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public final int tick()
  {
    // The cast assumes the top window is a Scene.
    Scene localScene = (Scene)WindowStack.peek();
    // an open message pager swallows key input while the window is busy
    if ((localScene.pager != null) && (!localScene.pager.done) && ((Engine.pressedKeys != 0) || (Engine.heldKeys != 0)) && (localScene.isBusy())) {
      return 0;
    }
    // Repeated tests heldKeys, so it fires on any frame the key is down, not only the frame it was
    // first pressed.
    if ((this.eventType == 2) && ((this.keyMask & Engine.heldKeys) != 0)) {
      return 2;
    }
    if ((this.eventType == 1) && ((this.keyMask & Engine.releasedKeys) != 0)) {
      return 2;
    }
    if ((this.eventType == 0) && ((this.keyMask & Engine.pressedKeys) != 0)) {
      return 2;
    }
    if (((Engine.pressedKeys == 0) && (Engine.heldKeys == 0)) || (!localScene.isBusy())) {
      return 0;
    }
    return 0;
  }
}
