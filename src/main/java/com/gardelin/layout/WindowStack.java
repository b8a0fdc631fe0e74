/*
 * Keeps the open scenes on one static stack: all visible scenes are painted bottom to top, but
 * only the topmost scene is ticked, and only while it is visible. A requested scene class or
 * window id, from loadFrom or the public pendingWindow field, replaces the whole stack with one
 * new scene. The constructor must run before any static method, since it creates the stack.
 */
package com.gardelin.layout;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.ScreenPainter;

import java.util.Stack;

public final class WindowStack {
    public static WindowStack instance = null;
    public static Stack stack = null;
    private static String pendingClass;
    public static String pendingWindow;
    public static boolean enabled;

    public WindowStack() {
        instance = this;
        stack = new Stack();
        enabled = true;
    }

    public static void push(Scene scene) {
        stack.push(scene);
    }

    /**
     * Searches from the bottom and removes the first scene whose class is exactly cls, subclasses
     * not matching; returns null if none.
     */
    public static Scene pop(Class cls) {
        int i = 0;
        while (i < stack.size()) {
            Scene scene = (Scene)stack.elementAt(i);
            if (scene.getClass() == cls) {
                stack.removeElementAt(i);
                return scene;
            }
            ++i;
        }
        return null;
    }

    public static void setRoot(Scene scene) {
        stack.removeAllElements();
        stack.addElement(scene);
    }

    /**
     * Stack.peek throws EmptyStackException when the stack is empty.
     */
    public static Object peek() {
        return stack.peek();
    }

    public static void clear() {
        stack.removeAllElements();
    }

    public static Scene findById(String ref) {
        int i = 0;
        int n = stack.size();
        while (i < n) {
            Scene w = (Scene)stack.elementAt(i);
            if (ref.equals(w.id)) {
                return w;
            }
            ++i;
        }
        return null;
    }

    public static void drawAll(ScreenPainter ctx) {
        if (!enabled) {
            return;
        }
        for (int i = 0; i < stack.size(); ++i) {
            Scene w = (Scene)stack.elementAt(i);
            if (!w.visible) continue;
            w.paint(ctx);
        }
    }

    /**
     * Only the top scene receives ticks, and none at all if it is hidden; lower scenes get no
     * input.
     */
    public final void update() {
        int n = stack.size();
        if (n > 0) {
            Scene top = (Scene)stack.elementAt(stack.size() - 1);
            if (top.visible) {
                top.tick();
            }
        }
        // Pending requests are handled after the tick, so one set by a handler during this tick
        // opens in the same update.
        if (pendingClass != null || pendingWindow != null) {
            WindowStack.openPending();
        }
    }

    public final void loadFrom(ClassRegistry map) {
        pendingClass = map.getString("wclass");
        pendingWindow = map.getString("window");
        if (pendingClass != null || pendingWindow != null) {
            WindowStack.openPending();
        }
    }

    private static void openPending() {
        String cls = pendingClass;
        String id = pendingWindow;
        // Clearing the requests first means a failed open is not retried on later updates.
        pendingClass = null;
        pendingWindow = null;
        if (cls != null) {
            Class handler = MainMidlet.findClass(cls);
            // An unknown class name or a failed instantiation leaves the stack unchanged;
            // newInstance needs an accessible no-argument constructor.
            if (handler == null) {
                return;
            }
            try {
                Scene w = (Scene)handler.newInstance();
                if (id != null) {
                    w.load(id);
                }
                stack.removeAllElements();
                stack.addElement(w);
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // Reached only with a window id, since at least one request was set; a plain Scene
            // loads it.
            Scene w = new Scene();
            w.load(id);
            stack.removeAllElements();
            stack.addElement(w);
        }
    }
}
