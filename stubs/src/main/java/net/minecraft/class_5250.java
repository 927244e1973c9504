// Stand-in for Minecraft's MutableText (class_5250): a literal, or a key resolved through a loaded language file.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class class_5250 implements class_2561 {
    /** The game's own strings, from its lang file; class_2561.loadLanguage adds the mod's. */
    static final Map<String, String> LANGUAGE = new HashMap<>();

    static {
        try (InputStream lang = class_5250.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            class_2561.loadLanguage(lang);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final String literal;
    private final String key;
    private final Object[] args;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public class_5250 method_27692(class_124 formatting) {
        // The formatting is ignored and no style is kept, unlike Minecraft, which applies it to
        // the text's style.
        return this;
    }

    @Override
    public String getString() {
        if (key == null) return literal;
        String format = LANGUAGE.getOrDefault(key, key);
        if (args.length == 0) return format;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        }
        try {
            return String.format(format, resolved);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
