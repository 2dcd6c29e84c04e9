/*
 * Keeps one static "Day N" or "Night N" label and draws it as a hanging sign near the top-right of
 * the HUD, animating each change. set stores the new label and restarts a 28-step counter, and
 * render counts that counter down once per call. During the first half of the count the old sign
 * swings up and out; during the second half the new sign swings in, and after that it rests in
 * place. drawSign does the rotation and colouring, using a purple scheme in the
 * clocktower_levels:dream dimension and orange elsewhere. Nothing is drawn in the overworld.
 */
package com.example.clocktowerlevels.client;

import java.util.Locale;

import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.joml.Quaternionf;

/**
 * Small in-world style Day/Night sign.
 */
public final class DayNightSignOverlay {
    private static String current = "";
    private static String previous = "";
    /**
     * Counted down once per render call rather than per game tick, so the animation's duration in
     * time follows the frame rate.
     */
    private static int animTicks = 0;
    private static final int ANIM_TOTAL = 28;

    private DayNightSignOverlay() {}

    public static void set(String phase, int number) {
        // Trimming and lower-casing make " Night " and "NIGHT" match the same way; null counts as
        // blank.
        String p = phase == null ? "" : phase.trim().toLowerCase(Locale.ROOT);
        // Clearing still runs the animation so the old sign swings out; clearing when already
        // clear copies the blank current into previous.
        if (p.isBlank() || p.equals("clear")) {
            previous = current;
            current = "";
            animTicks = ANIM_TOTAL;
            return;
        }
        // Any phase not starting with "night" becomes a Day label, and a negative number shows as
        // 0; for example, ("night", -2) gives "Night 0".
        String label = (p.startsWith("night") ? "Night " : "Day ") + Math.max(0, number);
        // Re-sending the current label does nothing, so a repeated packet does not restart the
        // swing.
        if (label.equals(current)) return;
        previous = current;
        current = label;
        animTicks = ANIM_TOTAL;
    }

    public static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690.field_1842) return;
        // Not shown in the overworld.
        if (client.field_1687 == null || class_1937.field_25179.equals(client.field_1687.method_27983())) return;
        if ((current == null || current.isBlank()) && (previous == null || previous.isBlank())) return;

        if (animTicks > 0) {
            // With ANIM_TOTAL 28, the first call after set has elapsed 0 (outgoing t 0). At
            // elapsed 14 the incoming sign starts at t 0, and on the last animated call (elapsed
            // 27) it reaches t = 13/14 before resting at 1.
            int elapsed = ANIM_TOTAL - animTicks;
            // With no previous label, the first half falls through to the incoming branch, where t
            // is negative and clamped to 0, so the new sign waits at its swung-out start position.
            if (elapsed < ANIM_TOTAL / 2 && previous != null && !previous.isBlank()) {
                float t = elapsed / (float) (ANIM_TOTAL / 2);
                drawSign(context, previous, t, true);
            } else if (current != null && !current.isBlank()) {
                float t = (elapsed - ANIM_TOTAL / 2) / (float) (ANIM_TOTAL / 2);
                drawSign(context, current, Math.max(0f, t), false);
            }
            animTicks--;
            // previous is emptied only when the count ends, so calling set mid-animation moves the
            // then-current label into previous.
            if (animTicks <= 0) previous = "";
        } else if (current != null && !current.isBlank()) {
            drawSign(context, current, 1f, false);
        }
    }

    private static void drawSign(class_332 context, String label, float t, boolean outgoing) {
        class_310 client = class_310.method_1551();
        class_327 text = client.field_1772;
        int w = client.method_22683().method_4486();
        int signW = 146;
        int signH = 42;
        int xBase = w - signW - 18;
        int yBase = 22;
        float eased = clamp(t);
        // slide is 0 at rest and 1 fully away: outgoing signs move from 0 to 1, incoming signs
        // from 1 to 0.
        float slide = outgoing ? eased : (1f - eased);
        // At slide 1 the sign is offset 190 px right and 70 px up, which with yBase 22 places it
        // above the top of the screen.
        int x = xBase + Math.round(slide * 190f);
        int y = yBase - Math.round(slide * 70f);
        // The tilt grows with slide, up to 0.55 radians when the sign is fully away.
        float angle = (outgoing ? eased : (1f - eased)) * 0.55f;

        // Translating to the sign centre, rotating, then translating back makes the sign turn
        // about its own centre instead of the screen origin.
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + signW / 2f, y + signH / 2f, 0);
        context.method_51448().method_22907(new Quaternionf().rotateZ(angle));
        context.method_51448().method_46416(-(x + signW / 2f), -(y + signH / 2f), 0);

        boolean dream = client.field_1687 != null
                && client.field_1687.method_27983().method_29177().toString().equals("clocktower_levels:dream");
        int poleX = x + signW - 34;
        // The pole runs from the screen top down to just below the sign's top edge, so it stays
        // attached while the sign slides and tilts.
        context.method_25294(poleX, 0, poleX + 13, y + 12, dream ? 0xFF3A116D : 0xFF8B4A08);
        context.method_25294(poleX + 2, 0, poleX + 5, y + 12, dream ? 0xFFC9A7FF : 0xFFFFA12A);
        context.method_25294(x - 3, y + 4, x + signW + 3, y + signH - 2, dream ? 0xFF12071F : 0xFF1C1208);
        context.method_25294(x, y, x + signW, y + signH, dream ? 0xFF7B3CFF : 0xFFFF8A18);
        context.method_25294(x + 4, y + 4, x + signW - 4, y + 9, dream ? 0xFFC9A7FF : 0xFFFFB347);
        context.method_25294(x + 5, y + signH - 8, x + signW - 5, y + signH - 5, dream ? 0xFF3A116D : 0xFFB34A00);
        context.method_49601(x, y, signW, signH, dream ? 0xFF170021 : 0xFF3A1D00);

        // In the dream dimension the night text colours are used even for Day labels.
        boolean night = dream || label.toLowerCase(Locale.ROOT).startsWith("night");
        int colour = night ? 0xFFFFFFFF : 0xFF4A2100;
        int shadow = dream ? 0xFF2E005E : night ? 0xFF1B1B55 : 0xFFFFD06A;
        float labelScale = 1.55f;
        // Width is measured unscaled and multiplied by the same 1.55 used for drawing, so the
        // scaled label stays centred on the sign.
        int tw = Math.round(text.method_1727(label) * labelScale);
        int tx = x + (signW - tw) / 2;
        int ty = y + 14;
        context.method_51448().method_22903();
        context.method_51448().method_46416(tx, ty, 0);
        context.method_51448().method_22905(labelScale, labelScale, 1f);
        // The shadow is drawn by hand one scaled pixel down and right, before the main text, so
        // the text lies on top of it.
        context.method_51439(text, class_2561.method_43470(label), 1, 1, shadow, false);
        context.method_51439(text, class_2561.method_43470(label), 0, 0, colour, false);
        // Two pops: the first undoes the text scaling, the second undoes the rotation push made
        // earlier.
        context.method_51448().method_22909();
        context.method_51448().method_22909();
    }

    private static float clamp(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

}
