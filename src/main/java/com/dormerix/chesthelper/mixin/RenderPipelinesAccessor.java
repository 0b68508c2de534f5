/*
 * Mixin accessor that gives this mod static access to the LINES_SNIPPET pipeline snippet held in
 * RenderPipelines.
 */
package com.dormerix.chesthelper.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    // Body is replaced by Mixin at runtime.
    @Accessor("LINES_SNIPPET")
    static RenderPipeline.Snippet getLinesSnippet() {
        // This throw runs only if the accessor mixin was not applied.
        throw new UnsupportedOperationException();
    }
}
