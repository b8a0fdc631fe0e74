/*
 * Loads name-to-int pairs from a classpath resource into a Hashtable and answers whether a
 * string's hash code equals the value stored under a key. The constructor opens the resource and
 * has SceneNode skip a header. It then reads an int count followed by that many UTF string and int
 * pairs, and matchesHash only reads the filled table.
 */
package com.gardelin.cache;

import com.gardelin.engine.SceneNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/*
 * ResourceHashTable maps names to hash values read from a resource file.
 */
public final class ResourceHashTable {
    // -- fields
    private Hashtable entries;

    public ResourceHashTable(String resource) {
        this.entries = new Hashtable();
        InputStream in = getClass().getResourceAsStream(resource);
        // Without the resource the table stays empty, so every lookup falls back to -1.
        if (in != null) {
            DataInputStream is = new DataInputStream(in);
            try {
                SceneNode.skipHeader(is);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                this.readEntries(is);
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void readEntries(DataInputStream input) throws IOException {
        int size = input.readInt();
        for (int i = 0; i < size; ++i) {
            String name = input.readUTF();
            int hash = input.readInt();
            // A repeated name overwrites the earlier value, so the last pair read wins.
            this.entries.put(name, new Integer(hash));
        }
    }

    /*
     * Checks the hash code of name against the hash stored under extension;
     * a missing entry counts as -1.
     */
    public final boolean matchesHash(String name, String extension) {
        Integer hash = (Integer) this.entries.get(extension);
        int targetHash = (hash != null ? hash.intValue() : -1);
        return name.hashCode() == targetHash;
    }
}
