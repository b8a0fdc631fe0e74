/*
 * Drives the front-end menu as a byte state machine: onTick reads Engine.pressedKeys and moves
 * between states, and render draws whatever the current state shows. loadLayout must run first,
 * because it binds the images, panels and music player that render, onTick and release
 * dereference. It also sets state 5, which waits for the game screen to reach phase 5, then reads
 * positions from /pos_mainmenu.ini, sets the world viewport and restores the saved audio choice.
 * The help, about and dialog texts are '$'-terminated lines drawn by one scrolling routine, whose
 * line counts onTick reuses to clamp scrolling. Starting or continuing a game sets the scene's
 * phase to 18 and parks this screen in state 6.
 */
package com.gardelin.game.menu;

import com.gardelin.app.MainMidlet;
import com.gardelin.engine.ClassRegistry;
import com.gardelin.engine.Engine;
import com.gardelin.engine.ScreenPainter;
import com.gardelin.game.DemoScene;
import com.gardelin.game.Player2;
import com.gardelin.game.SoundPlayer;
import com.gardelin.layout.ImageEntry;
import com.gardelin.layout.SpriteComponent;
import com.gardelin.layout.Widget;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.rms.RecordRef;
import com.gardelin.scene.GameScreen;
import com.gardelin.scene.PauseCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main frontend scene with menu navigation, settings toggles, and read-only
 * help/about/new-game confirmation screens.
 *
 * <p>State flags maintained by the flat 'state' field:</p>
 * <pre>
 * 0 = main menu
 * 1 = audio settings
 * 2 = help
 * 3 = about
 * 5 = loading layout positions
 * 6 = game started
 * 7 = new-game confirmation dialog
 * </pre>
 */
public class MainMenuScreen extends PauseCanvas {

    /** Current menu state. */
    private byte state = 5;

    /** Currently selected main-menu index (0..6). */
    private int selectedIndex;

    /**
     * Layout child 0, painted behind the settings, help and about screens; drawMainMenu's widget
     * loop starts at 1, so it does not paint this child.
     */
    private SpriteComponent backgroundPanel;
    /**
     * Layout child 3, re-centred horizontally in state 5 and painted over the menu in state 7.
     */
    private SpriteComponent dialogPanel;
    private Image topBarImage;
    private Image arrowImage;
    private Image pawImage;
    private Image dragonImage;
    private Image dragonLetterImage;
    private Image tileImage;
    private Image strBarImage;
    private int barHeight;
    private int barWidth;
    private int arrowHeight;
    private int arrowWidth;
    private int pawWidth;
    private int pawHeight;
    private int tileHeight;
    private int tileWidth;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private String[] menuItems;
    private String soundLabel;
    private String onLabel;
    private String offLabel;
    private String backLabel;
    private String newGameText;
    private String yesLabel;
    private String noLabel;
    /** Text shown by the About screen. */
    private String activeText;
    private String aboutText;
    private String helpText;
    /**
     * Created and prepared in loadLayout; null until then, so release and the state 5 branch need
     * loadLayout to have run.
     */
    private SoundPlayer musicPlayer;
    private int strBarBottomDeltaY;
    private int arrowMidDeltaX;
    private int pawMidDeltaX;
    private int pawY;
    private int dragonY;
    private int dragonLetterY;
    private int strNewgameY;
    /**
     * Number of tile images drawn along the top edge and, rotated, along the bottom edge.
     */
    private int topBarCount;
    private int upperRectHeight;
    private int lowerRectY;
    private int lowerRectHeight;
    private int leftRectY;
    private int leftRectWidth;
    private int leftRectHeight;
    private int rightRectX;
    private int rightRectY;
    private int rightRectWidth;
    private int rightRectHeight;
    private int helpTopY;
    private int helpEndY;
    private int helpGapY;
    private int aboutTopY;
    private int aboutEndY;
    private int aboutGapY;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private int newGameYesX;
    private int newGameYesY;
    private int newGameNoX;
    private int newGameTextX;
    private int newGameTextY;
    private int newGameGapY;
    private int newGameBookY;
    /**
     * Toggled in state 1 and stored as a single byte in the "audio" record.
     */
    private byte musicEnabled;
    /** Frontend layout configuration loaded from {@code /pos_mainmenu.ini}. */
    private ClassRegistry layoutProps;
    /**
     * First text line shown by drawScrollingText; zero shows the text from its first line.
     */
    private int scrollOffset;
    /**
     * Lines actually drawn by the latest drawScrollingText call; onTick uses this frame's value to
     * clamp scrolling on the next tick.
     */
    private int visibleLineCount;
    /**
     * Line count of the latest fully scanned text; set only when that text ends in '$'.
     */
    private int totalLineCount;
    /**
     * Time from Engine.startTimeMillis at which the current key hold began.
     */
    private long keyHoldStart;
    /**
     * 0 means no hold is being timed, 1 means the 250 ms repeat timer is running.
     */
    private byte keyHoldState = 0x00;
    /** Confirmation dialog selection: 1 confirms the new game, 0 declines. */
    private int confirmChoice;

