package app.racing;

import java.io.InputStream;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * An M3G texture made from /res/&lt;names[i]&gt;.tex, kept in a static cache by index. A .tex file is
 * u16 length (little-endian) and that many bytes of Sprite2 data; the texture is bank 0's sheet.
 * Indices 0..9 are the road and wall textures of the five track banks (2 * bank, 2 * bank + 1),
 * 10..17 the effect textures of ParticleEmitter, and from 18 on the car textures that meshes name
 * (SpriteInstance.spriteTable).
 */
public final class TextureHolder {

    static String[] names;
    static int textureCount;
    private static TextureHolder[] cache;

    Texture2D texture;
    /**
     * The Sprite2 the texture was made from, for its frame boxes.
     */
    Sprite2 sheet;

    TextureHolder() {
    }

    /**
     * Names in index order; the list is fixed, the files are made with the module's data.
     */
    static void init() {
        names = new String[38];
        String[] banks = new String[]{"beach", "chinatown", "industrial", "downtown", "latino"};

        for (int i = 0; i < 5; i++) {
            names[2 * i] = "road_" + banks[i];
            names[2 * i + 1] = "wall_" + banks[i];
        }

        for (int i = 10; i < names.length; i++) {
            names[i] = i < 18 ? "fx" + (i - 10) : "car" + (i - 18);
        }

        cache = new TextureHolder[names.length];
        textureCount = 0;
    }

    /**
     * The texture of index texIndex, repeated or clamped by wrapS and wrapT (Texture2D.WRAP_*).
     * Every caller passes kind 1 and the four flags false; they select nothing else here. A
     * missing file leaves texture null.
     */
    static TextureHolder create(int kind, int texIndex, boolean a, boolean b, int wrapS, int wrapT, boolean c, boolean d) {
        if (cache == null) {
            init();
        }

        if (cache[texIndex] != null) {
            return cache[texIndex];
        }

        TextureHolder holder = new TextureHolder();

        try {
            InputStream in = "".getClass().getResourceAsStream(GameLoader.resourcePath("/res/" + names[texIndex] + ".tex"));
            byte[] data = new byte[(in.read() & 0xFF) | (in.read() & 0xFF) << 8];

            for (int n = 0; n < data.length; ) {
                n += in.read(data, n, data.length - n);
            }

            in.close();
            Sprite2 sheet = new Sprite2();
            sheet.load(data, 0);
            holder.sheet = sheet;
            holder.texture = new Texture2D(new Image2D(Image2D.RGB, sheet.bankImages[0]));
            holder.texture.setWrapping(wrapS, wrapT);
        } catch (Exception e) {
            holder.texture = null;
        }

        cache[texIndex] = holder;
        textureCount++;
        return holder;
    }

    void release() {
        texture = null;
        sheet = null;
    }

    static void clearTextures() {
        if (cache != null) {
            for (int i = 0; i < cache.length; i++) {
                if (cache[i] != null) {
                    cache[i].release();
                }
            }
        }
    }

    static void clearCache() {
        if (cache != null) {
            for (int i = 0; i < cache.length; i++) {
                cache[i] = null;
            }
        }

        textureCount = 0;
    }
}
