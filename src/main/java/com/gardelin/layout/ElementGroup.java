/*
 * A widget that owns child widgets, image entries and multi-line texts and forwards painting,
 * ticking and disposal to them. Painting draws the group's own widget content, then children, then
 * images, then texts, so texts end up on top. Ticking runs the group's own key actions before each
 * child's, and dispose sets all three collections to null.
 */
package com.gardelin.layout;

import com.gardelin.engine.ScreenPainter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ElementGroup extends Widget {
    /**
     * Children are painted, ticked and disposed as Widgets, but findById casts each one to
     * SpriteComponent, so it needs every child to be one.
     */
    public Vector children;
    public int count;
    public Vector texts;
    public Vector images;
    public int cursor = -1;
    public int flags;
    public int lastIndex;
    public boolean dirty = false;

    public ElementGroup() {
        this.children = new Vector();
        this.texts = new Vector();
        this.images = new Vector();
        this.cursor = 0;
    }

    public ElementGroup(Scene scene) {
        super(scene);
        this.children = new Vector();
        this.images = new Vector();
        this.texts = new Vector();
        this.cursor = 0;
    }

    @Override
    protected boolean setAttribute(String key, String value) {
        if (super.setAttribute(key, value)) {
            return true;
        }
        return false;
    }

    @Override
    public void paint(ScreenPainter ctx) {
        // The group's own visibility only stops its image and onPaint; children, images and texts
        // below are still drawn, each child checking its own flag.
        super.paint(ctx);
        int i = 0;
        for (int n = this.children.size(); i < n; ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            child.paint(ctx);
        }
        i = 0;
        for (int n = this.images.size(); i < n; ++i) {
            ImageEntry e = (ImageEntry)this.images.elementAt(i);
            e.paint(ctx);
        }
        i = 0;
        for (int n = this.texts.size(); i < n; ++i) {
            SpacedText t = (SpacedText)this.texts.elementAt(i);
            // Each '$'-terminated segment is drawn as its own line, gapY below the previous one.
            int start = 0;
            int line = 0;
            // Only text followed by a '$' is drawn: "A$B$" puts A at posY and B at posY + gapY,
            // while any segment after the last '$' is not drawn.
            for (int j = 0; j < t.text.length(); j++) {
                if (t.text.charAt(j) == '$') {
                    // HCENTER|TOP makes posX the centre of each line; font and colour are whatever
                    // the graphics context already holds.
                    ctx.graphics.drawSubstring(t.text, start, j - start, t.posX, t.posY + t.gapY * line, Graphics.HCENTER | Graphics.TOP);
                    line++;
                    start = j + 1;
                }
            }
        }
    }

    public final SpriteComponent findById(int id) {
        int i = 0;
        for (int n = this.children.size(); i < n; ++i) {
            SpriteComponent child = (SpriteComponent)this.children.elementAt(i);
            if (child.spriteId != id) continue;
            return child;
        }
        return null;
    }

    /**
     * Returns the first child whose id equals name, or null; each child's id must be non-null
     * because equals is called on it.
     */
    public final Widget findByName(String name) {
        int i = 0;
        for (int n = this.children.size(); i < n; ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            if (!child.id.equals(name)) continue;
            return child;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        int i = 0;
        for (int n = this.children.size(); i < n; ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            child.tick();
        }
    }

    @Override
    public void dispose() {
        // After this the three vectors are null, so the group must not be painted, ticked or
        // searched again.
        super.dispose();
        if (this.children != null) {
            int i = 0;
            for (int n = this.children.size(); i < n; ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                // Each child's dispose also clears its parent reference back to this group.
                child.dispose();
            }
            this.children.removeAllElements();
            this.children = null;
        }
        if (this.images != null) {
            int i = 0;
            for (int n = this.images.size(); i < n; ++i) {
                ImageEntry e = (ImageEntry)this.images.elementAt(i);
                if (e.image == null) continue;
                e.image = null;
            }
            this.images.removeAllElements();
            this.images = null;
        }
        if (this.texts != null) {
            int i = 0;
            for (int n = this.texts.size(); i < n; ++i) {
                SpacedText t = (SpacedText)this.texts.elementAt(i);
                t.text = null;
            }
            this.texts.removeAllElements();
            this.texts = null;
        }
    }
}
