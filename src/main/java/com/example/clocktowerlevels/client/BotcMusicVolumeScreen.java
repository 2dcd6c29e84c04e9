/*
 * Shows a screen where the player sets the BOTC music volume as a percent from 0 to 100. The
 * constructor seeds the stored local volume from the caller's value. The layout method then
 * centres a panel and adds a slider that starts at the stored value, plus a Done button. The
 * slider's method_25344 stores the rounded percent locally and sends it in a
 * C2SMusicVolumePayload.
 */
package com.example.clocktowerlevels.client;

import com.example.clocktowerlevels.music.DreamMusicClientVolume;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class BotcMusicVolumeScreen extends class_437 {
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public BotcMusicVolumeScreen(int currentPercent) {
        super(class_2561.method_43470("BOTC Music Volume"));
        // A negative argument leaves the stored volume as it is.
        if (currentPercent >= 0) DreamMusicClientVolume.setLocalVolumePercent(currentPercent);
    }

    @Override protected void method_25426() {
        // The width is capped at 360 and keeps at least 12 pixels on each side of a narrow window.
        // For example, a width of 300 gives panelW 276 and panelX 12.
        panelW = Math.min(360, this.field_22789 - 24);
        panelH = 170;
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        // The slider spans the panel with a 35-pixel margin on each side, 70 pixels below the
        // panel top.
        method_37063(new MusicSlider(panelX + 35, panelY + 70, panelW - 70, 20,
                DreamMusicClientVolume.localVolumePercent()));
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> { if (field_22787 != null) field_22787.method_1507(null); })
                .method_46434(panelX + panelW / 2 - 45, panelY + panelH - 35, 90, 20).method_46431());
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xE61B102A);
        context.method_49601(panelX, panelY, panelW, panelH, 0xFFB582FF);
        context.method_27534(field_22793, class_2561.method_43470("BOTC Music Volume").method_27695(class_124.field_1076, class_124.field_1067), field_22789 / 2, panelY + 16, 0xFFFFFF);
        context.method_27535(field_22793, class_2561.method_43470("0% mute | 20% default | 100% full BOTC mix").method_27692(class_124.field_1080),
                panelX + 24, panelY + 42, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    // The base render draws the background too; drawn once, above, it stays under the panel.
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    private static final class MusicSlider extends class_357 {
        MusicSlider(int x, int y, int width, int height, int percent) {
            // The percent is clamped before it feeds both the label and the 0 to 1 value, so 150
            // shows 100% and gives a value of 1.0.
            super(x, y, width, height, label(Math.max(0, Math.min(100, percent))), Math.max(0, Math.min(100, percent)) / 100.0);
        }

        @Override protected void method_25346() {
            method_25355(label(currentPercent()));
        }

        @Override protected void method_25344() {
            int percent = currentPercent();
            DreamMusicClientVolume.setLocalVolumePercent(percent);
            // The server gets the same percent that was just stored locally.
            ClientPlayNetworking.send(new ClocktowerLevelsNetworking.C2SMusicVolumePayload(percent));
        }

        private int currentPercent() {
            // Rounding maps 0.999 to 100 instead of 99, and the clamp keeps the result within 0 to
            // 100.
            return Math.max(0, Math.min(100, (int) Math.round(this.field_22753 * 100.0)));
        }

        private static class_2561 label(int percent) {
            return class_2561.method_43470("BOTC Music: " + Math.max(0, Math.min(100, percent)) + "%").method_27692(class_124.field_1075);
        }
    }
}
