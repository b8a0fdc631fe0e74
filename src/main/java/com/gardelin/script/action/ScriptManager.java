package com.gardelin.script.action;

import org.xmlpull.v1.XmlPullParserException;
import org.kxml2.io.KXmlParser;
import com.gardelin.scene.Player2;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Holds the active step list and advances it once per frame; it also parses script XML into linked
 * ScriptNode trees.
 */
public final class ScriptManager
{
  public static ScriptManager instance;
  private static Vector active;
  /**
   * Working lists used during one parse. They are static and emptied at the end of every parse
   * (parsed also at its start), so parsing must not run twice at once.
   */
  private static Vector parsed = new Vector();
  private static Vector scratch = new Vector();
  private static Vector finished;
  private static boolean loaded = false;
  public static boolean ready;
  
  public ScriptManager()
  {
    instance = this;
    active = new Vector();
    finished = new Vector();
    // The constructor must run before enqueue or isQueued, which use active and finished.
    ready = true;
  }
  
  public static boolean isQueued(ScriptNode paramScriptNode)
  {
    // Vector.contains compares with equals, which for ScriptNode is identity.
    if (active.contains(paramScriptNode)) {
      return true;
    }
    return false;
  }
  
  public final void runFrame()
  {
    boolean bool1 = false;
    int k = active.size();
    for (int i = 0; i < k; i++)
    {
      ScriptNode localScriptNode = (ScriptNode)active.elementAt(i);
      // Only activated nodes with update bit 0 are ticked; others just sit in the list.
      if ((localScriptNode.status == 1) && ((localScriptNode.updateFlags & 0x1) != 0))
      {
        // A tick may queue nodes through runChildren, but k was fixed earlier, so those are not
        // ticked until the next frame.
        int j = localScriptNode.tick();
        if (j == 1)
        {
          finished.addElement(localScriptNode);
        }
        else if (j == 2)
        {
          bool1 = true;
          // Nodes after the one returning 2 are not ticked this frame.
          break;
        }
      }
    }
    if (bool1)
    {
      // a result of 2 hands every running node over to its children
      Vector localVector = active;
      // The swap empties the active list, keeping only the nodes that returned 1 earlier in this
      // frame in finished; those then start their children, which refill active.
      active = finished;
      finished = localVector;
      active.removeAllElements();
    }
    else
    {
      k = finished.size();
      for (int i = 0; i < k; i++)
      {
        ScriptNode localScriptNode = (ScriptNode)finished.elementAt(i);
        // Without a 2, finished nodes leave the active list and the rest keep running.
        active.removeElement(localScriptNode);
      }
    }
    k = finished.size();
    for (int i = 0; i < k; i++)
    {
      ScriptNode localScriptNode = (ScriptNode)finished.elementAt(i);
      localScriptNode.runChildren(this);
    }
    // After clear sets finished to null, runFrame throws until a new ScriptManager is built.
    finished.removeAllElements();
  }
  
  public static void enqueue(ScriptNode paramScriptNode)
  {
    active.addElement(paramScriptNode);
  }
  
  public final void clear()
  {
    active.removeAllElements();
    finished = null;
  }
  
  public static final void startScript(String paramString)
  {
    // Nothing is queued if the file is missing or has no execute or cutscene root.
    ExecuteAction localExecuteAction = loadScript(paramString);
    if (localExecuteAction != null)
    {
      active.addElement(localExecuteAction);
      localExecuteAction.activate(null);
      ready = true;
    }
  }
  
  private static ExecuteAction loadScript(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    // The resource is looked up through this class: String's class sits in the JVM's own module
    // on the emulator's JVM and does not see the game's resources there.
    InputStream localInputStream = ScriptManager.class.getResourceAsStream(paramString);
    if (localInputStream == null) {
      return null;
    }
    ExecuteAction localExecuteAction = null;
    KXmlParser localContext = new KXmlParser();
    try
    {
      localContext.setInput(new InputStreamReader(localInputStream, "UTF-8"));
      localExecuteAction = parseScript(localContext);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      localUnsupportedEncodingException.printStackTrace();
    }
    catch (XmlPullParserException localParserException)
    {
      localParserException.printStackTrace();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      try
      {
        localInputStream.close();
      }
      catch (IOException localIOException) {}
    }
    return localExecuteAction;
  }
  
