// Stand-in for Minecraft's DrawContext (class_332): records drawn text, counts fills and loads textures instead of rendering.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class class_332 {
    /** One piece of text drawn at (x, y), left edge. */
    public record TextEntry(int x, int y, String text) {
    }

    public final List<TextEntry> texts = new ArrayList<>();
    public int fills;

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        fills++;
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        texts.add(new TextEntry(centerX - renderer.method_1727(text) / 2, y, text));
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        texts.add(new TextEntry(x, y, text));
        return x + renderer.method_1727(text);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return method_25303(renderer, text.getString(), x, y, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    /** Textures drawn that the resources lack or cannot decode; the game draws its missing-texture pattern for them. */
    public final List<String> missingTextures = new ArrayList<>();

    /** Loads the texture from assets/NAMESPACE/PATH, as the game's texture manager would. */
    public void method_70845(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             float textureWidth, float textureHeight) {
        try (InputStream in = class_332.class.getResourceAsStream("/assets/" + texture.getNamespace() + "/" + texture.getPath())) {
            if (in == null || ImageIO.read(in) == null) missingTextures.add(texture.toString());
        } catch (IOException e) {
            missingTextures.add(texture.toString());
        }
    }
}