    /** Creates the menu screen and seeds static localized text and menu items. */
    public MainMenuScreen() {
        // Reads the canvas size, so Engine.canvas must exist before this screen is constructed.
        this.screenWidth = Engine.canvas.getWidth();
        this.screenHeight = Engine.canvas.getHeight();
        this.centerX = screenWidth >> 1;
        this.centerY = screenHeight >> 1;
        this.soundLabel = "声音:";
        this.onLabel = "开";
        this.offLabel = "关";
        this.backLabel = "返回";
        // Every line, including the last, must end with '$'; drawScrollingText only emits text up
        // to a '$' and drops anything after the final one.
        this.helpText = "导航键:方向$确定键:攻击$左软键:物品栏$右软键:暂停$";
        this.newGameText = "新游戏将删除所有记录$包括您购买的道具$是否继续?$";
        this.yesLabel = "是";
        this.noLabel = "否";
        this.aboutText = "3D龙神$版本:1.0$开发商:$示例游戏$工作室$客服电话:$(000)000-00000000$客服邮箱:$sales@studio.example$监制兼发行:$示例发行$www.publisher.example$";
        // Array positions must match the case numbers in onTick's confirm switch; index 6 exits
        // and index 0 opens the new-game dialog.
        this.menuItems = new String[]{"新游戏", "继续游戏", "更多游戏", "设  置", "帮  助", "关  于", "退  出"};
    }

    /* ----------------------------------------------------------------------- *
     * Lifecycle
     * ----------------------------------------------------------------------- */