  private static ExecuteAction parseScript(KXmlParser paramContext)
    throws XmlPullParserException, IOException
  {
    // Nodes left by a parse that threw are dropped, so they cannot join this script.
    parsed.removeAllElements();
    int j = paramContext.getEventType();
    ExecuteAction localExecuteAction = null;
    // Event 1 ends the document and 2 starts an element in the pull parser's numbering.
    for (; j != KXmlParser.END_DOCUMENT; j = paramContext.next())
    {
      if (j == KXmlParser.START_TAG)
      {
        String str = paramContext.getName();
        if (str.equalsIgnoreCase("execute"))
        {
          localExecuteAction = new ExecuteAction(paramContext);
        }
        else if (str.equalsIgnoreCase("cutscene"))
        {
          // The cutscene root (scene.Player2) is stored as the root, so it must be an ExecuteAction.
          localExecuteAction = new Player2(paramContext);
        }
        else
        {
          ScriptNode localScriptNode = null;
          if (str.equalsIgnoreCase("ui")) {
            localScriptNode = new UiAction(paramContext);
          } else if (str.equalsIgnoreCase("duration")) {
            localScriptNode = new DurationAction(paramContext);
          } else if (str.equalsIgnoreCase("event")) {
            localScriptNode = new KeyEventAction(paramContext);
          } else if (str.equalsIgnoreCase("message")) {
            localScriptNode = new MessageAction(paramContext);
          } else if (str.equalsIgnoreCase("gotopos")) {
            localScriptNode = new GotoPosAction(paramContext);
          } else if (!str.equalsIgnoreCase("face"))
          {
            if (str.equalsIgnoreCase("playanim")) {
              localScriptNode = new PlayAnimAction(paramContext);
            } else if (str.equalsIgnoreCase("playaudio")) {
              localScriptNode = new PlayAudioAction(paramContext);
            } else if (str.equalsIgnoreCase("script")) {
              localScriptNode = new ScriptFileAction(paramContext);
            } else if (str.equalsIgnoreCase("barrier")) {
              localScriptNode = new BarrierAction(paramContext);
            } else if (str.equalsIgnoreCase("stage")) {
              localScriptNode = new StageAction(1, paramContext);
            } else if (str.equalsIgnoreCase("game")) {
              localScriptNode = new StageAction(2, paramContext);
            } else if (str.equalsIgnoreCase("gotostate")) {
              localScriptNode = new GotoStateAction(paramContext);
            } else if (str.equalsIgnoreCase("input")) {
              localScriptNode = new InputAction(paramContext);
            } else if (str.equalsIgnoreCase("flag")) {
              localScriptNode = new FlagAction(paramContext);
            } else if (str.equalsIgnoreCase("endGame")) {
              localScriptNode = new StageAction(3, paramContext);
            }
          }
          if (localScriptNode != null)
          {
            parsed.addElement(localScriptNode);
            // Only nodes that come after the root in the file can join it. A node with no "sid"
            // throws NullPointerException here.
            if ((localExecuteAction != null) && (localScriptNode.stepId.equals(localExecuteAction.startLabel))) {
              localExecuteAction.addChild(localScriptNode);
            }
          }
        }
      }
    }
    // link every node to the nodes whose sid matches its "next" attribute
    int k = parsed.size();
    for (int i = 0; i < k; i++)
    {
      ScriptNode localScriptNode = (ScriptNode)parsed.elementAt(i);
      if (localScriptNode.nextId != null)
      {
        String str = localScriptNode.nextId;
        int m = parsed.size();
        for (int n = 0; n < m; n++)
        {
          ScriptNode localNextNode = (ScriptNode)parsed.elementAt(n);
          // Matching ignores case, unlike the start match above, and every node with that sid is
          // added, not just the first.
          if (localNextNode.stepId.equalsIgnoreCase(str)) {
            localScriptNode.addChild(localNextNode);
          }
        }
      }
    }
    // The same nodes can appear in several children lists, so the graph may branch or loop.
    parsed.removeAllElements();
    scratch.removeAllElements();
    return localExecuteAction;
  }
}
