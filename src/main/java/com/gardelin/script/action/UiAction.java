/*
 * Script step that shows a named view when activated. With "load" true, it builds a new Scene
 * named by "window", loads the view and makes that Scene the window stack's root. Otherwise it
 * finds an existing window by id and loads the view there. Its tick returns 0, and updateFlags
 * stays 0.
 */
package com.gardelin.script.action;

import org.kxml2.io.KXmlParser;
import com.gardelin.layout.Scene;
import com.gardelin.layout.WindowStack;

public final class UiAction
  extends ScriptNode
{
  private String windowName;
  private String viewName;
  private boolean preload;
  private Scene window;
  
  public UiAction(KXmlParser paramContext)
  {
    super(paramContext);
  }
  
  public final boolean parseAttribute(String name, String value)
  {
    if (!super.parseAttribute(name, value))
    {
      if (name.equals("window"))
      {
        this.windowName = value;
        return true;
      }
      if (name.equals("view"))
      {
        this.viewName = value;
        return true;
      }
      if (name.equals("load"))
      {
        if (value.equals("true")) {
          this.preload = true;
        } else {
          this.preload = false;
        }
        return true;
      }
    }
    return false;
  }
  
  public final void activate(ScriptNode paramScriptNode)
  {
    super.activate(paramScriptNode);
    if (this.preload)
    {
      this.window = new Scene(this.windowName);
      this.window.loadView(this.viewName);
      WindowStack.setRoot(this.window);
    }
    else
    {
      // If findById returns null, the loadView call throws NullPointerException.
      this.window = WindowStack.findById(this.windowName);
      this.window.loadView(this.viewName);
      this.window.showView(this.viewName);
    }
    // showView runs after both branches, so the reuse branch calls it twice for the same view.
    this.window.showView(this.viewName);
  }
  
  public final int tick()
  {
    return 0;
  }
}
