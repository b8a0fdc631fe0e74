/*
 * Holds one UI window. loadLayout parses an XML file from the classpath into a new ElementGroup,
 * and render paints that group with the message box over it. tick runs the group's tick and then
 * the onTick hook, which scrolls the box. The message box exists only from setMessage until
 * hideMessage, and isBusy reports whether it is there. The other message setters use pager
 * directly, so setMessage must run before them.
 */
package com.gardelin.layout;

import com.gardelin.engine.ScreenPainter;
import com.gardelin.script.action.MessageAction;
import org.kxml2.io.KXmlParser;

import java.io.InputStreamReader;

/**
 * Window on the WindowStack: a layout loaded from "/ui/<name>.xml" (tags image, text, sprite)
 * and a message box (TextPager) driven by the message script step.
 */
public class Scene extends ElementGroup {
    public ElementGroup layout;

    public Scene() {
    }

    public Scene(String windowId) {
        this.id = windowId;
    }

    public void load(String windowId) {
        // The id is set before loading, and loadView builds the path from the name, e.g. "pause"
        // gives "/ui/pause.xml".
        this.id = windowId;
        this.loadView(windowId);
        this.showView(windowId);
    }

    public void loadView(String view) {
        this.loadLayout("/ui/" + view + ".xml");
    }

    public void showView(String view) {
        this.visible = true;
    }

    public void show() {
        // Unlike showView, this also pushes the window onto the WindowStack.
        this.visible = true;
        WindowStack.push(this);
    }

    /** Reads the layout XML: image -> layout.images, text -> layout.texts, sprite -> layout.children. */
    public void loadLayout(String xmlPath) {
        // Each load builds a new group, so reloading replaces the earlier elements instead of
        // adding to them.
        this.layout = new ElementGroup(this);
        this.layout.visible = true;
        try {
            KXmlParser parser = new KXmlParser();
            // A missing resource or malformed XML ends up in the catch below. Whatever elements
            // were read before the failure stay in the group.
            parser.setInput(new InputStreamReader(this.getClass().getResourceAsStream(xmlPath), "UTF-8"));
            for (int type = parser.getEventType(); type != KXmlParser.END_DOCUMENT; type = parser.next()) {
                // Only start tags are used. Nesting is ignored, and tags other than the three are
                // skipped.
                if (type != KXmlParser.START_TAG) continue;
                String tag = parser.getName();
                if (tag.equals("image")) {
                    this.layout.images.addElement(new ImageEntry(parser));
                } else if (tag.equals("text")) {
                    this.layout.texts.addElement(new SpacedText(parser));
                } else if (tag.equals("sprite")) {
                    // Sprites are the only elements added as children, which is why MenuState
                    // takes its three views from layout.children by index.
                    this.layout.children.addElement(new SpriteComponent(this.layout, parser));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void tick() {
        // The group's own tick runs before the window hook.
        super.tick();
        this.onTick();
    }

    /** Per-tick hook of the window; the base scrolls the message box. */
    public void onTick() {
        if (this.pager != null) {
            this.pager.scroll();
        }
    }

    public void paint(ScreenPainter ctx) {
        this.render(ctx);
    }

    public void render(ScreenPainter ctx) {
        if (this.layout != null) {
            this.layout.paint(ctx);
        }
        // The message box is drawn after the layout so it sits on top of it.
        if (this.pager != null) {
            this.pager.paint(ctx.graphics);
        }
    }

    public void release() {
        // Only the layout is disposed. Any message box is left as it is.
        if (this.layout != null) {
            this.layout.dispose();
            this.layout = null;
        }
    }

    public final void setMessage(MessageAction message) {
        // Each message gets a new pager, replacing any earlier one.
        this.pager = new TextPager();
        this.pager.setListener(message);
    }

    public final void setMessageLayout(boolean autoNext, int clipX, int clipY, int x, int y, int width, int height, int lineSpace, int anchor) {
        this.pager.autoAdvance = autoNext;
        this.pager.setBounds(width, height, lineSpace, anchor, false, clipX, clipY);
        this.pager.setPosition((short)x, (short)y);
    }

    public final void setFontSize(int size) {
        this.pager.setFont(size);
    }

    public final void setMessageText(String title, String text, boolean scroll, boolean skip, float moveSpeed) {
        this.pager.setTitle(title);
        this.pager.setText(text);
        this.pager.scrollable = scroll;
        // scrollSpeed is static, so this speed applies to every pager, not only this one.
        TextPager.scrollSpeed = moveSpeed;
    }

    public final void setWaitTimes(int startWait, int endWait) {
        this.pager.setDelays(startWait, endWait);
    }

    public final void hideMessage() {
        // Clearing the pager ends the busy state and stops the box from scrolling and drawing.
        this.pager = null;
    }

    public final boolean isBusy() {
        return this.pager != null;
    }
}
