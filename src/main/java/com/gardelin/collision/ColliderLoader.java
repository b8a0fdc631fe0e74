package com.gardelin.collision;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads groups of collision shapes (rects, circles, capsules) from a stream.
 */
public final class ColliderLoader {

    public Vector[] staticColliders;

    public int[] staticIds;

    /** Parsed collision groups, one Vector per group */
    public Vector[] colliders;

    public int[] colliderIds;

    /**
     * Load collision data.
     */
    public final void load(DataInputStream in) {
        int index;
        try {
            index = 0;

            // One group per entry: an int ID, then its shapes.
            int n = in.readInt();

            this.colliders = new Vector[n];
            colliderIds = new int[n];

            index = 0;
            for (int i = 0; i < n; i++) {
                // Index always equals i, so IDs and shape lists stay aligned and indexOf on
                // colliderIds finds a group's slot.
                colliderIds[index] = in.readInt();

                colliders[index] = new Vector();
                readColliders(colliders[index], in);

                index++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load all collision shapes from a DataInputStream into the given Vector.
     * Wire format: [int count] [count × shape-data] per type [rect, circle, capsule].
     */
    public static void readColliders(Vector list, DataInputStream in) throws IOException {
        // Each of the three blocks has its own count, and each block must be present even when
        // empty, with count 0.
        int count = in.readInt();
        int i;

        // Rectangles
        for (i = 0; i < count; i++) {
            RectCollider rect = new RectCollider();
            rect.init(i,
                    in.readFloat(), // cx
                    in.readFloat(), // cz
                    in.readFloat(), // halfW
                    in.readFloat(), // halfH
                    in.readInt());  // groupId
            list.addElement(rect);
        }

        count = in.readInt();

        // Circles
        for (i = 0; i < count; i++) {
            CircleCollider circle = new CircleCollider();
            circle.init(i,
                    in.readFloat(), // cx
                    in.readFloat(), // cz
                    in.readFloat(), // radius
                    in.readInt()); //groupId

            list.addElement(circle);
        }

        count = in.readInt();

        // Capsules
        for (i = 0; i < count; i++) {
            EllipseCollider ellipse = new EllipseCollider();
            ellipse.init(i,
                    in.readFloat(), // x1
                    in.readFloat(), // z1
                    in.readFloat(), // x2
                    in.readFloat(), // z2
                    in.readFloat(), // radius
                    in.readInt());  // groupId
            list.addElement(ellipse);
        }
    }

    //-------------------------------------------------------------------------
    // Helpers
    //-------------------------------------------------------------------------
    public static int indexOf(int[] arr, int value) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Elements are added by reference, not copied.
     */
    public static void appendAll(Vector dst, Vector src) {
        int n = src.size();
        for (int i = 0; i < n; i++) {
            dst.addElement(src.elementAt(i));
        }
    }

}
