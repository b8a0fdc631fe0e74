/*
 * Script step whose tick returns 0; with updateFlags left at 0, runFrame never ticks it.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;

public final class BarrierAction
  extends ScriptNode
{
  public BarrierAction(KXmlParser paramContext)
  {
    super(paramContext);
  }
  
  public final int tick()
  {
    return 0;
  }
}
