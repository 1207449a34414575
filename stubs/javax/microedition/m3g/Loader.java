/*
 * Stand-in for JSR-184 javax.microedition.m3g.Loader: parses the M3G file format (sections
 * uncompressed or zlib, checksums not checked) for the object types placeholder models use:
 * header, Group, World, Camera, Background, Mesh, SkinnedMesh, Sprite3D, VertexArray,
 * VertexBuffer, TriangleStripArray, Appearance, CompositingMode, PolygonMode, Fog, Image2D,
 * Texture2D, KeyframeSequence, AnimationController, AnimationTrack. Other known types (Material,
 * Light, MorphingMesh) are skipped and read back as null; external references are refused.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10};

    private byte[] d;
    private int pos;
    private final ArrayList<Object3D> objects = new ArrayList<Object3D>();
    private final HashSet<Integer> referenced = new HashSet<Integer>();

    private Loader() {
    }

    /** Loads the M3G file in data from offset; returns its root objects (those nothing references). */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) throw new NullPointerException();
        if (offset < 0 || offset >= data.length) throw new IndexOutOfBoundsException();
        // Only M3G data is accepted here; the JSR-184 Loader also reads PNG data into an Image2D.
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (offset + i >= data.length || data[offset + i] != IDENTIFIER[i]) throw new IOException("not an M3G file");
        }
        Loader loader = new Loader();
        loader.objects.add(null);
        int p = offset + IDENTIFIER.length;
        while (p < data.length) {
            loader.d = data;
            loader.pos = p;
            int compression = loader.u8();
            int total = loader.i32(), uncompressed = loader.i32();
            if (total < 13 || p + total > data.length) throw new IOException("bad section length");
            byte[] body;
            if (compression == 0) {
                body = new byte[total - 13];
                System.arraycopy(data, p + 9, body, 0, body.length);
            } else if (compression == 1) {
                body = new byte[uncompressed];
                Inflater inflater = new Inflater();
                inflater.setInput(data, p + 9, total - 13);
                try {
                    if (inflater.inflate(body) != uncompressed) throw new IOException("bad compressed section");
                } catch (DataFormatException e) {
                    throw new IOException(e.getMessage());
                } finally {
                    inflater.end();
                }
            } else {
                throw new IOException("unknown compression " + compression);
            }
            loader.section(body);
            p += total;
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        for (int i = 2; i < loader.objects.size(); i++) {
            Object3D o = loader.objects.get(i);
            if (o != null && !loader.referenced.contains(i)) roots.add(o);
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    private void section(byte[] body) throws IOException {
        d = body;
        pos = 0;
        while (pos < body.length) {
            int type = u8(), length = i32(), end = pos + length;
            if (length < 0 || end > body.length) throw new IOException("bad object length");
            if (objects.size() == 1 && type != 0) throw new IOException("header object missing");
            // The header object's fields are skipped unread, so its version is never checked as
            // the JSR-184 Loader does.
            objects.add(type == 0 ? null : object(type));
            if (pos > end) throw new IOException("object " + type + " overruns its length");
            pos = end;
        }
    }

    private Object3D object(int type) throws IOException {
        if (type == 255) throw new IOException("external references are not supported");
        Object3D o;
        Base b = new Base();
        b.object3D();
        switch (type) {
        case 1: {
            AnimationController c = new AnimationController();
            c.speed = f32();
            c.weight = f32();
            c.setActiveInterval(i32(), i32());
            c.setPosition(f32(), i32());
            o = c;
            break;
        }
        case 2: {
            KeyframeSequence seq = (KeyframeSequence) ref(KeyframeSequence.class);
            AnimationController c = (AnimationController) ref(AnimationController.class);
            AnimationTrack t = new AnimationTrack(seq, i32());
            t.setController(c);
            o = t;
            break;
        }
        case 3: {
            Appearance a = new Appearance();
            // The layer byte is read and dropped; JSR-184 keeps it as the Appearance's rendering
            // layer.
            u8();
            a.setCompositingMode((CompositingMode) ref(CompositingMode.class));
            a.setFog((Fog) ref(Fog.class));
            a.setPolygonMode((PolygonMode) ref(PolygonMode.class));
            ref(null);
            int n = i32();
            for (int i = 0; i < n; i++) a.setTexture(i, (Texture2D) ref(Texture2D.class));
            o = a;
            break;
        }
        case 4: {
            Background bg = new Background();
            bg.setColor(argb());
            bg.setImage((Image2D) ref(Image2D.class));
            bg.setImageMode(u8(), u8());
            bg.setCrop(i32(), i32(), i32(), i32());
            // Skips the depth-clear and colour-clear flags, which the JSR-184 Loader applies to
            // the Background.
            pos += 2;
            o = bg;
            break;
        }
        case 5: {
            b.node();
            Camera c = new Camera();
            // A parallel camera's four values are taken as a perspective projection here; JSR-184
            // keeps the camera parallel.
            if (u8() == Camera.GENERIC) c.generic = floats(16);
            else c.setPerspective(f32(), f32(), f32(), f32());
            o = c;
            break;
        }
        case 6: {
            CompositingMode c = new CompositingMode();
            c.setDepthTestEnable(bool());
            c.setDepthWriteEnable(bool());
            // The colour-write and alpha-write flags skipped here, and the depth-offset factor and
            // units skipped below, are applied by the JSR-184 Loader.
            pos += 2;
            c.setBlending(u8());
            c.setAlphaThreshold(u8() / 255f);
            pos += 8;
            o = c;
            break;
        }
        case 7: {
            Fog f = new Fog();
            f.setColor(rgb());
            f.setMode(u8());
            if (f.mode == 80) f.density = f32();
            else f.setLinear(f32(), f32());
            o = f;
            break;
        }
        case 8: {
            PolygonMode m = new PolygonMode();
            m.setCulling(u8());
            m.setShading(u8());
            m.winding = u8();
            m.setTwoSidedLightingEnable(bool());
            m.localCameraLighting = bool();
            m.setPerspectiveCorrectionEnable(bool());
            o = m;
            break;
        }
        case 9: case 22: {
            b.node();
            Group g = type == 9 ? new Group() : new World();
            int n = i32();
            for (int i = 0; i < n; i++) g.addChild((Node) ref(Node.class));
            if (type == 22) {
                ((World) g).setActiveCamera((Camera) ref(Camera.class));
                ((World) g).setBackground((Background) ref(Background.class));
            }
            o = g;
            break;
        }
        case 10: {
            int format = u8();
            boolean mutable = bool();
            int w = i32(), h = i32(), bpp = Image2D.bytesPerPixel(format);
            byte[] pixels;
            if (mutable) {
                pixels = new byte[w * h * bpp];
            } else {
                byte[] palette = bytes(i32());
                pixels = bytes(i32());
                if (palette.length > 0) {
                    byte[] rgb = new byte[w * h * bpp];
                    for (int i = 0; i < w * h; i++) System.arraycopy(palette, (pixels[i] & 255) * bpp, rgb, i * bpp, bpp);
                    pixels = rgb;
                }
                if (pixels.length < w * h * bpp) throw new IOException("short Image2D");
            }
            o = new Image2D(format, w, h, mutable, pixels);
            break;
        }
        case 11: {
            int encoding = u8();
            int[] indices = null;
            int first = 0;
            switch (encoding) {
            case 0: first = i32(); break;
            case 1: first = u8(); break;
            case 2: first = u16(); break;
            case 128: case 129: case 130:
                indices = new int[i32()];
                for (int i = 0; i < indices.length; i++) indices[i] = encoding == 128 ? i32() : encoding == 129 ? u8() : u16();
                break;
            default: throw new IOException("bad index encoding " + encoding);
            }
            int[] strips = new int[i32()];
            for (int i = 0; i < strips.length; i++) strips[i] = i32();
            o = indices == null ? new TriangleStripArray(first, strips) : new TriangleStripArray(indices, strips);
            break;
        }
        case 14: case 16: {
            b.node();
            VertexBuffer vb = (VertexBuffer) ref(VertexBuffer.class);
            int n = i32();
            IndexBuffer[] ibs = new IndexBuffer[n];
            Appearance[] aps = new Appearance[n];
            for (int i = 0; i < n; i++) {
                ibs[i] = (IndexBuffer) ref(IndexBuffer.class);
                aps[i] = (Appearance) ref(Appearance.class);
            }
            if (type == 14) {
                o = new Mesh(vb, ibs, aps);
                break;
            }
            Group skeleton = (Group) ref(Group.class);
            int bones = i32();
            // Bone bindings (node, first vertex, vertex count, weight) are read past; the JSR-184
            // Loader adds each one to the SkinnedMesh as a transform.
            for (int i = 0; i < bones; i++) {
                ref(Node.class);
                pos += 12;
            }
            o = new SkinnedMesh(vb, ibs, aps, skeleton);
            break;
        }
        case 17: {
            b.transformable();
            Texture2D t = new Texture2D((Image2D) ref(Image2D.class));
            t.blendColor = rgb();
            t.setBlending(u8());
            t.setWrapping(u8(), u8());
            t.setFiltering(u8(), u8());
            o = t;
            break;
        }
        case 18: {
            b.node();
            Image2D image = (Image2D) ref(Image2D.class);
            Appearance a = (Appearance) ref(Appearance.class);
            o = new Sprite3D(bool(), image, a);
            // The four crop values are skipped; the JSR-184 Loader sets them as the sprite's crop
            // rectangle.
            pos += 16;
            break;
        }
        case 19: {
            int interpolation = u8(), repeat = u8(), encoding = u8(), duration = i32();
            int validFirst = i32(), validLast = i32(), components = i32(), count = i32();
            KeyframeSequence s = new KeyframeSequence(count, components, interpolation);
            s.setRepeatMode(repeat);
            if (duration > 0) s.setDuration(duration);
            s.validFirst = validFirst;
            s.validLast = validLast;
            float[] bias = encoding == 0 ? null : floats(components), scale = encoding == 0 ? null : floats(components);
            for (int k = 0; k < count; k++) {
                int time = i32();
                float[] v = new float[components];
                for (int i = 0; i < components; i++) {
                    v[i] = encoding == 0 ? f32() : bias[i] + scale[i] * (encoding == 1 ? u8() / 255f : u16() / 65535f);
                }
                s.setKeyframe(k, time, v);
            }
            o = s;
            break;
        }
        case 20: {
            int size = u8(), comps = u8(), encoding = u8(), count = u16();
            VertexArray a = new VertexArray(count, comps, size);
            short[] prev = new short[comps];
            for (int v = 0; v < count; v++) {
                for (int c = 0; c < comps; c++) {
                    short x = (short) (size == 1 ? (byte) u8() : u16());
                    if (encoding == 1) x = (short) (size == 1 ? (byte) (prev[c] + x) : prev[c] + x);
                    a.values[v * comps + c] = prev[c] = x;
                }
            }
            o = a;
            break;
        }
        case 21: {
            VertexBuffer vb = new VertexBuffer();
            vb.setDefaultColor(argb());
            VertexArray positions = (VertexArray) ref(VertexArray.class);
            float[] bias = floats(3);
            vb.setPositions(positions, f32(), bias);
            // The normal and colour arrays are referenced but never set on the VertexBuffer; the
            // JSR-184 Loader sets both.
            ref(VertexArray.class);
            ref(VertexArray.class);
            int n = i32();
            for (int i = 0; i < n; i++) {
                VertexArray coords = (VertexArray) ref(VertexArray.class);
                float[] tb = floats(3);
                vb.setTexCoords(i, coords, f32(), tb);
            }
            o = vb;
            break;
        }
        case 12: case 13: case 15:
            return null;
        default:
            throw new IOException("unknown object type " + type);
        }
        b.apply(o);
        return o;
    }

    /** The fields of Object3D, Transformable and Node, read before the object can be made. */
    private class Base {
        int userID;
        ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();
        Hashtable<Integer, byte[]> params;
        float[] component, general;
        boolean node, rendering, picking;
        int scope;

        void object3D() throws IOException {
            userID = i32();
            int n = i32();
            for (int i = 0; i < n; i++) tracks.add((AnimationTrack) ref(AnimationTrack.class));
            n = i32();
            if (n > 0) params = new Hashtable<Integer, byte[]>();
            for (int i = 0; i < n; i++) {
                int id = i32();
                params.put(id, bytes(i32()));
            }
        }

        void transformable() throws IOException {
            if (bool()) component = floats(10);
            if (bool()) general = floats(16);
        }

        void node() throws IOException {
            transformable();
            node = true;
            rendering = bool();
            picking = bool();
            // The alpha factor byte is dropped, so the node keeps its default; the JSR-184 Loader
            // sets it from this byte.
            u8();
            scope = i32();
            // The alignment targets and reference nodes are read past without aligning the node,
            // which the JSR-184 Loader does through setAlignment.
            if (bool()) {
                pos += 2;
                ref(Node.class);
                ref(Node.class);
            }
        }

        void apply(Object3D o) {
            o.setUserID(userID);
            o.setUserObject(params);
            for (AnimationTrack t : tracks) o.addAnimationTrack(t);
            if (o instanceof Transformable) {
                Transformable t = (Transformable) o;
                if (component != null) {
                    float[] c = component;
                    t.setTranslation(c[0], c[1], c[2]);
                    t.sx = c[3];
                    t.sy = c[4];
                    t.sz = c[5];
                    t.setOrientation(c[6], c[7], c[8], c[9]);
                }
                if (general != null) t.matrix.set(general);
            }
            if (node) {
                Node n = (Node) o;
                n.renderingEnabled = rendering;
                n.pickingEnabled = picking;
                n.scope = scope;
            }
        }
    }

    /** An object index: 0 is null; it must name an earlier object of the expected class. */
    private Object3D ref(Class<?> expected) throws IOException {
        int index = i32();
        if (index == 0) return null;
        if (index < 2 || index >= objects.size()) throw new IOException("bad object reference " + index);
        referenced.add(index);
        Object3D o = objects.get(index);
        if (o != null && expected != null && !expected.isInstance(o)) throw new IOException("reference " + index + " is not a " + expected.getSimpleName());
        return expected == null ? null : o;
    }

    private int u8() throws IOException {
        if (pos >= d.length) throw new IOException("unexpected end of data");
        return d[pos++] & 255;
    }

    private int u16() throws IOException { return u8() | u8() << 8; }

    private int i32() throws IOException { return u16() | u16() << 16; }

    private float f32() throws IOException { return Float.intBitsToFloat(i32()); }

    private boolean bool() throws IOException { return u8() != 0; }

    private int rgb() throws IOException { return u8() << 16 | u8() << 8 | u8(); }

    private int argb() throws IOException { int c = rgb(); return u8() << 24 | c; }

    private float[] floats(int n) throws IOException {
        float[] f = new float[n];
        for (int i = 0; i < n; i++) f[i] = f32();
        return f;
    }

    private byte[] bytes(int n) throws IOException {
        if (n < 0 || pos + n > d.length) throw new IOException("unexpected end of data");
        byte[] b = new byte[n];
        System.arraycopy(d, pos, b, 0, n);
        pos += n;
        return b;
    }
}
