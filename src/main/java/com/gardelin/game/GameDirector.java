/*
 * Works as a reset trigger driven by triggerState. In state 2 it counts frames until the player's
 * offsetDist exceeds 10, then arms itself (state 0). While armed, an isVisibleTo call from the
 * player moves the player, sets state 1 and writes the archive. The next onPrepare in state 1
 * resets the menu stage and the player's state and returns to 2. isVisibleTo always answers false.
 */
package com.gardelin.game;

import java.io.DataInputStream;

import com.gardelin.scene.GameScreen;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.scene2.Renderer;
import com.gardelin.engine.Walker;
import com.gardelin.game.menu.MenuState;

// 游戏管理器
public final class GameDirector extends Creature
{
    /**
     * The last constructed director; isVisibleTo reads its position through this field.
     */
    private static GameDirector instance;
    private byte triggerState;

    public GameDirector()
    {
        state = 1;
        triggerState = 0;
        instance = this;
        // Starts in 2, so the trigger stays armed-off until the player is more than offsetDist 10
        // away.
        triggerState = 2;
        homePos = new float[4];
    }

    public final void onUpdate(GameScreen sm)
    {
        flagBits &= 0xFFFFFFFFEFFFFFFFL;
        flagBits |= 0x20000100002020L;
        visible = true;
    }

    public final void render(Renderer renderer)
    {
        renderer.renderScene(this, transform);
    }

    public final void onRestore(RecordInputStream ris)
    {
    }

    public final void onSave(RecordOutputStream ros)
    {
    }

    public final void onPrepare()
    {
        switch (triggerState) {

        case 2: // '\002'
            frameCounter++;
            sectorBitTo(Player2.instance);
   
            if (offsetDist > 10.0F)
                triggerState = 0;
            break;

        case 1: // '\001'
            // Without a menu state, only the return to state 2 takes place.
            if (MenuState.instance != null)
            {
                MenuState.instance.stage = 1;
                Player2.instance.resetState();
                Player2.instance.actionState = 512;
            }
            triggerState = 2;
            break;

        default:
            break;
        }
    }

    public final void resolveHit(Player2 player)
    {
    }

    public final void readExtra(DataInputStream dis)
    {
        super.readExtra(dis);
    }

    public final void activate()
    {
        super.activate();
        // visitStamp 0 and turnCounter 1 start out unequal.
        visitStamp = 0;
        turnCounter = 1;
        resetDelay();
        stepCounter = 0;
        flagBits |= 0x0008L;
        flagBits |= 0x0002L;
        applyLevelStats();
    }

    public final boolean isVisibleTo(Walker walker)
    {
        if (triggerState == 0)
            if (walker instanceof Player2)
            {
                // Moves the player to this object's X/Z with Y 0 before the archive is written, then
                // state 1 finishes the reset next frame.
                Player2.instance.setPosition(instance.position[0], 0x00000000, instance.position[2]);
                triggerState = 1;
                GameScreen.instance.writeArchive();
            }
        return false;
    }
}
