/*
 * Holds four independent overlays in static fields: a corner HUD message, a mid-left trial
 * message, a "Now Playing" toast, and a full-screen fade with centred text. Each is set by its own
 * show or start method and drawn by render on every HUD frame. Timing uses wall-clock
 * milliseconds, converting server ticks at 50 ms each, so durations do not depend on frame rate.
 * On the first frame after it expires, a timed HUD, trial or toast entry is reset to empty, and
 * the fade switches itself off once fade-in, hold and fade-out have passed. clear resets all four
 * at once.
 */
package com.example.clocktowerlevels.client;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Small client-side overlay renderer for the Dream Realm event system.
 */
public final class DreamOverlayRenderer {
    private static String hudMessage = "";
    /**
     * A value of 0 means no timed HUD message; otherwise it holds the wall-clock deadline.
     */
    private static long hudUntilMillis = 0L;

    private static String fadeText = "";
    private static long fadeStartMillis = 0L;
    private static long fadeMillisTotal = 0L;
    private static long holdMillisTotal = 0L;
    /**
     * Stays true from startFade until drawFade sees that the whole cycle has passed, or until
     * clear runs.
     */
    private static boolean fading = false;
    private static String trialHudMessage = "";
    private static long trialHudUntilMillis = 0L;
    private static String musicToastTitle = "";
    private static long musicToastUntilMillis = 0L;

    private DreamOverlayRenderer() {
    }

    public static void showHud(String message, int ticks) {
        hudMessage = message == null ? "" : message;
        if (hudMessage.isBlank() || ticks <= 0) {
            hudUntilMillis = 0L;
            return;
        }
        // For example, 40 ticks keeps the message up for 2000 ms from now.
        hudUntilMillis = System.currentTimeMillis() + ticksToMillis(ticks);
    }

    public static void startFade(String text, int fadeTicks, int holdTicks) {
        // Starting a fade always drops the corner HUD message.
        hudMessage = "";
        hudUntilMillis = 0L;

        String nextText = text == null ? "" : text;
        // The fade length is at least one tick and never below 50 ms; the hold may be 0.
        long nextFadeMillis = Math.max(50L, ticksToMillis(Math.max(1, fadeTicks)));
        long nextHoldMillis = Math.max(0L, ticksToMillis(Math.max(0, holdTicks)));

        // If the same text arrives while a fade is still running, extend the
        // hold instead of restarting the whole fade-in/hold/fade-out cycle.
        if (fading && !nextText.isBlank() && nextText.equals(fadeText)) {
            long now = System.currentTimeMillis();
            long age = now - fadeStartMillis;
            // heldSoFar is the time already spent past the fade-in, and 0 while still fading in.
            long heldSoFar = Math.max(0L, age - fadeMillisTotal);
            // For example, with a 1000 ms fade and 2000 ms hold, the same text arriving 1800 ms in
            // gives heldSoFar 800 and a new hold of 2800, so the screen stays dark 2000 ms longer.
            // The max never shortens the hold, and any new fade length is ignored.
            holdMillisTotal = Math.max(holdMillisTotal, heldSoFar + nextHoldMillis);
            return;
        }

        // Different text, or no fade running, restarts the cycle from now with a full fade-in.
        fadeText = nextText;
        fadeMillisTotal = nextFadeMillis;
        holdMillisTotal = nextHoldMillis;
        fadeStartMillis = System.currentTimeMillis();
        fading = true;
    }

    public static void showTrialHud(String message, int ticks) {
        trialHudMessage = message == null ? "" : message;
        if (trialHudMessage.isBlank() || ticks <= 0) {
            trialHudUntilMillis = 0L;
            trialHudMessage = "";
            return;
        }
        trialHudUntilMillis = System.currentTimeMillis() + ticksToMillis(ticks);
    }

    public static void showMusicToast(String title, int ticks) {
        musicToastTitle = title == null ? "" : title;
        if (musicToastTitle.isBlank() || ticks <= 0) {
            musicToastUntilMillis = 0L;
            musicToastTitle = "";
            return;
        }
        musicToastUntilMillis = System.currentTimeMillis() + ticksToMillis(ticks);
    }

    public static void clear() {
        hudMessage = "";
        hudUntilMillis = 0L;
        fadeText = "";
        fadeStartMillis = 0L;
        fadeMillisTotal = 0L;
        holdMillisTotal = 0L;
        fading = false;
        trialHudMessage = "";
        trialHudUntilMillis = 0L;
        musicToastTitle = "";
        musicToastUntilMillis = 0L;
    }

    public static void render(class_332 context, class_9779 tickCounter) {
        renderTopLayer(context);
    }

    public static void renderTopLayer(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690.field_1842) return;

        long now = System.currentTimeMillis();

