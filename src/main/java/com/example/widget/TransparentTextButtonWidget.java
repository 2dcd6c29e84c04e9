package com.example.widget;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/** A clickable text with no button background; its colour comes from the message's style. */
public class TransparentTextButtonWidget extends class_339 {
    private final Runnable onPress;

    public TransparentTextButtonWidget(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        var textRenderer = class_310.method_1551().field_1772;
        // White unless the message's own style sets a colour.
        ctx.method_27535(textRenderer, method_25369(), method_46426(), method_46427() + (method_25364() - textRenderer.field_2000) / 2, 0xFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // No narration beyond the message itself.
    }
}
