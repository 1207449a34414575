/*
 * Loads and caches the game's images, meshes, textures and animation tracks in static tables
 * shared by the whole program. The constructor reads a record file through AttributeReader with
 * itself as listener, so onTable runs for each record: image records fill images, and mesh records
 * load M3G meshes, some textured from those images, into models. A textured mesh finds its image
 * only if that image's record was handled earlier. loadAnimations then reads keyframe tracks and
 * two animation blobs, and drops the images already turned into textures. At run time getMesh and
 * recycleMesh share a mesh pool, buildTexture and buildTexture2 share a small texture cache, and
 * update feeds queued units their models.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

import main.CoreMessageHandler;
import main.GameCanvas;

public final class GraphicsCache implements DataListener {
    /**
     * Prototype tracks indexed by their position in the track file; callers get duplicates through
     * getAnimationTrack.
     */
    private static AnimationTrack[] tracks;
    /**
     * Maps Short ids to Image; entries are removed once turned into textures, by loadAnimations
     * and getCachedImage2D.
     */
    public static Hashtable images = new Hashtable();
    /**
     * Template meshes keyed by their Integer user ID; getMesh hands out duplicates, never the
     * template.
     */
    private static Hashtable models = new Hashtable();

    public static GraphicsCache instance;
    /**
     * Indexed directly by texture id, so getCachedImage2D accepts only ids 0 to 3.
     */
    private static Image2D[] cachedImage2Ds = new Image2D[4];

    public GraphicsCache(GameCanvas inst) {
        // The reader calls back into this object, so onTable runs during construction; an
        // IOException is printed and instance is still assigned.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/a.xmld"));
        AttributeReader tp = new AttributeReader();
        try {
            tp.readAttributes(dis, this);
            dis.close();
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        instance = this;
    }

    /**
     * Record fields are keyed by Byte values; types -128 and -127 are ignored, -125 only logs,
     * -126 is an image record and -124 a mesh record.
     */
    public final void onTable(byte type, Hashtable record) {
        if(type != -128) {
            if(type == -127) {
            } else if(type == -126) {
                // Image record: path under key -128, id under key -127.
                String path = (String) record.get(new Byte((byte) -128));
                Short imageId = (Short) record.get(new Byte((byte) -127));
                Image image = loadImage(path);
                images.put(imageId, image);
            } else if(type == -125) {
            	ResourceUtil.log("m");
            } else if(type == -124) {
                // Mesh record: mode under key -126, file name under -127, texture id under -128;
                // mode 0 loads untextured, 1 with an RGBA texture, 2 with an RGB texture, and any
                // other mode yields no mesh.
                Byte mode = (Byte) record.get(new Byte((byte) -126));
                String meshName = (String) record.get(new Byte((byte) -127));
                Short texId = (Short) record.get(new Byte((byte) -128));
                if(meshName != null) {
                    Mesh mesh = null;
                    if(mode.byteValue() == 0)
                        mesh = loadMesh(meshName);
                    else if(mode.byteValue() == 1)
                        mesh = loadMeshWithTexture(meshName, texId.shortValue());
                    else if(mode.byteValue() == 2)
                        mesh = loadMeshWithRgbTexture(meshName, texId.shortValue());
                    if(mesh != null) {
                        // Meshes are keyed by the user ID stored in the M3G file, not by a record
                        // field; on a repeated ID a notice is printed and the later mesh replaces
                        // the earlier one.
                        Integer meshId = new Integer(mesh.getUserID());
                        if(models.containsKey(meshId))
                            System.out.println("Модель существует:" + meshId + " " + meshName);
                        models.put(meshId, mesh);
                    }
                }
            }
        }
    }

    /**
     * Each track in the file is an int count of tracks, then per track a byte interpolation kind,
     * int duration, byte target property, byte repeat mode, short keyframe count and byte
     * component count, followed per keyframe by an int time and that many floats.
     */
    public final void loadAnimations() {
        try {
        	InputStream tracksStream = getClass().getResourceAsStream("/aa.kfm");
        	DataInputStream dis = new DataInputStream(tracksStream);
            int trackCount = dis.readInt();
            tracks = new AnimationTrack[trackCount];
            for(int i = 0; i < trackCount; i++) {
                int type = 0;
                byte byteType = dis.readByte();
                int duration = dis.readInt();
                byte targetProperty = dis.readByte();
                byte repeatBehaviour = dis.readByte();
                short keyframeCount = dis.readShort();
                byte componentCount = dis.readByte();

                // Codes 0 to 4 become the KeyframeSequence interpolation constants 176 to 180; any
                // other code leaves 0.
                switch(byteType) {
                case 0: // '\0'
                    type = 176;
                    break;

                case 1: // '\001'
                    type = 177;
                    break;

                case 2: // '\002'
                    type = 178;
                    break;

                case 3: // '\003'
                    type = 179;
                    break;

                case 4: // '\004'
                    type = 180;
                    break;
                }

                KeyframeSequence keyframeSequence = new KeyframeSequence(keyframeCount, componentCount, type);
                byte selector = repeatBehaviour;
                type = 0;
                // Code 0 gives CONSTANT and 1 gives LOOP; any other code passes 0 to
                // setRepeatMode.
                switch(selector) {
                case 0: // '\0'
                    type = KeyframeSequence.CONSTANT;
                    break;

                case 1: // '\001'
                    type = KeyframeSequence.LOOP;
                    break;
                }
                keyframeSequence.setRepeatMode(type);
                keyframeSequence.setDuration(duration);
                for(int keyIndex = 0; keyIndex < keyframeCount; keyIndex++) {
                    int time = dis.readInt();
                    float values[] = new float[componentCount];
                    for(int c = 0; c < values.length; c++)
                        values[c] = dis.readFloat();

                    keyframeSequence.setKeyframe(keyIndex, time, values);
                }

                selector = targetProperty;
                type = 0;
                // Codes 0 to 20 map to the AnimationTrack property constants 256 to 276; any other
                // code falls back to 268, the same value as code 12.
                switch(selector) {
                case 0: // '\0'
                    type = 256;
                    break;

                case 1: // '\001'
                    type = 257;
                    break;

                case 2: // '\002'
                    type = 258;
                    break;

                case 3: // '\003'
                    type = 259;
                    break;

                case 4: // '\004'
                    type = 260;
                    break;

                case 5: // '\005'
                    type = 261;
                    break;

                case 6: // '\006'
                    type = 262;
                    break;

                case 7: // '\007'
                    type = 263;
                    break;

                case 8: // '\b'
                    type = 264;
                    break;

                case 9: // '\t'
                    type = 265;
                    break;

                case 10: // '\n'
                    type = 266;
                    break;

                case 11: // '\013'
                    type = 267;
                    break;

                case 12: // '\f'
                    type = 268;
                    break;

                case 13: // '\r'
                    type = 269;
                    break;

                case 14: // '\016'
                    type = 270;
                    break;

                case 15: // '\017'
                    type = 271;
                    break;

                case 16: // '\020'
                    type = 272;
                    break;

                case 17: // '\021'
                    type = 273;
                    break;

                case 18: // '\022'
                    type = 274;
                    break;

                case 19: // '\023'
                    type = 275;
                    break;

                case 20: // '\024'
                    type = 276;
                    break;

                default:
                    type = 268;
                    break;
                }
                AnimationTrack animationTrack = new AnimationTrack(keyframeSequence, type);
                // The negated index ties a track to its slot; getAnimationTrack sets the same ID
                // on duplicates, so track 0 has ID 0.
                animationTrack.setUserID(-i);
                tracks[i] = animationTrack;
            }
            dis.close();

        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        // Both animation blobs load even when reading the track file failed.
        loadAnimData();
        loadSecondaryAnimData();
        // release source images that were already turned into textures
        for(int j = loadedKeys.size(); j > 0 && !loadedKeys.isEmpty(); j--) {
            Short key = (Short) loadedKeys.get(0);
            images.remove(key);
            loadedKeys.removeAt(0);
        }
    }

    public static Image2D makeImage2D(int texId) {
        Short key = new Short((short) texId);
        // RGBA keeps the source image's alpha, unlike makeRgbImage2D.
        Image img = (Image) images.get(key);
        // The image comes from the table filled by image records, so this only works while that
        // id has not been removed.
        return new Image2D(Image2D.RGBA, img);
    }

    public static Image2D makeRgbImage2D(int texId) {
        Short key = new Short((short) texId);
        Image img = (Image) images.get(key);
        return new Image2D(Image2D.RGB, img);
    }

    /**
     * The source image is removed after the first build, so the first call for an id must come
     * while that image is still present; later calls return the cached Image2D.
     */
    public static Image2D getCachedImage2D(int texId) {
    	if (cachedImage2Ds[texId] == null)
    	{    	  
    	  cachedImage2Ds[texId] = makeRgbImage2D(texId);
          images.remove(new Short((short) texId));
    	}
      return cachedImage2Ds[texId];
    }

    // renders a signed number with sprite digits; type 0 draws a single sprite
    public static Image buildNumberImage(int number, int type) {
        String s = "";
        // Positive numbers get a leading '+', zero and negatives do not, so 0 gives "0" and -7
        // gives "-7".
        if(number > 0)
            s = "+" + number;
        else
            s = number + "";
        // Sprite index is spriteBase + startId + digit, where '0'..'9' give 0..9 and '-' and
        // '+' give 10. For example, type 1 and number 25 give "+25", a 3 x 14 = 42 by 12 image,
        // with sprites at base + 22 + {10, 2, 5}.
        int startId = 33;
        // Type 0 uses 1, type 1 uses 22, type 2 uses 2, and every other type, including 4, uses
        // 33.
        if(type == 0)
            startId = 1;
        else
        if(type == 1)
            startId = 22;
        else
        if(type == 2)
            startId = 2;
        // Type 0 is a single 42 by 23 image holding one sprite; other types get 14 pixels per
        // character and 12 rows, or 21 rows plus 85 extra columns for a leading sprite when type
        // is 4.
        int digitCount = 1;
        int digitWidth = 42;
        int height = 23;
        if(type != 0) {
            digitCount = s.length();
            digitWidth = 14;
            height = 12;
            if(type == 4)
                height = 21;
        }
        Image img2 = Image.createImage(digitCount * digitWidth + (type != 4 ? 0 : 85), height);
        Graphics buffG = img2.getGraphics();
        // The whole image is filled with 0xf800f8 before any sprite is drawn.
        buffG.setColor(0xf800f8);
        buffG.fillRect(0, 0, buffG.getClipWidth(), buffG.getClipHeight());
        Graphics g = img2.getGraphics();
        if(type != 0) {
            int x = 0;
            int y = 0;
            if(type == 4) {
                g.drawImage(GameCanvas.sprites.getSprite(ResourceUtil.spriteBase + 64).image, 0, 0, 20);
                x += 85;
                y = 4;
            }
            // Characters advance 10 pixels though each slot is 14 wide; for type 4 and number 7,
            // "+7" makes a 113 by 21 image, the '+' is skipped but still advances, so '7' lands at
            // x 95, y 4 with sprite base + 33 + 7.
            for(int index = 0; index < digitCount; index++) {
                char c = s.charAt(index);
                int digit = c - 48;
                boolean visible = true;
                switch(c) {
                case 45: // '-'
                    digit = 10;
                    break;

                case 43: // '+'
                    if(type == 4)
                        visible = false;
                    else
                        digit = 10;
                    break;
                }
                if(!visible)
                    continue;
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + digit + startId, x + index * 10, y, 0);
            }

        } else {
            g.drawImage(GameCanvas.sprites.getSprite(ResourceUtil.spriteBase + startId).image, 0, 0, 20);
        }
        return img2;
    }

    public static Mesh getMesh(int modelId) {
        Mesh mesh = null;
        // A pooled mesh with the same user ID is reused and taken out of the pool first; only when
        // none is found is the template duplicated, and an unknown ID prints a notice and returns
        // null.
        int needle = 0;
        for(int k = meshPool.size(); needle < k; needle++) {
            Mesh record = (Mesh) meshPool.get(needle);
            if(record.getUserID() != modelId)
                continue;
            mesh = record;
            meshPool.removeAt(needle);
            break;
        }

        if(mesh == null) {
            Integer modelID = new Integer(modelId);
            Mesh model = (Mesh) models.get(modelID);

            if(model != null) {
                System.currentTimeMillis();
                mesh = (Mesh) model.duplicate();
                mesh.getVertexBuffer().setDefaultColor(CoreMessageHandler.defaultVertexColor);
                mesh.setRenderingEnable(true);
            } else {
                System.out.println("Не мог найти модель =" + modelId);
                return null;
            }
        } else {
            mesh.getVertexBuffer().setDefaultColor(CoreMessageHandler.defaultVertexColor);
            mesh.setRenderingEnable(true);
        }
        return mesh;
    }

    public final void onInit() {
    }

    /**
     * Emptying textureByKey means meshes share one Texture2D per id only within a single load.
     */
    public final void onFinish() {
        textureByKey.clear();
    }

    public final void onString(byte b, Object obj) {
    }

    public final void onByte(byte b) {
    }

    /**
     * Both texture builders draw into one 32 by 32 buffer, so each build overwrites the previous
     * contents.
     */
    private static final short MESHBUFF_WIDTH = 32;
    /**
     * Each rectangle is x, y, width, height in the buffer; together the four span the 32 by 32
     * buffer, and where the second and third meet they overlap in one column, which the later draw
     * covers.
     */
    private static final short[] FOG_RECT = {0, 0, 13, 12};
    private static final short[] TABLE_RECT = {0, 12, 14, 20};
    private static final short[] MAIN_MENU_RECT = {13, 0, 19, 18};
    private static final short[] LAYER_RIGHT_RECT = {14, 18, 18, 14};
    private Image buffer = Image.createImage(MESHBUFF_WIDTH, MESHBUFF_WIDTH);
    private Graphics bufferGraphics = buffer.getGraphics();

    public final Texture2D buildTexture(short[] tileData) {
        StringBuffer tsb = new StringBuffer();
        // The key joins tileData[0], [2], [6] and [1] with nothing between them; values 1, 0, 3
        // and 2 give "1032".
        tsb.append(tileData[0]).append("").append(tileData[2]).append("").append(tileData[6]).append("").append(tileData[1]);
        Texture2D texture2d = findTexture(tsb.toString());
        // A cache hit returns at once; findTexture has already moved it to the most recent end.
        if(texture2d != null) return texture2d;
        Image layer_image = (Image) images.get(new Short((short) 16));
        // Each source is a horizontal strip where the tile index times the region width picks the
        // column; tileData[0] of 2 reads from x 26 of image 16, and anchor 20 is TOP | LEFT.
        bufferGraphics.drawRegion(layer_image, tileData[0] * FOG_RECT[2], 0, FOG_RECT[2], FOG_RECT[3], 0, FOG_RECT[0], FOG_RECT[1], 20);
        Image rend_image = (Image) images.get(new Short((short) 15));
        bufferGraphics.drawRegion(rend_image, tileData[2] * TABLE_RECT[2], 0, TABLE_RECT[2], TABLE_RECT[3], 0, TABLE_RECT[0], TABLE_RECT[1], 20);
        Image layer_image_sn = (Image) images.get(new Short((short) 18));
        bufferGraphics.drawRegion(layer_image_sn, tileData[6] * MAIN_MENU_RECT[2], 0, MAIN_MENU_RECT[2], MAIN_MENU_RECT[3], 0, MAIN_MENU_RECT[0], MAIN_MENU_RECT[1], 20);
        Image layer_image_fs = (Image) images.get(new Short((short) 17));
        bufferGraphics.drawRegion(layer_image_fs, tileData[1] * LAYER_RIGHT_RECT[2], 0, LAYER_RIGHT_RECT[2], LAYER_RIGHT_RECT[3], 0, LAYER_RIGHT_RECT[0], LAYER_RIGHT_RECT[1], 20);
        texture2d = new Texture2D(new Image2D(Image2D.RGB, buffer));
        // 228 is Texture2D.FUNC_REPLACE, and the key string is stored as the user object so
        // findTexture can match it later.
        texture2d.setBlending(228);
        texture2d.setUserObject(tsb.toString());
        cacheTexture(texture2d);
        return texture2d;
    }

    public final Texture2D buildTexture2(short[] tileData) {
        StringBuffer tsb = new StringBuffer();
        // Same composition with tileData[4], [5], [6] and [7]; both builders share one cache, so
        // equal keys return the same texture from either.
        tsb.append(tileData[4]).append("").append(tileData[5]).append("").append(tileData[6]).append("").append(tileData[7]);
        Texture2D texture2d = findTexture(tsb.toString());
        if(texture2d != null) return texture2d;

        Image layer_image = (Image) images.get(new Short((short) 16));
        bufferGraphics.drawRegion(layer_image, tileData[4] * FOG_RECT[2], 0, FOG_RECT[2], FOG_RECT[3], 0, FOG_RECT[0], FOG_RECT[1], 20);
        Image rend_image = (Image) images.get(new Short((short) 15));
        bufferGraphics.drawRegion(rend_image, tileData[5] * TABLE_RECT[2], 0, TABLE_RECT[2], TABLE_RECT[3], 0, TABLE_RECT[0], TABLE_RECT[1], 20);
        Image layer_image_sn = (Image) images.get(new Short((short) 18));
        bufferGraphics.drawRegion(layer_image_sn, tileData[6] * MAIN_MENU_RECT[2], 0, MAIN_MENU_RECT[2], MAIN_MENU_RECT[3], 0, MAIN_MENU_RECT[0], MAIN_MENU_RECT[1], 20);
        Image layer_image_fs = (Image) images.get(new Short((short) 17));
        bufferGraphics.drawRegion(layer_image_fs, tileData[7] * LAYER_RIGHT_RECT[2], 0, LAYER_RIGHT_RECT[2], LAYER_RIGHT_RECT[3], 0, LAYER_RIGHT_RECT[0], LAYER_RIGHT_RECT[1], 20);
        texture2d = new Texture2D(new Image2D(Image2D.RGB, buffer));
        texture2d.setBlending(228);
        texture2d.setUserObject(tsb.toString());
        cacheTexture(texture2d);
        return texture2d;
    }

    private static Image loadImage(String s) {
        Image image = null;
        try {
            // A failure is printed and null is returned.
            image = ResourceUtil.loadImage(s);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }

    /**
     * Recycled meshes, oldest first, capped at cachedMeshSize.
     */
    public static ObjectList meshPool = new ObjectList();
    /**
     * Ordered oldest to newest; because hits move to the end, trimming from the front drops the
     * least recently used texture.
     */
    private static ObjectList textureCache = new ObjectList();
    /**
     * Queue of GameUnit objects consumed by update.
     */
    public static ObjectList pendingUnits = new ObjectList();
    private static int cachedMeshSize = 30;
    private static int cachedTextureSize = 15;

    private static Texture2D findTexture(String id) {
        for(int l = 0, i1 = textureCache.size(); l < i1; l++) {
            Texture2D texture2d = (Texture2D) textureCache.get(l);
            if(texture2d.getUserObject().equals(id)) {
                textureCache.removeAt(l);
                textureCache.add(texture2d);
                return texture2d;
            }
        }
        return null;
    }

    public static void recycleMesh(Mesh mesh) {
        // Meshes with IDs 50000 and 50001 are never pooled.
        if(mesh.getUserID() == 50000 || mesh.getUserID() == 50001) return;
        meshPool.add(mesh);
        // Position and rotation are reset so the next getMesh caller starts from the origin with
        // no turn; beyond 30 entries the oldest are dropped.
        mesh.setTranslation(0.0F, 0.0F, 0.0F);
        mesh.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
        for(; meshPool.size() > cachedMeshSize; meshPool.removeAt(0));
    }

    private static void cacheTexture(Texture2D texture2d) {
        // Textures without a key, or with a key already cached, are not added; past 15 entries the
        // oldest are dropped.
        if(texture2d == null || texture2d.getUserObject() == null) return;
        for(int l = 0; l < textureCache.size(); l++) {
            Texture2D texture2d1 = (Texture2D) textureCache.get(l);
            if(texture2d1.getUserObject().equals(texture2d.getUserObject())) {
                return;
            }
        }

        textureCache.add(texture2d);
        for(; textureCache.size() > cachedTextureSize; textureCache.removeAt(0));
    }

    // processes one queued object every third frame
    public static void update(int frameNo) {
    	// An empty queue returns before the frame test, and a unit is taken only on frames
    	// divisible by 3, such as 0, 3 and 6.
    	if (pendingUnits.isEmpty())
			return;
		if (frameNo % 3 != 0)
			return;
		GameUnit unit = (GameUnit) pendingUnits.get(0);
        pendingUnits.removeAt(0);
        unit.setModel(unit.modelKey);
        // Pending stats are applied once and then cleared so a later pass won't apply them again.
        if (unit.statsData != null) {
          unit.applyStatus(unit.statsData);
          unit.statsData = null;
        }

        unit.handleEvent(30, null, null);
        unit.setFog(TerrainRenderer.getFog());

    }

    private static Mesh loadMesh(String modelPath) {
        Mesh mesh = null;

        try {
            // Only the first object the loader returns is used; a failed load leaves null, which
            // onTable skips.
            mesh = (Mesh) Loader.load(ResourceUtil.readBytes(modelPath), 0)[0];
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        if(mesh != null) {
            mesh.setPickingEnable(false);
            // Opaque red default color, picking off, and a 0.72 scale for r0 to r5, 0.5 for every
            // other model.
            mesh.getVertexBuffer().setDefaultColor(0xffff0000);
            if(modelPath.equals("r0.m3g") || modelPath.equals("r1.m3g") || modelPath.equals("r2.m3g") || modelPath.equals("r3.m3g") || modelPath.equals("r4.m3g") || modelPath.equals("r5.m3g"))
                mesh.scale(0.72F, 0.72F, 0.72F);
            else
                mesh.scale(0.5F, 0.5F, 0.5F);
        }

        return mesh;
    }

    private static Mesh loadMeshWithTexture(String modelPath, short texId) {
        Mesh mesh = null;
        try {
            mesh = (Mesh) Loader.load(ResourceUtil.readBytes(modelPath), 0)[0];

        } catch(Exception exception) {
            exception.printStackTrace();
        }

        mesh.getVertexBuffer().setDefaultColor(0xffff0000);
        Appearance appearance = mesh.getAppearance(0);
        Texture2D texture2d = null;
        // textureByKey lets every mesh using the same id share one Texture2D until onFinish clears
        // it.
        texture2d = (Texture2D) textureByKey.get(new Short(texId));
        if(texture2d == null) {
            texture2d = new Texture2D(makeImage2D(texId));
            textureByKey.put(new Short(texId), texture2d);
        }
        appearance.setTexture(0, texture2d);
        // Recording the id lets loadAnimations free the source image later.
        loadedKeys.add(new Short(texId));
        mesh.scale(0.5F, 0.5F, 0.5F);
        return mesh;
    }

    private static Mesh loadMeshWithRgbTexture(String modelPath, short texId) {
        Mesh mesh = null;
        try {
            mesh = (Mesh) Loader.load(ResourceUtil.readBytes(modelPath), 0)[0];

        } catch(Exception exception) {
            exception.printStackTrace();
        }

        mesh.getVertexBuffer().setDefaultColor(0xffff0000);
        Appearance appearance = mesh.getAppearance(0);
        Texture2D texture2d = null;
        texture2d = (Texture2D) textureByKey.get(new Short(texId));
        if(texture2d == null) {
            texture2d = new Texture2D(makeRgbImage2D(texId));
            textureByKey.put(new Short(texId), texture2d);
        }
        appearance.setTexture(0, texture2d);
        loadedKeys.add(new Short(texId));
        mesh.scale(0.5F, 0.5F, 0.5F);
        return mesh;
    }

    public static AnimationTrack getAnimationTrack(int index) {
        // The stored prototype is never handed out; each caller gets its own duplicate with the ID
        // reset to the negated index.
        AnimationTrack animationtrack = (AnimationTrack) tracks[index].duplicate();
        animationtrack.setUserID(-index);
        return animationtrack;
    }

    private static ObjectList loadedKeys = new ObjectList();
    private static Hashtable textureByKey = new Hashtable();

    private void loadAnimData() {
        try {
            InputStream is_offsets = getClass().getResourceAsStream("/aa.anim");
            DataInputStream dis = new DataInputStream(is_offsets);
            // The file is an int count, that many int offsets, then the rest of the bytes, sized
            // by available(), all handed to the AnimationManager singleton.
            int count = dis.readInt();
            int[] fileOffsets = new int[count];
            for(int j = 0; j < count; j++)
                fileOffsets[j] = dis.readInt();
            int size = dis.available();

            byte[] data = new byte[size];

            dis.readFully(data);
            dis.close();

            AnimationManager.getInstance().offsets = fileOffsets;
            AnimationManager.getInstance().data = data;
       } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    private void loadSecondaryAnimData() {
        try {
           InputStream is_offsets = getClass().getResourceAsStream("/aa.anim1");
           DataInputStream dis2 = new DataInputStream(is_offsets);
           // Same layout as loadAnimData, read from its own file and handed to the ResourceTable
           // singleton.
           int count2 = dis2.readInt();
           int[] fileOffsets2 = new int[count2];
           for(int j2 = 0; j2 < count2; j2++)
               fileOffsets2[j2] = dis2.readInt();
           int size2 = dis2.available();

           byte[] data2 = new byte[size2];

           dis2.readFully(data2);
           dis2.close();

           ResourceTable.getInstance().offsets = fileOffsets2;
           ResourceTable.getInstance().data = data2;
       } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
}
