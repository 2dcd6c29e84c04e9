// Joins a fishing catch to the Dream's fishing trial (TR8): Minecraft and Fabric API offer no catch event, so this
// mixin waits at the return of the bobber's use(ItemStack), where 1 means a fish was pulled out of the water.
package com.example.clocktowerlevels.mixin;

import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.trial.FishingTrial;
import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1536.class)
public abstract class FishingBobberEntityMixin {
    @Shadow
    public abstract class_1657 method_6947();

    @Inject(method = "method_6957", at = @At("RETURN"))
    private void clocktower$awardDreamCatch(class_1799 usedItem, CallbackInfoReturnable<Integer> cir) {
        if (cir.getReturnValue() == 1 && method_6947() instanceof class_3222 owner && DreamTeleportManager.isInDream(owner)) {
            FishingTrial.awardCatch(owner);
        }
    }
}
