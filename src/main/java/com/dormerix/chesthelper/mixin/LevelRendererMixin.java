/*
 * Mixin that runs ChestHelperRuntime.emitGizmos each time LevelRenderer finishes collecting its
 * per-frame render-thread gizmos.
 */
package com.dormerix.chesthelper.mixin;

import com.dormerix.chesthelper.ChestHelperRuntime;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    /**
     * RETURN injects before every return of the target, so the renderer's own gizmos are collected
     * before this mod adds its own.
     */
    @Inject(method = "collectPerFrameRenderThreadGizmos", at = @At("RETURN"))
    private void chesthelper$emitGizmos(CallbackInfoReturnable<?> cir) {
        ChestHelperRuntime.emitGizmos();
    }
}
