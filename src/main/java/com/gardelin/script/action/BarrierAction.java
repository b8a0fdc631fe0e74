package com.gardelin.script.action;

import xml.parser.impl.Context;

/**
 * Never finishes, so it stays queued; its parent queues it on every runChildren call.
 */
public final class BarrierAction
  extends ScriptNode
{
  public BarrierAction(Context paramContext)
  {
    super(paramContext);
  }
  
  public final int tick()
  {
    return 0;
  }
}
