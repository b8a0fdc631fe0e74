/*
 * Script step with only the base attributes. Its inherited tick returns 0, and its updateFlags
 * stays 0.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;

public final class PlayAudioAction
  extends ScriptNode
{
  public PlayAudioAction(KXmlParser paramContext)
  {
    super(paramContext);
  }
}
