/*
 * Base for script-driven layout elements. Attribute parsing adds an image looked up in or loaded
 * into a shared cache, a script binding and an id to the position keys of AnchoredElement. Each
 * tick fires the handlers of action slots whose key mask equals the current held, released or
 * pressed keys, and paint draws the image and calls the onPaint script. Handlers are stored and
 * fetched by numeric type through setHandler and getHandler, and dispose drops every reference the
 * widget holds.
 */
package com.gardelin.layout;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.Engine;
import com.gardelin.engine.ScreenPainter;
import com.gardelin.engine.SharedCache;
import com.gardelin.engine.Slot;
import script.runtime.core.api.Interpreter;
import script.runtime.core.api.ScriptFunction;
import script.runtime.core.api.ScriptHost;
import org.kxml2.io.KXmlParser;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class Widget extends AnchoredElement
implements ScriptHost {
    public String id;
    public Image image;
    public ElementGroup parent;
    public boolean visible;
    public Vector actions;
    private ScriptFunction onPaint;
    public ScriptFunction onHide;
    private ScriptFunction onFocus;
    public ScriptFunction onShow;
    public TextPager pager;

    public Widget() {
    }

    public Widget(ElementGroup parent) {
        // Widgets built here start hidden; paint draws nothing until visible is set.
        this.visible = false;
        this.parent = parent;
    }

    public void tick() {
        int i;
        // Each action Slot's eventKind is the event kind (2 held, 1 released, 0 pressed) and its
        // keyMask the exact key mask. A mask matches only when it equals the whole key state,
        // so pressing two keys at once does not fire a single-key action.
        if (Engine.heldKeys != 0 && this.actions != null) {
            i = 0;
            for (int n = this.actions.size(); i < n; ++i) {
                Slot slot = (Slot)this.actions.elementAt(i);
                if (slot.eventKind != 2 || Engine.heldKeys != slot.keyMask) continue;
                MainMidlet.console.call((ScriptFunction)slot.handler, this);
            }
        }
        // Handlers run in this order each tick: held, then released, then pressed, each group in
        // the order the slots were added, and each receives this widget.
        if (Engine.releasedKeys != 0 && this.actions != null) {
            i = 0;
            for (int n = this.actions.size(); i < n; ++i) {
                Slot slot = (Slot)this.actions.elementAt(i);
                if (slot.eventKind != 1 || Engine.releasedKeys != slot.keyMask) continue;
                MainMidlet.console.call((ScriptFunction)slot.handler, this);
            }
        }
        if (Engine.pressedKeys != 0 && this.actions != null) {
            i = 0;
            for (int n = this.actions.size(); i < n; ++i) {
                Slot slot = (Slot)this.actions.elementAt(i);
                if (slot.eventKind != 0 || Engine.pressedKeys != slot.keyMask) continue;
                MainMidlet.console.call((ScriptFunction)slot.handler, this);
            }
        }
    }

    /**
     * The image is drawn at the painter's origin with anchor 0 (TOP|LEFT), not at posX and posY;
     * onPaint then gets the painter itself.
     */
    public void paint(ScreenPainter ctx) {
        if (!this.visible) {
            return;
        }
        if (this.image != null) {
            ctx.graphics.drawImage(this.image, 0, 0, 0);
        }
        if (this.onPaint != null) {
            MainMidlet.console.call(this.onPaint, ctx);
        }
    }

    /**
     * Private methods are not overridden, so this is separate from AnchoredElement's method of the
     * same name; it applies every attribute through setAttribute but does no screen-anchor
     * adjustment.
     */
    protected final void parseAttributes(KXmlParser ctx) {
        int i = 0;
        int n = ctx.getAttributeCount();
        while (i < n) {
            String name = ctx.getAttributeName(i);
            String value = ctx.getAttributeValue(i);
            this.setAttribute(name, value);
            ++i;
        }
    }

    protected boolean setAttribute(String key, String value) {
        // Position keys are handled first; image, script and sid are only reached for keys the
        // parent chain declines.
        if (super.setAttribute(key, value)) {
            return true;
        }
        if (key.equals("image")) {
            SharedCache cache = SharedCache.getInstance();
            this.image = (Image)SharedCache.cache.get(value);
            // On a cache miss the image is loaded as a resource and cached; if loading fails the
            // trace is printed, image stays null and the key still counts as handled.
            if (this.image == null) {
                try {
                    this.image = Image.createImage(value);
                    cache.putIfAbsent(value, this.image);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        if (key.equals("script")) {
            Interpreter.bind(this, value);
            return true;
        }
        if (key.equals("sid")) {
            this.id = value;
            return true;
        }
        return false;
    }

    /**
     * Type 0 is onShow, 1 onPaint, 2 onHide and 4 onFocus; type 3 and unknown types store nothing.
     * A non-null handler must be a ScriptFunction or the cast throws.
     */
    public final void setHandler(int type, Object handler) {
        switch (type) {
            case 0: {
                this.onShow = (ScriptFunction)handler;
                break;
            }
            case 1: {
                this.onPaint = (ScriptFunction)handler;
                break;
            }
            case 2: {
                this.onHide = (ScriptFunction)handler;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                this.onFocus = (ScriptFunction)handler;
                break;
            }
        }
    }

    /**
     * Uses the same codes as setHandler, except that type 3 returns the widget's image; unknown
     * types return null.
     */
    public Object getHandler(int type) {
        switch (type) {
            case 0: {
                return this.onShow;
            }
            case 1: {
                return this.onPaint;
            }
            case 2: {
                return this.onHide;
            }
            case 3: {
                return this.image;
            }
            case 4: {
                return this.onFocus;
            }
        }
        return null;
    }

    public void dispose() {
        Slot slot;
        if (this.parent != null) {
            this.parent = null;
        }
        this.id = null;
        if (this.image != null) {
            this.image = null;
        }
        // Each slot's handler is cleared before the vector is emptied, so a Slot still referenced
        // elsewhere no longer holds the script.
        if (this.actions != null) {
            int i = 0;
            for (int n = this.actions.size(); i < n; ++i) {
                slot = (Slot)this.actions.elementAt(i);
                if (slot.handler == null) continue;
                slot.handler = null;
            }
            this.actions.removeAllElements();
            this.actions = null;
        }
        if (this.pager != null) {
            this.pager.clear();
            this.pager = null;
        }
    }
}
