/*
 * Loads a resource of key=value lines into a Hashtable and answers typed lookups from it. The
 * constructor runs load, which calls readKey and then readValue once per line until a blank line,
 * an empty key or the end of the data. Values stay strings until resolveClasses turns them into
 * Class objects, and register adds Class values directly. The string getters cast the stored value
 * to String, so they belong to keys that have not been resolved into classes.
 */
package com.gardelin.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads key=value lines into a table. resolveClasses later replaces the value strings with Class
 * objects, and removes the entries that name no loadable class.
 */
public final class ClassRegistry extends DataUtil {
    /**
     * Keys are Strings. Values are Strings after load, or Class objects after resolveClasses or
     * register.
     */
    public Hashtable entries;

    /**
     * A missing resource leaves the table empty. A read error is printed, the entries read before
     * it are kept, and the stream is still closed.
     */
    public ClassRegistry(final String s) {
        entries = new Hashtable();
        InputStream resourceAsStream;
        if ((resourceAsStream = this.getClass().getResourceAsStream(s)) == null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            load(dataInputStream, false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            dataInputStream.close();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Each value is cast to String here, so this expects the table as load left it, before any
     * register call. A key whose class cannot be loaded ends up absent, just like the two excluded
     * names.
     */
    public final void resolveClasses() {
        final Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            String className;
            if ((className = (String) this.entries.get(key)) != null) {
                try {
                    Class forName = null;
                    // These two names map to no class: their entries are removed, so lookups give
                    // null.
                    if (!className.equals("XMessage") && !className.equals("XConnection")) {
                        forName = Class.forName(className);
                    }
                    // Replacing or removing the entry of the current key during enumeration leaves
                    // the keys still to come in place.
                    if (forName == null) {
                        this.entries.remove(key);
                    } else {
                        this.entries.put(key, forName);
                    }
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                    this.entries.remove(key);
                }
            }
        }
    }

    /**
     * Fills a key only when it has no value yet, so a loaded or resolved entry is never
     * overwritten. Hashtable rejects a null clazz with a NullPointerException.
     */
    public final void register(final String s, final Class clazz) {
        if (entries.get(s) == null) {
            entries.put(s, clazz);
        }
    }

    /**
     * Only the exact string "true" gives true; a missing key or any other text gives false.
     */
    public final boolean getBoolean(final String s) {
        String value;
        if ((value = (String) entries.get(s)) == null) {
            return false;
        }
        if (value.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * A missing key gives -1, the same result as a stored "-1". Text that is not a number throws
     * NumberFormatException.
     */
    public final int getInt(final String s) {
        String value;
        if ((value = (String) entries.get(s)) == null) {
            return -1;
        }
        return Integer.valueOf(value).intValue();
    }

    public final String getString(final String s) {
        return (String) entries.get(s);
    }

    public final Class getRegisteredClass(final String s) {
        return (Class) entries.get(s);
    }

    /**
     * Returns 0 when '=' ended the key or the data ran out, 1 when a newline came before any '=',
     * and -1 for an empty line. The available() check keeps readByte from reaching the end of the
     * stream. For "a=b\n" it appends "a" and returns 0; for "\n" it returns -1; for "abc\n" it
     * returns 1.
     */
    private static int readKey(final DataInputStream dataInputStream, final StringBuffer sb) throws IOException {
        int n = 0;
        int endOfLine = 0;
        while (dataInputStream.available() > 0) {
            final byte value;
            if ((value = dataInputStream.readByte()) != -1 && value != '=') {
                if (value == '\n') {
                    endOfLine = 1;
                    break;
                }
                sb.append((char) value);
                ++n;
            } else {
                break;
            }
        }
        if (n == 0 && endOfLine == 1) {
            return -1;
        }
        return endOfLine;
    }

    /**
     * Reads up to the newline, which is consumed. An empty value gives null, and an IOException
     * keeps what was read so far. A '\r' before the newline stays part of the value.
     */
    private static String readValue(final DataInputStream dataInputStream) {
        final StringBuffer sb = new StringBuffer();
        int n = 0;
        try {
            while (dataInputStream.available() > 0) {
                final byte value;
                if ((value = dataInputStream.readByte()) == -1 || value == 10) {
                    break;
                }
                sb.append((char) value);
                ++n;
            }
        } catch (IOException ex) {
        }
        if (n <= 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * A line with no '=' (readKey returns 1) is skipped and parsing goes on at the next line. An
     * empty key, as in "=v", ends the loop, as does a blank line. Example: "x=1\ny\nz=2\n" stores
     * x→"1" and z→"2".
     */
    public final void load(final DataInputStream dataInputStream, final boolean b) throws IOException {
        while (true) {
            final StringBuffer sb = new StringBuffer();
            int n;
            if ((n = readKey(dataInputStream, sb)) == -1 || sb.length() == 0) {
                break;
            }
            final String key = sb.toString();
            String value;
            if (n == 0 && (value = readValue(dataInputStream)) != null) {
                this.entries.put(key, value);
            }
        }
    }
}
