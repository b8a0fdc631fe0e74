package com.gardelin.game.menu;

import com.gardelin.engine.Engine;
import com.gardelin.engine.ScreenPainter;
import com.gardelin.game.Creature;
import com.gardelin.game.ItemPickup;
import com.gardelin.game.Player2;
import com.gardelin.game.SoundPlayer;
import com.gardelin.layout.Widget;
import com.gardelin.rms.RecordCache;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.PauseCanvas;

import java.io.IOException;

/**
 * In-game window and HUD: the hero's health and energy bars, the boss bar, the pickup popup, the
 * enemy hit sound and the HUD views (layout sprites 0, 1, 2). Pause comes from PauseCanvas; after
 * the hero's death it offers retry or continue, and paused on entry 7 it goes back to the title.
 */
public class MenuState extends PauseCanvas {
    /**
     * The last window built wins; show does nothing until one exists.
     */
    public static MenuState instance;
    public int selectedIndex;
    /** 1 shows the boss bar; 2 lets the hero switch views and pulse the HUD. */
    public int mode;
    public int stage;
    /** Ticks since the last pulse; the view blinks during the first 10. */
    public int frames = 10;
    public Widget view;
    public Widget mainView;
    public Widget altView;
    public Widget hudView;
    public SoundPlayer hitSound;
    /** Boss health shown on the boss bar. */
    public int bossHealth;
    private Creature boss;
    private int bossMax;
    private int health;
    private int energy;
    private String popupText;
    private int popupFrames;
    /** After the hero's death: 0 retries from the last checkpoint, 1 continues on the spot. */
    private int deathChoice;
    private String retryLabel = "重试";
    private String continueLabel = "继续";
    /** Entry 7 of the in-game menu. */
    private String titleLabel = "返回主菜单";

    public MenuState() {
        instance = this;
        this.hitSound = new SoundPlayer();
        this.hitSound.play("/audio/mhit1.wav", false, 1);
        // The hero reports later changes; the window opens after the hero is built.
        if (Player2.instance != null) {
            this.health = Player2.instance.stats.health;
            this.energy = Player2.instance.stats.energy;
        }
    }

    public void loadLayout(String xmlPath) {
        super.loadLayout(xmlPath);
        // The layout must hold at least three sprite tags, in this order; fewer throw
        // ArrayIndexOutOfBoundsException.
        this.mainView = (Widget)this.layout.children.elementAt(0);
        this.altView = (Widget)this.layout.children.elementAt(1);
        this.hudView = (Widget)this.layout.children.elementAt(2);
        this.view = this.mainView;
    }

    public final void setHealth(int health) {
        this.health = health;
    }

    public final void setEnergy(int energy) {
        this.energy = energy;
    }

    public final void pulse() {
        this.frames = 0;
    }

    /** Boss bar: the first report from a boss sets the bar's full length. */
    public final void updateBossHealth(int health, Creature creature) {
        // Compared by identity: only a different creature resets the full length, so the same boss
        // keeps its first reported health as max.
        if (creature != this.boss) {
            this.boss = creature;
            this.bossMax = health;
        }
        this.bossHealth = health;
    }

    /** Pickup popup: "+n" for every item count of the pickup, shown for 2 s. */
    public static void show(ItemPickup item) {
        if (instance == null) {
            return;
        }
        // Counts of 0 are skipped; {3, 0, 1} gives " +3 +1", and all zeros show an empty popup for
        // the same time.
        String text = "";
        for (int i = 0; i < item.itemCounts.length; ++i) {
            if (item.itemCounts[i] != 0) {
                text = text + " +" + item.itemCounts[i];
            }
        }
        instance.popupText = text;
        instance.popupFrames = 50;
    }