        if (hudUntilMillis > now && !hudMessage.isBlank()) {
            // Tired messages are drawn much larger than other HUD text.
            float scale = isTiredMessage(hudMessage) ? 2.5f : 0.9f;
            int x = 10;
            int y = 10;
            int tw = Math.round(client.field_1772.method_1727(hudMessage) * scale);
            // Height assumes a 10 px line at scale 1; for example, a 100 px message at 2.5 gives
            // tw 250, th 25, and a box from x 6 to 268.
            int th = Math.round(10f * scale);
            context.method_25294(x - 4, y - 3, x + tw + 8, y + th + 5, 0x88000000);
            context.method_51448().method_22903();
            context.method_51448().method_46416(x, y, 0f);
            context.method_51448().method_22905(scale, scale, 1f);
            context.method_27535(client.field_1772, class_2561.method_43470(hudMessage), 0, 0, 0xFFFFFFFF);
            context.method_51448().method_22909();
        } else if (hudUntilMillis > 0L) {
            hudMessage = "";
            hudUntilMillis = 0L;
        }
        if (trialHudUntilMillis > now && !trialHudMessage.isBlank()) {
            // The trial text sits 26 px above the vertical centre, left-aligned, in a box at least
            // 124 px wide.
            int y = client.method_22683().method_4502() / 2 - 26;
            int textWidth = client.field_1772.method_1727(trialHudMessage);
            int boxRight = Math.max(124, 18 + textWidth);
            context.method_25294(6, y - 5, boxRight, y + 18, 0x88000000);
            // Any message containing "gladiator challenge", in any letter case, is drawn orange;
            // all others are lavender.
            int color = trialHudMessage.toLowerCase(Locale.ROOT).contains("gladiator challenge") ? 0xFFFFAA00 : 0xFFE6D7FF;
            context.method_27535(client.field_1772, class_2561.method_43470(trialHudMessage), 12, y, color);
        } else if (trialHudUntilMillis > 0L) {
            trialHudMessage = "";
            trialHudUntilMillis = 0L;
        }

        if (musicToastUntilMillis > now && !musicToastTitle.isBlank()) {
            drawMusicToast(context, client);
        } else if (musicToastUntilMillis > 0L) {
            musicToastTitle = "";
            musicToastUntilMillis = 0L;
        }

        // The fade goes last so its full-screen dark rectangle covers the other overlays.
        if (fading) {
            drawFade(context, client, now);
        }
    }

    private static void drawMusicToast(class_332 context, class_310 client) {
        int width = client.method_22683().method_4486();
        // Long song names are truncated to a single line.
        int maxTextWidth = Math.max(120, Math.min(300, width - 60));
        String header = "Now Playing:";
        String song = fitText(client.field_1772, musicToastTitle, maxTextWidth);
        int headerWidth = client.field_1772.method_1727(header);
        int songWidth = client.field_1772.method_1727(song);
        // The box is 34 px wider than the wider of the two lines, and x stays at least 8 px from
        // the left edge.
        int boxWidth = Math.max(headerWidth, songWidth) + 34;
        int boxHeight = 38;
        int x = Math.max(8, (width - boxWidth) / 2);
        int y = 18;
        context.method_25294(x, y, x + boxWidth, y + boxHeight, 0x99000000);
        context.method_49601(x, y, boxWidth, boxHeight, 0x66FFFFFF);
        context.method_27534(client.field_1772, class_2561.method_43470(header), x + boxWidth / 2, y + 7, 0xFFFFD54A);
        context.method_27534(client.field_1772, class_2561.method_43470(song), x + boxWidth / 2, y + 21, 0xFFD9A7FF);
    }

    private static String fitText(class_327 renderer, String text, int maxWidth) {
        if (renderer.method_1727(text) <= maxWidth) return text;
        String suffix = "…";
        String shortened = text;
        // Removes one character at a time until the text plus the ellipsis fits, always keeping at
        // least one character.
        while (shortened.length() > 1 && renderer.method_1727(shortened + suffix) > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        return shortened + suffix;
    }

    private static boolean isTiredMessage(String message) {
        if (message == null) return false;
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("feel tired") || lower.contains("begin to feel tired") || lower.contains("start to feel tired");
    }

    private static void drawFade(class_332 context, class_310 client, long now) {
        long age = now - fadeStartMillis;
        // Total is fade-in plus hold plus fade-out; for example, 1000 + 2000 + 1000 = 4000 ms.
        long total = fadeMillisTotal * 2L + holdMillisTotal;
        if (age > total) {
            fading = false;
            return;
        }

        float alpha;
        if (age <= fadeMillisTotal) {
            // The fades are linear: in the 4000 ms example, alpha is 0.5 at 500 ms and again at
            // 3500 ms.
            alpha = age / (float) fadeMillisTotal;
        } else if (age <= fadeMillisTotal + holdMillisTotal) {
            alpha = 1.0f;
        } else {
            alpha = 1.0f - ((age - fadeMillisTotal - holdMillisTotal) / (float) fadeMillisTotal);
        }
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));
        int a = Math.round(alpha * 255.0f);
        int w = client.method_22683().method_4486();
        int h = client.method_22683().method_4502();
        // alpha is placed in the top byte of a black ARGB colour; for example, alpha 0.5 gives 128
        // << 24.
        context.method_25294(0, 0, w, h, a << 24);

        // Text appears only once the screen is more than a quarter dark, then fades in as alpha
        // goes from 0.25 to 1; for example, alpha 0.625 gives a text alpha of 128.
        if (alpha > 0.25f && !fadeText.isBlank()) {
            int colorAlpha = Math.round(Math.min(1.0f, (alpha - 0.25f) / 0.75f) * 255.0f);
            int color = (colorAlpha << 24) | 0xFFFFFF;
            context.method_27534(client.field_1772, class_2561.method_43470(fadeText), w / 2, h / 2 - 28, color);
        }
    }

    private static long ticksToMillis(int ticks) {
        // Negative ticks count as 0; 20 ticks give 1000 ms.
        return Math.max(0L, ticks) * 50L;
    }
}
