/*
 * Keeps a static queue of timed messages and draws only its head entry as a centered, translucent
 * box with a border colored by type. push schedules each new entry to start when the previous one
 * ends. renderCentered, which a screen must call every frame, drops expired head entries, fits the
 * text to a width limit, and fades the box in and out. Nothing advances or removes entries except
 * those render calls.
 */
package melrinor.seamless.client.gui.notify;

import melrinor.seamless.client.gui.theme.SeamlessGuiTheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Lightweight centered notifications (center screen, with fade).
 *
 * Usage:
 * - SeamlessNotifications.info(class_2561)
 * - SeamlessNotifications.success(class_2561)
 * - SeamlessNotifications.error(class_2561)
 *
 * Rendering:
 * Call {@link #renderCentered(class_332, int, int)} from a Screen's render method.
 */
public final class SeamlessNotifications {

    /**
     * Default lifetime of a message, counted from its scheduled start.
     */
    private static final long DEFAULT_DURATION_MS = 2200L;
    /**
     * Length of both the fade-in and the fade-out.
     */
    private static final long FADE_MS = 200L;

    private SeamlessNotifications() {
    }

    public enum Type {
        INFO,
        SUCCESS,
        ERROR
    }

    /**
     * Shared static state with no locking. Only the head entry is drawn, so each later entry's
     * clock starts when the one before it ends.
     */
    private static final List<Entry> QUEUE = new ArrayList<>();

    public static void info(class_2561 text) {
        push(text, Type.INFO, DEFAULT_DURATION_MS);
    }

    public static void debug(class_2561 text) {
        push(text, Type.INFO, DEFAULT_DURATION_MS);
    }

    public static void success(class_2561 text) {
        push(text, Type.SUCCESS, DEFAULT_DURATION_MS);
    }

    public static void error(class_2561 text) {
        // Errors stay on screen longer than the default.
        push(text, Type.ERROR, 3000L);
    }

    public static void push(class_2561 text, Type type, long durationMs) {
        if (text == null) return;
        long start = System.currentTimeMillis();
        if (!QUEUE.isEmpty()) {
            Entry last = QUEUE.get(QUEUE.size() - 1);
            // Chains entries back to back. For example, if the last entry starts at 1000 and lasts
            // 2200, a message pushed at 1500 starts at 3200.
            start = Math.max(start, last.startMs + last.durationMs);
        }
        // The 500 ms floor leaves room for a full 200 ms fade-in and a full 200 ms fade-out.
        QUEUE.add(new Entry(text, type, start, Math.max(500L, durationMs)));
    }

    public static void renderCentered(class_332 guiGraphics, int screenWidth, int screenHeight) {
        if (QUEUE.isEmpty()) return;
        long now = System.currentTimeMillis();

        // The queue can empty here, so it is checked again before reading the head.
        cleanupExpired(now);
        if (QUEUE.isEmpty()) return;

        Entry entry = QUEUE.get(0);
        class_327 font = class_310.method_1551().field_1772;

        // Keeps the text width between 180 and 320. For example, a 200-wide screen gives max(180,
        // 120) = 180.
        int maxTextWidth = Math.min(320, Math.max(180, screenWidth - 80));
        String raw = entry.text.getString();
        String fitted = font.method_27523(raw, maxTextWidth);
        // A shorter result means the text was cut, so it is trimmed again with room for the
        // ellipsis and the ellipsis is appended.
        if (fitted.length() < raw.length()) {
            fitted = font.method_27523(raw, Math.max(0, maxTextWidth - font.method_1727("…"))) + "…";
        }
        int textW = font.method_1727(fitted);

        int padX = 12;
        int padY = 8;
        int boxW = textW + padX * 2;
        // A fixed 10-pixel text row plus 8 pixels of padding above and below gives a 26-pixel box.
        int boxH = 10 + padY * 2;

        int x1 = (screenWidth - boxW) / 2;
        int y1 = (screenHeight - boxH) / 2;
        int x2 = x1 + boxW;
        int y2 = y1 + boxH;

        float alpha = entry.alpha(now, FADE_MS);
        // A nearly invisible box, for example just after the start or just before the end, is
        // skipped entirely.
        if (alpha <= 0.01f) return;

        int bg = withAlpha(0xCC000000, alpha);
        int border = withAlpha(borderColor(entry.type), alpha);
        int textColor = withAlpha(SeamlessGuiTheme.TEXT_PRIMARY, alpha);

        // The background is filled first, then four 1-pixel strips form the border on top of it.
        guiGraphics.method_25294(x1, y1, x2, y2, bg);
        guiGraphics.method_25294(x1, y1, x2, y1 + 1, border);
        guiGraphics.method_25294(x1, y2 - 1, x2, y2, border);
        guiGraphics.method_25294(x1, y1, x1 + 1, y2, border);
        guiGraphics.method_25294(x2 - 1, y1, x2, y2, border);

        guiGraphics.method_25300(font, fitted, (x1 + x2) / 2, y1 + padY + 1, textColor);
    }

    private static int borderColor(Type type) {
        return switch (type) {
            case INFO -> SeamlessGuiTheme.ACCENT_INFO;
            case SUCCESS -> SeamlessGuiTheme.ACCENT_ONLINE;
            case ERROR -> SeamlessGuiTheme.ACCENT_OFFLINE;
        };
    }

    /**
     * Scales the color's existing alpha rather than replacing it. For example, 0xCC (204) at 0.5
     * becomes 102.
     */
    private static int withAlpha(int argb, float alpha01) {
        int a = (argb >> 24) & 0xFF;
        int na = (int) (a * alpha01);
        return (argb & 0x00FFFFFF) | ((na & 0xFF) << 24);
    }

    private static void cleanupExpired(long now) {
        Iterator<Entry> it = QUEUE.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Only leading entries are removed. The loop stops at the first live one, since start
            // times rise along the queue.
            if (now > e.startMs + e.durationMs) {
                it.remove();
            } else {
                break;
            }
        }
    }

    private static final class Entry {
        private final class_2561 text;
        private final Type type;
        private final long startMs;
        private final long durationMs;

        private Entry(class_2561 text, Type type, long startMs, long durationMs) {
            this.text = text;
            this.type = type;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }

        /**
         * Entries waiting for their turn, and entries already past their end, get 0. Inside the
         * window, alpha is the smaller of the fade-in and fade-out ramps. For example, 100 ms
         * after the start with a 200 ms fade gives 0.5.
         */
        private float alpha(long now, long fadeMs) {
            long end = startMs + durationMs;
            if (now < startMs) return 0.0f;
            if (now > end) return 0.0f;

            long age = now - startMs;
            long remaining = end - now;

            float in = fadeMs <= 0 ? 1.0f : Math.min(1.0f, (float) age / fadeMs);
            float out = fadeMs <= 0 ? 1.0f : Math.min(1.0f, (float) remaining / fadeMs);
            return Math.min(in, out);
        }
    }
}
