package com.gardelin.game.menu;

import com.gardelin.scene.PauseCanvas;

/**
 * Screen that loads its layout through the base class without further setup.
 */
public final class ForwardingScreen extends PauseCanvas {

    /**
     * Only delegates to the base implementation; no layout entries are read back here, unlike the
     * main menu screen.
     */
    @Override
    public final void loadLayout(String data) {
        super.loadLayout(data);
    }
}
