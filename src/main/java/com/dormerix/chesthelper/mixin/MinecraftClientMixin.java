/*
 * Hooks the start of Minecraft.setScreen and cancels the switch when an open ChestHelperScreen
 * rejects the new screen or the runtime marks that screen for suppression.
 */
package com.dormerix.chesthelper.mixin;

import com.dormerix.chesthelper.ChestHelperRuntime;
import com.dormerix.chesthelper.gui.ChestHelperScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    @Inject(at = @At("HEAD"), method = "setScreen", cancellable = true)
    private void chesthelper$suppressAutoTakeScreen(Screen screen, CallbackInfo ci) {
        // The double cast compiles because the mixin is merged into Minecraft, so at runtime this
        // is the client itself.
        Minecraft client = (Minecraft)(Object)this;

        // Let an open ChestHelperScreen veto screen changes it did not request
        if (!ChestHelperRuntime.shouldHideHandledScreen()
                && client.screen instanceof ChestHelperScreen chestHelperScreen
                && chestHelperScreen.shouldBlockExternalScreenChange(screen)) {
            ci.cancel();
            // Skips the suppression check once the change is already cancelled.
            return;
        }

        // Reached whenever the veto did not fire, including when no ChestHelperScreen is open or
        // the handled screen is being hidden.
        if (ChestHelperRuntime.shouldSuppressHandledScreen(screen)) {
            ci.cancel();
        }
    }
}
