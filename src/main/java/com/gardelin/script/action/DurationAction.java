/*
 * Script step that waits for the number of milliseconds in its "time" attribute. It measures
 * Engine.startTimeMillis between ticks and returns 2 once the total reaches the duration.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.engine.Engine;

public final class DurationAction
  extends ScriptNode
{
  private long startTime;
  private long duration;
  private long elapsed;
  
  public DurationAction(KXmlParser paramContext)
  {
    super(paramContext);
    this.updateFlags = 1;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    this.startTime = Engine.startTimeMillis;
    this.elapsed = 0L;
  }
  
  public final int tick()
  {
    // Adds the clock change since the last tick. For example, with duration 500 and ticks 200 ms
    // apart it finishes on the third timed tick (600 >= 500); the tick that runChildren makes
    // right after activate adds 0.
    this.elapsed += Engine.startTimeMillis - this.startTime;
    this.startTime = Engine.startTimeMillis;
    if (this.elapsed >= this.duration) {
      return 2;
    }
    return 0;
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (super.parseAttribute(name, value)) {
      return true;
    }
    if (name.equals("time"))
    {
      // Integer.valueOf throws NumberFormatException on non-numeric text; the value is widened to
      // long.
      this.duration = Integer.valueOf(value).intValue();
      return true;
    }
    return false;
  }
}
