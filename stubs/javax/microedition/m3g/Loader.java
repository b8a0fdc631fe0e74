// Stand-in for the JSR-184 M3G API (javax.microedition.m3g); no registry serves it. Only the members the game calls.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads JSR-184 files: identifier, uncompressed sections (Adler-32 checked) and the object types
 * Header (0), AnimationController (1), AnimationTrack (2), Appearance (3), Group (9),
 * TriangleStripArray (11), Mesh (14), KeyframeSequence (19), VertexArray (20, encoding 0 or delta)
 * and VertexBuffer (21). Fog, material and normals references are skipped. All values are little-endian.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    private int pos;
    /** Objects by index; index 0 is null and the header takes index 1. */
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader() {
        objects.addElement(null);
    }

    /** Returns the root-level objects: those that no other object refers to. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("M3G resource not found: " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            bytes.write(chunk, 0, n);
        }
        in.close();
        Loader loader = new Loader();
        loader.data = bytes.toByteArray();
        loader.parse();
        Vector roots = new Vector();
        for (int i = 1; i < loader.objects.size(); i++) {
            Object o = loader.objects.elementAt(i);
            if (o != null && !loader.referenced.contains(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void parse() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data.length <= i || data[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        pos = IDENTIFIER.length;
        while (pos < data.length) {
            int start = pos;
            int compression = u8();
            int total = s32();
            s32(); // uncompressed length
            // A zlib-compressed section stops the load here with an IOException; M3G's Loader
            // inflates such sections.
            if (compression != 0) {
                throw new IOException("compressed M3G section");
            }
            int end = start + total - 4;
            long a = 1, b = 0;
            for (int i = start; i < end; i++) {
                a = (a + (data[i] & 0xFF)) % 65521;
                b = (b + a) % 65521;
            }
            while (pos < end) {
                int type = u8();
                int length = s32();
                int next = pos + length;
                objects.addElement(readObject(type));
                pos = next;
            }
            if (s32() != (int) (b << 16 | a)) {
                throw new IOException("M3G checksum mismatch");
            }
        }
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
            case 0: // Header: version, external references flag, sizes, authoring string
                return null;
            case 1: {
                AnimationController c = new AnimationController();
                readObject3D(c);
                c.speed = f32();
                c.weight = f32();
                c.activeStart = s32();
                c.activeEnd = s32();
                c.refSequenceTime = f32();
                c.refWorldTime = s32();
                return c;
            }
            case 2: {
                AnimationTrack t = new AnimationTrack(null, 0);
                readObject3D(t);
                t.sequence = (KeyframeSequence) ref();
                t.controller = (AnimationController) ref();
                t.property = s32();
                return t;
            }
            case 3: {
                Appearance a = new Appearance();
                readObject3D(a);
                // The layer is read and dropped; M3G's Loader sets it as the appearance's
                // rendering layer.
                u8(); // layer
                a.compositingMode = (CompositingMode) ref();
                ref(); // fog
                a.polygonMode = (PolygonMode) ref();
                ref(); // material
                for (int i = 0, n = s32(); i < n; i++) {
                    a.textures[i] = (Texture2D) ref();
                }
                return a;
            }
            case 9: {
                Group g = new Group();
                readNode(g);
                for (int n = s32(); n > 0; n--) {
                    g.addChild((Node) ref());
                }
                return g;
            }
            case 11: {
                TriangleStripArray t = new TriangleStripArray(null, null);
                readObject3D(t);
                int encoding = u8();
                int first = encoding == 0 ? s32() : encoding == 1 ? u8() : encoding == 2 ? u8() | u8() << 8 : -1;
                if (first < 0) { // explicit indices: 128 int, 129 byte, 130 short
                    t.indices = new int[s32()];
                    for (int i = 0; i < t.indices.length; i++) {
                        t.indices[i] = encoding == 128 ? s32() : encoding == 129 ? u8() : u8() | u8() << 8;
                    }
                }
                t.stripLengths = new int[s32()];
                int total = 0;
                for (int i = 0; i < t.stripLengths.length; i++) {
                    total += t.stripLengths[i] = s32();
                }
                if (first >= 0) { // implicit: consecutive indices from first
                    t.indices = new int[total];
                    for (int i = 0; i < total; i++) {
                        t.indices[i] = first + i;
                    }
                }
                return t;
            }
            case 14: {
                Mesh m = new Mesh(null, null, null);
                readNode(m);
                m.vertices = (VertexBuffer) ref();
                int count = s32();
                m.submeshes = new IndexBuffer[count];
                m.appearances = new Appearance[count];
                for (int i = 0; i < count; i++) {
                    m.submeshes[i] = (IndexBuffer) ref();
                    m.appearances[i] = (Appearance) ref();
                }
                return m;
            }
            case 19: {
                KeyframeSequence k = new KeyframeSequence(0, 0, 0);
                readObject3D(k);
                k.interpolation = u8();
                k.repeatMode = u8();
                if (u8() != 0) {
                    throw new IOException("unsupported keyframe encoding");
                }
                k.duration = s32();
                k.validFirst = s32();
                k.validLast = s32();
                k.components = s32();
                int count = s32();
                k.times = new int[count];
                k.values = new float[count][k.components];
                for (int i = 0; i < count; i++) {
                    k.times[i] = s32();
                    for (int j = 0; j < k.components; j++) {
                        k.values[i][j] = f32();
                    }
                }
                return k;
            }
            case 20: {
                VertexArray v = new VertexArray(0, 0, 1);
                readObject3D(v);
                int size = u8();
                v.components = u8();
                int encoding = u8();
                int count = v.components * (u8() | u8() << 8);
                v.bytes = size == 1 ? new byte[count] : null;
                v.shorts = size == 1 ? null : new short[count];
                for (int i = 0; i < count; i++) {
                    int value = size == 1 ? data[pos++] : (short) (u8() | u8() << 8);
                    if (encoding == 1 && i >= v.components) { // delta from the previous vertex
                        value += size == 1 ? v.bytes[i - v.components] : v.shorts[i - v.components];
                    }
                    if (size == 1) {
                        v.bytes[i] = (byte) value;
                    } else {
                        v.shorts[i] = (short) value;
                    }
                }
                return v;
            }
            case 21: {
                VertexBuffer b = new VertexBuffer();
                readObject3D(b);
                b.defaultColor = u8() << 16 | u8() << 8 | u8() | u8() << 24; // RGBA
                b.positions = (VertexArray) ref();
                b.positionBias = new float[] {f32(), f32(), f32()};
                b.positionScale = f32();
                ref(); // normals
                b.colors = (VertexArray) ref();
                for (int i = 0, n = s32(); i < n; i++) {
                    b.texCoords[i] = (VertexArray) ref();
                    b.texCoordBias[i] = new float[] {f32(), f32(), f32()};
                    b.texCoordScale[i] = f32();
                }
                return b;
            }
            default:
                // Types such as Camera, Light, Image2D, Texture2D and World end the load here;
                // M3G's Loader builds objects for them.
                throw new IOException("unsupported M3G object type " + type);
        }
    }

    private void readObject3D(Object3D o) {
        o.userID = s32();
        for (int n = s32(); n > 0; n--) {
            o.addAnimationTrack((AnimationTrack) ref());
        }
        for (int n = s32(); n > 0; n--) { // user parameters: id, byte array
            s32();
            // Each parameter's bytes are skipped and kept nowhere; M3G's Loader attaches the
            // parameters to the object as a Hashtable user object.
            pos += s32();
        }
    }

    private void readNode(Node node) {
        readObject3D(node);
        if (u8() != 0) {
            node.setTranslation(f32(), f32(), f32());
            node.setScale(f32(), f32(), f32());
            node.setOrientation(f32(), f32(), f32(), f32());
        }
        if (u8() != 0) {
            for (int i = 0; i < 16; i++) {
                node.matrix.m[i] = f32();
            }
        }
        node.renderingEnabled = u8() != 0;
        // The picking flag and the scope are read and dropped; M3G's Loader sets both on the node.
        u8(); // picking enable
        node.alphaFactor = u8() / 255.0f;
        s32(); // scope
        if (u8() != 0) {
            node.zTarget = u8();
            node.yTarget = u8();
            node.zReference = (Node) ref();
            node.yReference = (Node) ref();
        }
    }

    private Object3D ref() {
        // An index past the objects read so far, or data running out, throws
        // ArrayIndexOutOfBoundsException here, where M3G's Loader reports a malformed file with an
        // IOException.
        Object3D o = (Object3D) objects.elementAt(s32());
        if (o != null) {
            referenced.addElement(o);
        }
        return o;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int s32() {
        return u8() | u8() << 8 | u8() << 16 | u8() << 24;
    }

    private float f32() {
        return Float.intBitsToFloat(s32());
    }
}
