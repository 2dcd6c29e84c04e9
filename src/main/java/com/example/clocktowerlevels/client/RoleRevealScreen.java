/*
 * Shows one role card over the whole window: a fixed header, the role name, an optional uppercased
 * category and up to five wrapped description lines, each drawn centred by scaling the text
 * matrix. The category string sets the colour and both text sizes through substring checks, so one
 * value styles the whole card. A tick counter closes the card after a fixed time, and a left click
 * closes it sooner.
 */
package com.example.clocktowerlevels.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Big centred full-screen role card. */
public final class RoleRevealScreen extends class_437 {
    private final String category;
    private final String roleName;
    private final String description;
    /**
     * Counts ticks since opening; only the auto-close check reads it.
     */
    private int ticks;

    /**
     * Nulls are replaced so the render and scale methods can call string methods without checks; a
     * null or blank role name shows as "Unknown", while an empty category only hides the category
     * line.
     */
    public RoleRevealScreen(String category, String roleName, String description) {
        super(class_2561.method_43470("Role Reveal"));
        this.category = category == null ? "" : category;
        this.roleName = roleName == null || roleName.isBlank() ? "Unknown" : roleName;
        this.description = description == null ? "" : description;
    }

    @Override
    public void method_25393() {
        this.ticks++;
        // Closes itself after 19 seconds.
        if (this.ticks > 20 * 19 && this.field_22787 != null && this.field_22787.field_1755 == this) {
            this.method_25419();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The backdrop is filled first so every later draw lands on top of it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFA000000);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int roleColor = colourForCategory();
        // The header sits at height/42 but never above 10 px; a height of 480 gives max(10, 11) =
        // 11.
        int titleY = Math.max(10, this.field_22790 / 42);

        drawCenteredScaled(
                context,
            class_2561.method_43470("Blood on the Clocktower").method_27692(class_124.field_1067),
                centerX,
                titleY,
            6.35f,
                0xFFC00000
        );

        drawCenteredScaled(
                context,
                class_2561.method_43470(this.roleName).method_27692(class_124.field_1067),
                centerX,
                centerY - 58,
                roleScale(),
            roleColor
        );

        if (!this.category.isBlank()) {
            drawCenteredScaled(
                    context,
                class_2561.method_43470(this.category.toUpperCase(Locale.ROOT)).method_27692(class_124.field_1067),
                    centerX,
                    centerY + 22,
                categoryScale(),
                roleColor
            );
        }

        // The wrap width is divided by the 1.35 text scale because wrapping measures unscaled
        // text: an 854-px window gives min(720, 764) = 720, so lines wrap at 533 units and fill
        // about 720 px once scaled.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(this.description).method_27692(class_124.field_1068), (int) (Math.min(720, this.field_22789 - 90) / 1.35f));
        int y = centerY + 128;
        // At most five lines are drawn, 20 px apart from 128 px below centre; any further lines
        // are not drawn.
        for (int i = 0; i < Math.min(lines.size(), 5); i++) {
            drawCenteredScaled(context, lines.get(i), centerX, y + i * 20, 1.35f, 0xFFFFFFFF);
        }

        // The parent render runs last, so anything it draws goes over the card.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * "demon" is tested before "minion", so a category containing both gets the demon size;
     * categoryScale and colourForCategory test in the same order.
     */
    private float roleScale() {
        String c = this.category.toLowerCase(Locale.ROOT);
        if (c.contains("demon")) {
            return 5.35f;
        }
        if (c.contains("minion")) {
            return 4.45f;
        }
        return 4.15f;
    }

    private float categoryScale() {
        String c = this.category.toLowerCase(Locale.ROOT);
        if (c.contains("demon")) {
            return 2.65f;
        }
        if (c.contains("minion")) {
            return 2.45f;
        }
        return 2.30f;
    }

    /**
     * Scaling the matrix also scales coordinates, so the target point is divided first: centre 320
     * at scale 4.15 becomes 77, which lands near 320 once scaled. Push and pop keep the scale out
     * of later draws.
     */
    private void drawCenteredScaled(class_332 context, class_2561 text, int centerX, int y, float scale, int color) {
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1.0f);
        int scaledCenterX = Math.round(centerX / scale);
        int scaledY = Math.round(y / scale);
        context.method_27534(this.field_22793, text, scaledCenterX, scaledY, color);
        context.method_51448().method_22909();
    }

    private void drawCenteredScaled(class_332 context, class_5481 text, int centerX, int y, float scale, int color) {
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1.0f);
        int scaledCenterX = Math.round(centerX / scale);
        int scaledY = Math.round(y / scale);
        context.method_35719(this.field_22793, text, scaledCenterX, scaledY, color);
        context.method_51448().method_22909();
    }

    /**
     * Returns an ARGB colour; "outsider" and "traveller" are tested before "town", and an
     * unmatched or empty category gets the same colour as town.
     */
    private int colourForCategory() {
        String c = this.category.toLowerCase(Locale.ROOT);
        if (c.contains("demon")) {
            return 0xFFFF3030;
        }
        if (c.contains("minion")) {
            return 0xFFC00000;
        }
        if (c.contains("outsider")) {
            return 0xFF0000CC;
        }
        if (c.contains("traveller")) {
            return 0xFFD080FF;
        }
        if (c.contains("town")) {
            return 0xFF5555FF;
        }
        return 0xFF5555FF;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 closes the card; other buttons get the default handling.
        if (button == 0) {
            this.method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