    /** {@inheritDoc} */
    @Override
    public final void loadLayout(String xmlPath) {
        // The base class fills layout.images and layout.children, which the lines below index
        // into.
        super.loadLayout(xmlPath);

        // The image and widget indexes must match the order of entries in the layout loaded by
        // super.loadLayout; a different order gives a wrong image or a ClassCastException.
        this.topBarImage = ((ImageEntry)layout.images.elementAt(0)).image;
        this.arrowImage = ((ImageEntry)layout.images.elementAt(1)).image;
        this.pawImage = ((ImageEntry)layout.images.elementAt(2)).image;
        this.strBarImage = ((ImageEntry)layout.images.elementAt(3)).image;
        this.dragonImage = ((ImageEntry)layout.images.elementAt(4)).image;
        this.dragonLetterImage = ((ImageEntry)layout.images.elementAt(5)).image;
        this.backgroundPanel = (SpriteComponent)layout.children.elementAt(0);
        this.dialogPanel = (SpriteComponent)layout.children.elementAt(3);
        this.tileImage = ((ImageEntry)layout.images.elementAt(6)).image;
        this.barWidth = topBarImage.getWidth();
        this.barHeight = topBarImage.getHeight();
        this.arrowHeight = arrowImage.getHeight();
        this.arrowWidth = arrowImage.getWidth();
        this.pawHeight = pawImage.getHeight();
        this.pawWidth = pawImage.getWidth();
        this.tileHeight = tileImage.getHeight();
        this.tileWidth = tileImage.getWidth();
        // Re-reads the canvas size. For non-negative sizes the float halving gives the same result
        // as the constructor's shift; for example, a width of 177 gives 88 both ways.
        this.screenWidth = Engine.canvas.getWidth();
        this.screenHeight = Engine.canvas.getHeight();
        this.centerX = (int)(0.5F * screenWidth);
        this.centerY = (int)(0.5F * screenHeight);
        this.musicPlayer = new SoundPlayer();
        // The music is only prepared here; state 5 starts it unless the saved audio setting is off.
        this.musicPlayer.play("/audio/music.mid", true, 0);
        // Every tick in state 5 polls until the game screen is ready. Until then render paints
        // only black.
        this.state = 5;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTick() {
        switch (state)
        {
        /* Main menu navigation */
        case 0:
        {
            // The cast runs on every tick in state 0, not just on confirm, so GameScreen.instance
            // must be a DemoScene while the menu is open.
            DemoScene scene = (DemoScene) GameScreen.instance;
            // Backward movement is checked first, so if both a backward and a forward bit are set
            // on one tick, only the backward step happens.
            if ((Engine.pressedKeys & 0x20) != 0 || (Engine.pressedKeys & 0x800) != 0)
            {
                selectedIndex--;
                // Wraps around: moving back from 0 gives 6, the last of the seven items.
                if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
            }
            else if ((Engine.pressedKeys & 0x40) != 0 || (Engine.pressedKeys & 0x2000) != 0)
            {
                selectedIndex++;
                // Wraps around: moving forward from 6 gives 0.
                if (selectedIndex >= menuItems.length) selectedIndex = 0;
            }
            else if ((Engine.pressedKeys & 0x80) != 0)
            {
                switch (selectedIndex)
                {
                case 6: // 退出
                    MainMidlet.instance.shutdown();
                    break;
                case 2: // 更多游戏 — let the platform open the upgrade URL
                    if (musicPlayer != null) musicPlayer.stop();
                    MainMidlet.instance.upgradeUrl = "http://wap.studio.example";
                    MainMidlet.instance.requestUpgrade();
                    break;
                case 5: // 关于
                    state = 3;
                    // Settings, help and about each start from the top by resetting scrollOffset.
                    scrollOffset = 0;
                    break;
                case 4: // 帮助
                    state = 2;
                    scrollOffset = 0;
                    break;
                case 3: // 设置
                    state = 1;
                    scrollOffset = 0;
                    break;
                case 1: // 继续游戏 — skip new-game confirmation
                    if (musicPlayer != null) musicPlayer.stop();
                    // State 6 ignores input and render paints black, so the scene now owns the
                    // display.
                    state = 6;
                    // Phase 18 is set on the scene without clearRecords, unlike the confirmed new
                    // game in state 7.
                    scene.phase = 18;
                    break;
                case 0: // 新游戏 — ask for confirmation
                    state = 7;
                    break;
                }
            }
            break;
        }

        /* Audio settings */
        case 1:
        {
            if ((Engine.pressedKeys & 0x80) != 0)
            {
                // Flips between 0 and 1. The branch below then resumes music for 0 and stops it
                // for 1.
                musicEnabled = (byte)(musicEnabled == 0 ? 1 : 0);
                if (musicEnabled == 0)
                {
                    if (musicPlayer != null)
                    {
                        musicPlayer.resume();
                        // The on/off label in render reads started, not musicEnabled, so it only
                        // changes when musicPlayer exists.
                        MainMidlet.instance.started = true;
                    }
                }
                else
                {
                    if (musicPlayer != null)
                    {
                        musicPlayer.stop();
                        MainMidlet.instance.started = false;
                    }
                }
                // Opens the static saveStore used on the next line. Every path below, including a
                // failed write, reaches releaseSaveStore before returning.
                MainMidlet.getSaveStore();
                RecordRef ref = MainMidlet.saveStore.getEntry("audio");
                RecordOutputStream out = new RecordOutputStream(ref);
                try
                {
                    // Stores the new toggle value as one byte under the "audio" key, which state 5
                    // reads back on the next launch.
                    out.writeByte(musicEnabled);
                    out.close();
                }
                catch (IOException err)
                {
                    err.printStackTrace();
                }
                MainMidlet.releaseSaveStore();
                // Returning here skips the back-key check for this tick, so one tick can either
                // toggle or leave, never both.
                return;
            }
            if ((Engine.pressedKeys & 0x2) != 0)
            {
                state = 0;
            }
            break;
        }

        /* Help screen */
        case 2:
            // While any key is held, handleHeldKeys takes over and the single-press checks below
            // are skipped for that tick.
            if (handleHeldKeys()) break;
            if ((Engine.pressedKeys & 0x8) != 0 || (Engine.pressedKeys & 0x200) != 0)
            {
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
            }
            else if ((Engine.pressedKeys & 0x10) != 0 || (Engine.pressedKeys & 0x8000) != 0)
            {
                scrollOffset++;
                // Uses the counts from the previous render. For example, with 12 total lines and 5
                // visible, the offset stops at 7.
                int maxScroll = totalLineCount - visibleLineCount;
                // Only clamped from above. If nothing has been rendered yet, both counts are zero
                // and the offset stays at 0.
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            }
            else if ((Engine.pressedKeys & 0x2) != 0)
            {
                state = 0;
            }
            break;

        /* About screen */
        case 3:
            // Same hold handling and scrolling as the help screen; both share scrollOffset and the
            // line counts.
            if (handleHeldKeys()) break;
            if ((Engine.pressedKeys & 0x8) != 0 || (Engine.pressedKeys & 0x200) != 0)
            {
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
            }
            else if ((Engine.pressedKeys & 0x10) != 0 || (Engine.pressedKeys & 0x8000) != 0)
            {
                scrollOffset++;
                int maxScroll = totalLineCount - visibleLineCount;
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            }
            else if ((Engine.pressedKeys & 0x2) != 0)
            {
                state = 0;
            }
            break;

        /* Loading: read layout positions, set the game viewport and restore the audio setting */
        case 5:
        {
            // Polled every tick; nothing is loaded until the game screen reports phase 5.
            if (GameScreen.instance.phase == 5)
            {
                // Every position below is read from this file; the drawing code in render and
                // drawMainMenu relies on these values.
                layoutProps = new ClassRegistry("/pos_mainmenu.ini");
                strBarBottomDeltaY = layoutProps.getInt("pos_strbar_delta_bot_y");
                arrowMidDeltaX = layoutProps.getInt("pos_arrow_delta_mid_x");
                pawMidDeltaX = layoutProps.getInt("pos_paw_delta_mid_x");
                pawY = layoutProps.getInt("pos_paw_y");
                dragonY = layoutProps.getInt("pos_dragon_y");
                dragonLetterY = layoutProps.getInt("pos_dragon_letter_y");
                strNewgameY = layoutProps.getInt("pos_str_newgame_y");
                topBarCount = layoutProps.getInt("top_bar_count");
                upperRectHeight = layoutProps.getInt("upper_rect_height");
                lowerRectY = layoutProps.getInt("lowwer_rect_pos_y");
                lowerRectHeight = layoutProps.getInt("lowwer_rect_height");
                leftRectY = layoutProps.getInt("left_rect_pos_y");
                leftRectWidth = layoutProps.getInt("left_rect_width");
                leftRectHeight = layoutProps.getInt("left_rect_height");
                rightRectX = layoutProps.getInt("right_rect_pos_x");
                rightRectY = layoutProps.getInt("right_rect_pos_y");
                rightRectWidth = layoutProps.getInt("right_rect_width");
                rightRectHeight = layoutProps.getInt("right_rect_height");
                viewportX = layoutProps.getInt("pos_viewportx");
                viewportY = layoutProps.getInt("pos_viewporty");
                viewportWidth = layoutProps.getInt("pos_viewportWidth");
                viewportHeight = layoutProps.getInt("pos_viewportHeight");
                helpTopY = layoutProps.getInt("pos_help_y_top");
                helpEndY = layoutProps.getInt("pos_help_y_end");
                helpGapY = layoutProps.getInt("pos_help_y_gap");
                aboutTopY = layoutProps.getInt("pos_about_y_top");
                aboutEndY = layoutProps.getInt("pos_about_y_end");
                aboutGapY = layoutProps.getInt("pos_about_y_gap");
                newGameYesX = layoutProps.getInt("pos_newgamesign_yes_x");
                newGameYesY = layoutProps.getInt("pos_newgamesign_yes_y");
                newGameNoX = layoutProps.getInt("pos_newgamesign_no_x");
                newGameTextX = layoutProps.getInt("pos_newgamesign_x");
                newGameTextY = layoutProps.getInt("pos_newgamesign_y");
                newGameGapY = layoutProps.getInt("pos_newgamesign_gap");
                newGameBookY = layoutProps.getInt("pos_newgame_book_y");
                // The about screen draws activeText, so it shows nothing until this assignment has
                // run.
                activeText = aboutText;
                System.out.println(activeText);
                GameScreen gs = GameScreen.instance;
                Player2 stage = (Player2) gs.world;
                // The game world's viewport is set from the menu's position file before the world
                // is used.
                stage.viewport.originX = viewportX;
                stage.viewport.originY = viewportY;
                stage.viewport.width = viewportWidth;
                stage.viewport.height = viewportHeight;
                // Centres the dialog panel horizontally on the screen using its own width, and
                // places it at the configured book height. This must run after loadLayout has bound
                // dialogPanel, or it dereferences null.
                dialogPanel.layer.setPosition(centerX - (int)(0.5F * dialogPanel.layer.getWidth()),
                    newGameBookY);
                // Switching to state 0 here means the menu opens even if the audio restore below
                // fails.
                state = 0;
                // Marks the game screen inactive while the menu is shown.
                GameScreen.instance.active = false;
                MainMidlet.getSaveStore();
                // Without a saved "audio" record (first launch) the music starts, the store is
                // released and the method returns before selectedIndex is set, so the menu opens
                // on item 0 instead of item 1.
                if (!MainMidlet.saveStore.contains("audio"))
                {
                    musicPlayer.resume();
                    MainMidlet.releaseSaveStore();
                    return;
                }
                // Only reached when the "audio" record exists, so getEntry is given a key that is
                // present.
                RecordRef ref = MainMidlet.saveStore.getEntry("audio");
                RecordInputStream in = new RecordInputStream(ref);
                try
                {
                    // The value comes from the static RecordInputStream.readByte, not from
                    // the local stream; the stream is only opened and closed around it.
                    musicEnabled = RecordInputStream.readByte();
                    in.close();
                }
                catch (Exception err)
                {
                    // A failed read leaves musicEnabled at its previous value, which is 0 on first
                    // use, so the music resumes.
                    err.printStackTrace();
                }
                // A stored 0 means music on and 1 means off, matching the toggle in state 1.
                if (musicEnabled == 0)
                {
                    musicPlayer.resume();
                    MainMidlet.instance.started = true;
                }
                else
                {
                    musicPlayer.stop();
                    MainMidlet.instance.started = false;
                }
                MainMidlet.releaseSaveStore();
                // Only set when a saved audio record was found, so returning players start on the
                // continue item.
                selectedIndex = 1; // 继续游戏默认选中
            }
            break;
        }

        /* Game started — no input handled */
        case 6:
            // Left empty on purpose: after a game starts, this screen only paints black.
            break;

        /* New-game confirmation dialog */
        case 7:
        {
            if ((Engine.pressedKeys & 0x20) != 0)
            {
                // With only two choices, both keys just flip the choice, so direction does not
                // matter.
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                // Returning here keeps a toggle and a confirm from being handled on the same tick.
                return;
            }
            if ((Engine.pressedKeys & 0x40) != 0)
            {
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                return;
            }
            if ((Engine.pressedKeys & 0x80) != 0)
            {
                if (confirmChoice == 1) // 是
                {
                    DemoScene scene = (DemoScene) GameScreen.instance;
                    state = 6;
                    // Saved records are cleared before the scene's phase changes, so the new game
                    // starts without old data.
                    GameScreen.instance.clearRecords();
                    if (musicPlayer != null) musicPlayer.stop();
                    scene.phase = 18;
                }
                else
                {
                    // confirmChoice is not reset, so reopening the dialog shows the last choice.
                    state = 0; // return to menu
                }
            }
            break;
        }
        }
    }

    /** Handles hold-based key repeat for the scrolling frontend screens. */
    private boolean handleHeldKeys()
    {
        // Any held key counts, but only bits 0x8 and 0x10 scroll. The 0x200 and 0x8000
        // alternatives work only as single presses.
        if (Engine.heldKeys != 0)
        {
            if (keyHoldState == 0)
            {
                // The first held tick only starts the timer; nothing scrolls yet.
                keyHoldStart = Engine.startTimeMillis;
                keyHoldState = 1;
            }
            else if (keyHoldState == 1 && Engine.startTimeMillis - keyHoldStart > 250L)
            {
                // Resetting to 0 makes the next tick restart the timer, so a held key scrolls
                // about one line every 250 ms plus one tick.
                keyHoldState = 0;
                if ((Engine.heldKeys & 0x8) != 0)
                {
                    scrollOffset--;
                    if (scrollOffset < 0) scrollOffset = 0;
                }
                else if ((Engine.heldKeys & 0x10) != 0)
                {
                    scrollOffset++;
                    int maxScroll = totalLineCount - visibleLineCount;
                    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                }
            }
            // Returns true for every tick a key is held, even when no scroll step happened, so the
            // caller skips its press checks.
            return true;
        }
        // Releasing all keys cancels any running hold timer.
        keyHoldState = 0;
        return false;
    }

    /* ----------------------------------------------------------------------- *
     * Rendering
     * ----------------------------------------------------------------------- */

    /** Draws the main-menu frame (bars, paws, dragon title, selected item). */
    private void drawMainMenu(ScreenPainter painter)
    {
        // Paints children 1 to size-2, skipping child 0 (the background panel) and the last child.
        // For example, with 5 children, this paints 1, 2 and 3.
        int widgetCount = layout.children.size() - 1;
        for (int i = 1; i < widgetCount; i++)
        {
            Widget w = (Widget) layout.children.elementAt(i);
            w.paint(painter);
        }

        for (int i = 0; i < topBarCount; i++)
        {
            // Anchor 20 is TOP|LEFT. Tiles sit side by side from x 0; for example, a width of 16
            // and a count of 3 covers x 0 to 47.
            painter.graphics.drawImage(tileImage, 0 + i * tileWidth, 0, 20);
            // Anchor 36 is BOTTOM|LEFT, so the rotated copy sits against the bottom edge under the
            // same column.
            painter.graphics.drawRegion(tileImage, 0, 0, tileWidth, tileHeight,
                Sprite.TRANS_ROT180, 0 + i * tileWidth, screenHeight, 36);
        }

        // The unflipped bar goes in the bottom-right corner (anchor 40, BOTTOM|RIGHT). The three
        // calls below mirror or rotate it into the other three corners.
        painter.graphics.drawImage(topBarImage, screenWidth, screenHeight, 40);
        painter.graphics.drawRegion(topBarImage, 0, 0, barWidth, barHeight,
            Sprite.TRANS_MIRROR, 0, screenHeight, 36);
        painter.graphics.drawRegion(topBarImage, 0, 0, barWidth, barHeight,
            Sprite.TRANS_ROT180, 0, 0, 20);
        painter.graphics.drawRegion(topBarImage, 0, 0, barWidth, barHeight,
            Sprite.TRANS_MIRROR_ROT180, screenWidth, 0, 24);

        // The bar row is measured up from the bottom edge, so it follows the screen height.
        int baseY = screenHeight - strBarBottomDeltaY;
        // Anchor 3 is HCENTER|VCENTER, so the bar, arrows, paws and dragon images are centred on
        // their points.
        painter.graphics.drawImage(strBarImage, centerX, baseY, 3);
        // The left arrow and the mirrored right arrow sit symmetrically at plus and minus
        // arrowMidDeltaX from the centre.
        painter.graphics.drawImage(arrowImage, centerX - arrowMidDeltaX, baseY, 3);
        painter.graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight,
            Sprite.TRANS_MIRROR, centerX + arrowMidDeltaX, baseY, 3);
        painter.graphics.drawImage(pawImage, centerX - pawMidDeltaX, pawY, 3);
        painter.graphics.drawRegion(pawImage, 0, 0, pawWidth, pawHeight,
            Sprite.TRANS_MIRROR, centerX + pawMidDeltaX, pawY, 3);
        painter.graphics.drawImage(dragonImage, centerX, dragonY, 3);
        painter.graphics.drawImage(dragonLetterImage, centerX, dragonLetterY, 3);

        // Bold style (1) at the large size (8); only the selected item's label is drawn, inside
        // the string bar area.
        Font menuFont = Font.getFont(Font.FACE_SYSTEM, 1, 8);
        painter.graphics.setFont(menuFont);
        painter.graphics.setColor(0x041352);
        // Anchor 0x11 is TOP|HCENTER, so the text hangs two pixels below strNewgameY, centred on
        // the screen.
        painter.graphics.drawString(menuItems[selectedIndex], centerX, strNewgameY + 2, 0x11);
    }
    /** Draws one scrolling paged text block. */
    private void drawScrollingText(ScreenPainter painter, String text, int anchorX,
        int topY, int bottomY, int gapY)
    {
        // Plain style (0) at the large size (8), set on every call, so callers cannot choose
        // another font for the text.
        Font textFont = Font.getFont(Font.FACE_SYSTEM, 0, 8);
        painter.graphics.setFont(textFont);
        int lineStart = 0;
        int lineIndex = 0;
        int drawnLines = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '$')
            {
                int drawY = topY + gapY * (lineIndex - scrollOffset);
                // Both bounds are inclusive; a line exactly at bottomY is still drawn.
                if (drawY >= topY && drawY <= bottomY)
                {
                    drawnLines++;
                    painter.graphics.drawSubstring(text, lineStart, i - lineStart, anchorX, drawY, 0x11);
                }
                lineIndex++;
                lineStart = i + 1;
                // Updated at every '$', so after the loop it holds the number of lines drawn in
                // this call.
                visibleLineCount = drawnLines;
                // The count is set only when the last character is a '$'. A text ending otherwise
                // keeps the previous text's count.
                if (i == text.length() - 1) totalLineCount = lineIndex;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void render(ScreenPainter painter)
    {
        switch (state)
        {
        /* Main menu */
        case 0:
            painter.graphics.setColor(0x230102);
            // States 0 and 7 fill only four bands in the dark colour instead of clearing the whole
            // screen.
            painter.graphics.fillRect(0, 0, screenWidth, upperRectHeight);
            painter.graphics.fillRect(0, lowerRectY, screenWidth, lowerRectHeight);
            painter.graphics.fillRect(0, leftRectY, leftRectWidth, leftRectHeight);
            painter.graphics.fillRect(rightRectX, rightRectY, rightRectWidth, rightRectHeight);
            drawMainMenu(painter);
            break;

        /* Audio settings */
        case 1:
            painter.graphics.setColor(0x230102);
            painter.graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The background panel is painted after the full-screen fill, so it appears on top of
            // it.
            backgroundPanel.paint(painter);
            painter.graphics.setColor(0x041352);
            painter.graphics.drawString(soundLabel, centerX - 20, centerY - 10, 0x11);
            // Shows the started flag kept by the toggle and by state 5, not musicEnabled itself.
            if (MainMidlet.instance.started)
                painter.graphics.drawString(onLabel, centerX + 20, centerY - 10, 0x11);
            else
                painter.graphics.drawString(offLabel, centerX + 20, centerY - 10, 0x11);
            painter.graphics.setColor(0xcccac7);
            // Anchor 40 is BOTTOM|RIGHT, so the back label sits in the screen's bottom-right
            // corner.
            painter.graphics.drawString(backLabel, screenWidth, screenHeight, 40);
            break;

        /* Help */
        case 2:
            painter.graphics.setColor(0x230102);
            painter.graphics.fillRect(0, 0, screenWidth, screenHeight);
            backgroundPanel.paint(painter);
            painter.graphics.setColor(0xcccac7);
            painter.graphics.drawString(backLabel, screenWidth, screenHeight, 40);
            painter.graphics.setColor(0x041352);
            // This call also replaces the shared line counts that onTick uses to clamp scrolling
            // in state 2.
            drawScrollingText(painter, helpText, centerX, helpTopY, helpEndY, helpGapY);
            break;

        /* About */
        case 3:
            painter.graphics.setColor(0x230102);
            painter.graphics.fillRect(0, 0, screenWidth, screenHeight);
            backgroundPanel.paint(painter);
            painter.graphics.setColor(0x041352);
            drawScrollingText(painter, activeText, centerX, aboutTopY, aboutEndY, aboutGapY);
            painter.graphics.setColor(0xcccac7);
            painter.graphics.drawString(backLabel, screenWidth, screenHeight, 40);
            break;

        /* Transition screens */
        case 4:
        case 5:
        case 6:
            painter.graphics.setColor(0x000000);
            // Uses the live canvas size instead of the cached fields to paint the whole screen
            // black.
            painter.graphics.fillRect(0, 0, Engine.canvas.getWidth(), Engine.canvas.getHeight());
            break;

        /* New-game confirmation dialog */
        case 7:
            painter.graphics.setColor(0x230102);
            painter.graphics.fillRect(0, 0, screenWidth, upperRectHeight);
            painter.graphics.fillRect(0, lowerRectY, screenWidth, lowerRectHeight);
            painter.graphics.fillRect(0, leftRectY, leftRectWidth, leftRectHeight);
            painter.graphics.fillRect(rightRectX, rightRectY, rightRectWidth, rightRectHeight);
            // The dialog is drawn over a full main-menu frame, so the selected menu label stays
            // visible behind it.
            drawMainMenu(painter);

            dialogPanel.paint(painter);
            Font dialogFont = Font.getFont(Font.FACE_SYSTEM, 0, 8);
            painter.graphics.setFont(dialogFont);
            painter.graphics.setColor(0x000000);
            // The bottom limit is fixed at 400, and the current scrollOffset still shifts these
            // lines.
            drawScrollingText(painter, newGameText, newGameTextX, newGameTextY, 400, newGameGapY);
            painter.graphics.setColor(0x000000);
            // Whichever label matches confirmChoice is drawn last in 0xffffff. For 0, "no" is
            // white; for 1, "yes" is white.
            if (confirmChoice == 0)
            {
                painter.graphics.drawString(yesLabel, newGameYesX, newGameYesY, 0x11);
                painter.graphics.setColor(0xffffff);
                painter.graphics.drawString(noLabel, newGameNoX, newGameYesY, 0x11);
            }
            else
            {
                painter.graphics.drawString(noLabel, newGameNoX, newGameYesY, 0x11);
                painter.graphics.setColor(0xffffff);
                painter.graphics.drawString(yesLabel, newGameYesX, newGameYesY, 0x11);
            }
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void release()
    {
        // Base-class cleanup runs first; after that, the fields below drop their references.
        super.release();
        soundLabel = null;
        offLabel = null;
        soundLabel = null;
        onLabel = null;
        offLabel = null;
        backLabel = null;
        activeText = null;
        helpText = null;
        aboutText = null;
        newGameText = null;
        yesLabel = null;
        noLabel = null;
        topBarImage = null;
        arrowImage = null;
        pawImage = null;
        dragonImage = null;
        dragonLetterImage = null;
        tileImage = null;
        strBarImage = null;
        backgroundPanel = null;
        dialogPanel = null;
        layoutProps = null;
        // The array itself stays; each entry is set to null, so the menu cannot be drawn after
        // release.
        for (int i = 0; i < menuItems.length; i++)
            menuItems[i] = null;
        // musicPlayer must be non-null here, so release should run only after loadLayout has created
        // it.
        musicPlayer.release();
    }
}
