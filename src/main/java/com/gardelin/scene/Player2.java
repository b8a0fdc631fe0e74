/*
 * Script action whose activation runs the inherited handling and then clears the game screen's
 * active flag.
 */
package com.gardelin.scene;

import org.kxml2.io.KXmlParser;
import com.gardelin.script.action.ExecuteAction;
import com.gardelin.script.action.ScriptNode;

public final class Player2 extends ExecuteAction {

    private boolean dirty = false;

    public Player2(KXmlParser client) {
        super(client);
    }

    public final void activate(ScriptNode code) {
        super.activate(code);
        GameScreen.instance.active = false;
    }
}