    public void onTick() {
        GameScreen game = GameScreen.instance;
        // levelDone with phase 7 is the after-death dialog; it takes keys before the window's own
        // tick.
        if (Player2.instance != null && Player2.instance.levelDone && game.phase == 7) {
            // Chosen as the new-game dialog: left/right flip the choice, FIRE takes it.
            if ((Engine.pressedKeys & 0x20) != 0 || (Engine.pressedKeys & 0x40) != 0) {
                this.deathChoice = this.deathChoice == 0 ? 1 : 0;
            } else if ((Engine.pressedKeys & 0x80) != 0) {
                if (this.deathChoice == 0) {
                    retry(game);
                } else {
                    Player2.instance.onContinue();
                }
            }
        } else if (game.phase == 8 && this.selectedIndex == 7 && (Engine.pressedKeys & 0x80) != 0) {
            // Entry 7 goes back to the title.
            game.phase = 19;
        }
        // The base tick runs after the choice is handled, so the message box scrolls in the same
        // tick.
        super.onTick();
        ++this.frames;
        if (this.popupFrames > 0) {
            --this.popupFrames;
        }
    }

    /**
     * Back to the last checkpoint: its archive_ stores become the live ones (without a checkpoint
     * the live ones stay, as Continue reads them), the saved start tile reloads, then the hero
     * revives.
     */
    private static void retry(GameScreen game) {
        if (RecordCache.exists("archive_" + game.currentLevel.nodeName)) {
            game.restoreArchive();
        }
        // Cleared so that a null after loadStore means the store held no start tile; a failed load
        // also falls back to the current tile.
        game.currentLevel.startTile = null;
        try {
            game.currentLevel.loadStore();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (game.currentLevel.startTile == null) {
            game.currentLevel.startTile = game.currentLevel.currentTile;
        }
        game.reset();
        Player2.instance.onRetry();
    }

    public void render(ScreenPainter painter) {
        // While blinking the view shows on frames 0, 1, 4, 5, 8, 9 and hides on 2, 3, 6, 7; from
        // 10 on it stays visible.
        if (this.view != null && (this.frames >= 10 || (this.frames & 2) == 0)) {
            this.view.paint(painter);
        }
        if (Player2.instance != null) {
            // drawBar divides by max, so maxHealth and maxEnergy must be above 0; the boss bar is
            // guarded by bossMax > 0.
            drawBar(painter, 4, 4, this.health, Player2.instance.stats.maxHealth, 0xd01010);
            drawBar(painter, 4, 10, this.energy, Player2.instance.stats.maxEnergy, 0x1040d0);
        }
        int w = Engine.canvas.getWidth();
        if (this.mode == 1 && this.bossMax > 0) {
            drawBar(painter, w - 84, 4, this.bossHealth, this.bossMax, 0xe0a000);
        }
        if (this.popupFrames > 0) {
            painter.graphics.setColor(0xffffff);
            // 0x11 is Graphics.TOP | Graphics.HCENTER, centring the text on the screen's middle.
            painter.graphics.drawString(this.popupText, w >> 1, 24, 0x11);
        }
        int h = Engine.canvas.getHeight();
        if (Player2.instance != null && Player2.instance.levelDone) {
            // The two labels sit 40 px either side of the screen centre.
            drawLabel(painter, this.retryLabel, (w >> 1) - 40, h >> 1, this.deathChoice == 0);
            drawLabel(painter, this.continueLabel, (w >> 1) + 40, h >> 1, this.deathChoice == 1);
        } else if (GameScreen.instance.phase == 8 && this.selectedIndex == 7) {
            drawLabel(painter, this.titleLabel, w >> 1, h >> 1, true);
        }
        if (this.pager != null) {
            this.pager.paint(painter.graphics);
        }
    }

    /** A choice label, white when selected. */
    private static void drawLabel(ScreenPainter painter, String label, int x, int y, boolean selected) {
        painter.graphics.setColor(selected ? 0xffffff : 0x808080);
        painter.graphics.drawString(label, x, y, 0x11);
    }

    /** Bar 80 x 4 filled in proportion to value / max. */
    private static void drawBar(ScreenPainter painter, int x, int y, int value, int max, int color) {
        painter.graphics.setColor(0x000000);
        painter.graphics.fillRect(x, y, 80, 4);
        painter.graphics.setColor(color);
        // Multiplied before dividing to keep precision: value 30, max 120 gives 30 * 80 / 120 = 20
        // px; a width of 0 or less draws nothing.
        painter.graphics.fillRect(x, y, value * 80 / max, 4);
    }
}
