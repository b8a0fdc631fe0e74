/*
 * Wraps a string into lines by pixel width, shows a window of them inside a clip, and scrolls one
 * line at a time by moving a pixel offset. setBounds must come before setText and setTitle, since
 * wrapping uses the clip width and the title position uses the origin and clip. Each frame, scroll
 * moves the offset and, when scrollable, starts the next line's scroll through advance, while
 * paint draws the window. Once the last lines are showing and the pause delay has passed, the
 * listener's updateFlags is set to 1.
 */
package com.gardelin.layout;

import com.gardelin.script.action.MessageAction;
import com.gardelin.engine.Engine;
import com.gardelin.scene.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    public boolean scrollable = false;
    private boolean scrolling = false;
    public boolean autoAdvance = false;
    public boolean done;
    private short textX;
    private short textY;
    private int firstLine;
    private int lineHeight;
    private Vector lines;
    private int clipHeight;
    private int clipWidth;
    private int visibleLines;
    private int originX;
    private int originY;
    private float scrollOffset;
    private int alignFlags;
    private Font font;
    private Font savedFont;
    private boolean ready;
    private boolean active;
    /**
     * Pixels the text moves per scroll call while a line is scrolling, shared by every pager.
     */
    public static float scrollSpeed = 2.0f;
    private int color = 16374928;
    private String lineBreak = "\\n";
    private String title;
    private int titleX;
    private int titleY;
    private MessageAction listener;
    private int scrollDelay;
    private long scrollStart;
    private int pauseDelay;
    private long pauseStart;

    public TextPager() {
        // A start time of -1 means its timer has not started; the first call that needs it records
        // the current time.
        this.pauseStart = -1L;
        this.scrollDelay = 0;
        this.scrollStart = -1L;
        this.pauseDelay = 0;
        this.active = true;
        this.ready = false;
        this.title = "";
    }

    public final void setListener(MessageAction listener) {
        this.listener = listener;
    }

    public final void paint(Graphics gfx) {
        if (!this.active) {
            return;
        }
        if (!this.ready) {
            return;
        }
        gfx.setColor(16711680);
        if (this.lines == null) {
            return;
        }
        // The clip begins one lineHeight above originY, where setTitle places the title, so the
        // title is not cut off.
        gfx.setClip(this.originX, this.originY - this.lineHeight, this.clipWidth, this.clipHeight);
        this.savedFont = gfx.getFont();
        gfx.setFont(this.font);
        gfx.setColor(this.color);
        if (this.title != null) {
            gfx.drawString(this.title, this.titleX, this.titleY, Graphics.HCENTER | Graphics.TOP);
        }
        // With clipHeight 48 and lineHeight 12 the loop stops after k = 4, drawing five lines, one
        // more than fit, so the next line can slide in from below while scrollOffset is negative.
        int i = this.firstLine;
        int k = 0;
        while (i < this.lines.size()) {
            String ln = (String)this.lines.elementAt(i);
            gfx.drawString(ln, this.textX, this.textY + k * this.lineHeight + this.lineHeight + (int)this.scrollOffset, this.alignFlags);
            // This stops after the first line that reaches the bottom of the clip.
            if (k * this.lineHeight > this.clipHeight - this.lineHeight) {
                // Font and full-screen clip are restored on this exit as on the normal one, so
                // later drawing is not confined to the text box.
                gfx.setFont(this.savedFont);
                gfx.setClip(0, 0, Engine.canvas.getWidth(), Engine.canvas.getHeight());
                return;
            }
            ++i;
            ++k;
        }
        gfx.setFont(this.savedFont);
        gfx.setClip(0, 0, Engine.canvas.getWidth(), Engine.canvas.getHeight());
    }

    public final void scroll() {
        if (GameScreen.instance != null && GameScreen.instance.phase == 8) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.scrolling) {
            // Example: with lineHeight 12 and scrollSpeed 2, six calls after scrollDelay ms move
            // the text one full line, then firstLine advances and the offset resets.
            if (this.scrollStart == -1L) {
                this.scrollStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.scrollStart > (long)this.scrollDelay) {
                this.scrollOffset -= scrollSpeed;
                if (this.scrollOffset <= (float)(-this.lineHeight)) {
                    ++this.firstLine;
                    this.scrolling = false;
                    this.scrollOffset = 0.0f;
                    this.scrollStart = -1L;
                }
            }
        }
        // Calling advance every frame while scrollable starts the next line's scroll as soon as
        // the previous one ends, until the end is reached.
        if (this.scrollable && this.ready) {
            this.advance();
        }
        // Key bit 128 only reaches the listener when autoAdvance is set; setListener must have
        // been called or this throws NullPointerException.
        if (this.autoAdvance && (Engine.pressedKeys & 128) != 0) {
            this.listener.updateFlags = 1;
        }
        this.ready = true;
    }

    /**
     * Centres the title over the clip width and puts it one line above the origin, using the
     * bounds set at the time of the call.
     */
    public final void setTitle(String title) {
        this.title = title;
        this.titleX = this.originX + this.clipWidth / 2;
        this.titleY = this.originY - this.lineHeight;
    }

    public final void setText(String text) {
        this.ready = true;
        this.active = true;
        this.scrolling = false;
        this.firstLine = 0;
        this.scrollOffset = 0.0f;
        this.done = false;
        this.pauseStart = -1L;
        int width = this.clipWidth;
        String rem = text;
        this.lines = new Vector();
        while (true) {
            int idx;
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }
            // measureBreak returns 0 when the remaining text fits with no break marker, and that
            // remainder becomes the last line; an empty text yields one empty line.
            if ((idx = TextPager.measureBreak(rem, this.font, width, false)) == 0) {
                this.lines.addElement(rem);
                break;
            }
            String line = rem.charAt(idx - 1) == '\n' ? rem.substring(0, idx - 1) : rem.substring(0, idx);
            if (line.endsWith(this.lineBreak)) {
                // Drops the two-character backslash-n marker that measureBreak includes in the
                // cut.
                line = line.substring(0, line.length() - 2);
            }
            this.lines.addElement(line);
            rem = rem.substring(idx, rem.length());
        }
    }

    public final boolean advance() {
        // The end is reached when the last visibleLines lines are showing. For example, 10 lines
        // with 4 visible ends at firstLine 6; with fewer lines than visibleLines it ends at once.
        boolean hasMore = this.firstLine < this.lines.size() - this.visibleLines;
        if (hasMore && this.firstLine < 0) {
            this.firstLine = 0;
        }
        if (!hasMore) {
            // The end of the text is showing: key events are no longer held back for it.
            this.done = true;
            // The pause timer starts on the first call at the end; a later call after pauseDelay
            // ms flags the listener, which must be set.
            if (this.pauseStart == -1L) {
                this.pauseStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.pauseStart > (long)this.pauseDelay) {
                this.listener.updateFlags = 1;
            }
            return false;
        }
        if (!this.scrolling && this.scrollable) {
            this.scrolling = true;
            this.scrollOffset = 0.0f;
        }
        this.ready = true;
        return true;
    }

    public final void setPosition(short x, short y) {
        this.textX = x;
        this.textY = y;
    }

    /**
     * visibleLines is height / lineH rounded down and clipHeight is trimmed to whole lines: height
     * 50 with lineH 12 gives 4 lines and clipHeight 48. lineH must be non-zero.
     */
    public final void setBounds(int width, int height, int lineH, int align, boolean adjustHeight, int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        this.scrollOffset = 0.0f;
        this.clipWidth = width;
        this.clipHeight = height;
        this.lineHeight = lineH;
        this.alignFlags = align;
        this.visibleLines = height / lineH;
        this.clipHeight = this.visibleLines * lineH;
        this.firstLine = 0;
    }

    public final void setFont(int size) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    public final void setDelays(int scrollDelay, int pauseDelay) {
        this.scrollDelay = scrollDelay;
        this.pauseDelay = pauseDelay;
    }

    // Returns the length of the next line to cut off, or 0 if the whole text fits.
    private static int measureBreak(String text, Font font, int width, boolean option) {
        int sum = 0;
        int prev = 0;
        int return_val = 0;
        int i = 0;
        while (i < text.length()) {
            // A newline at index i yields i + 1 (prev is i - 1), so the cut includes the newline;
            // at index 0 it yields 1.
            if (text.charAt(i) == '\n') {
                if (i == 0) {
                    return prev + 1;
                }
                return prev + 2;
            }
            // A literal backslash-n marker at index i yields i + 2, so the cut includes both
            // marker characters.
            if (i < text.length() - 1 && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                return_val = i + 2;
                break;
            }
            sum = font.charWidth(text.charAt(i)) + sum;
            // Overflow at index i yields i, cutting before the character that does not fit; a
            // first character wider than width still yields 1, so each line takes at least one
            // character.
            if (sum > width) {
                return_val = prev + 1;
                break;
            }
            prev = i;
            ++i;
        }
        return return_val;
    }

    public final void clear() {
        if (this.lines != null) {
            this.lines.removeAllElements();
            this.lines = null;
        }
        this.lineBreak = null;
    }
}
