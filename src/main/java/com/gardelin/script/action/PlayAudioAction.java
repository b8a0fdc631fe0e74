package com.gardelin.script.action;

import xml.parser.impl.Context;

/**
 * Accepts only the shared "sid" and "next" attributes and keeps the base tick, which returns 0.
 */
public final class PlayAudioAction
  extends ScriptNode
{
  public PlayAudioAction(Context paramContext)
  {
    super(paramContext);
  }
}
