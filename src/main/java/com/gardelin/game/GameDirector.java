package com.gardelin.game;

import java.io.DataInputStream;

import com.gardelin.scene.GameScreen;
import com.gardelin.rms.RecordInputStream;
import com.gardelin.rms.RecordOutputStream;
import com.gardelin.scene2.Renderer;
import com.gardelin.engine.Walker;
import com.gardelin.game.ui.MenuScreen;

// 游戏管理器
public final class GameDirector extends Creature
{
    private static GameDirector instance;
    private byte state4;

    public GameDirector()
    {
        state = 1;
        state4 = 0;
        instance = this;
        // Starts in 2, so the trigger stays armed-off until the player is more than distance2 10
        // away.
        state4 = 2;
        translation = new float[4];
    }

    public final void bindGroups(GameScreen sm)
    {
        // Clears bit 28, then sets the render and collision bits.
        flagBits &= 0xFFFFFFFFEFFFFFFFL;
        flagBits |= 0x20000100002020L;
        visible = true;
    }

    public final void onRender(Renderer renderer)
    {
        renderer.renderScene(this, transform);
    }

    public final void onPointerUp(RecordInputStream ris)
    {
    }

    public final void onPointerUp(RecordOutputStream ros)
    {
    }

    public final void onPrepare()
    {
        switch (state4) {

        case 2: // '\002'
            frameCounter++;
            sectorOf(Player2.instance);
   
            // Re-arms only once the player has moved away, which prevents retriggering on the
            // spawn point.
            if (distance2 > 10.0F)
                state4 = 0;
            break;

        case 1: // '\001'
            if (MenuScreen.instance != null)
            {
                // Resets the menu and player after the reload requested in onEvent.
                MenuScreen.instance.state = 1;
                Player2.instance.resetState();
                Player2.instance.state2 = 512;
            }
            state4 = 2;
            break;

        default:
            break;
        }
    }

    public final void onCollide(Player2 player)
    {
    }

    public final void load2(DataInputStream dis)
    {
        super.load2(dis);
    }

    public final void activate()
    {
        super.activate();
        visitStamp = 0;
        turnCounter = 1;
        applyOffset();
        stepCounter = 0;
        flagBits |= 0x0008L;
        flagBits |= 0x0002L;
        applyLevelStats();
    }

    public final boolean onEvent(Walker walker)
    {
        if (state4 == 0)
            if (walker instanceof Player2)
            {
                // Moves the player to this object's X/Z with Y 0 before the archive reload, then
                // state 1 finishes the reset next frame.
                Player2.instance.setPosition(instance.position[0], 0x00000000, instance.position[2]);
                state4 = 1;
                GameScreen.instance2.reloadArchive();
            }
        return false;
    }
}
