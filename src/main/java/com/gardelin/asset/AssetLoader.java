package com.gardelin.asset;

import com.gardelin.engine.DataUtil;
import sms.billing.SmsBilling;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SMS paid-content charges listed in the SMS config: queue.total charges, of which loaded are
 * paid. Player2.checkAssets closes the game past the free start tiles while loaded < queue.total.
 */
public final class AssetLoader {
    /**
     * Static, so it survives the instance and is shared by all readers; each constructor resets it
     * to 0 before counting again.
     */
    public static int loaded;
    public static AssetLoader queue;
    public int total;

    public AssetLoader(String resource) {
        // Registered and reset before the read, so a new instance replaces the previous counts
        // even when the resource is missing or the read fails.
        queue = this;
        loaded = 0;
        InputStream in = getClass().getResourceAsStream(resource);
        if (in != null) {
            DataInputStream is = new DataInputStream(in);
            try {
                DataUtil.skipHeader(is);
                // A count, then one UTF charge code per SMS; each code the billing service
                // reports paid counts as loaded.
                this.total = is.readInt();
                // A zero or negative count reads no codes.
                for (int i = 0; i < this.total; ++i) {
                    if (SmsBilling.isPaid(is.readUTF())) {
                        ++loaded;
                    }
                }
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
