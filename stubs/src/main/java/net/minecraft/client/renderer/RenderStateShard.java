// Stand-in for Minecraft's RenderStateShard: a named piece of render state with its set-up and clean-up.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

public class RenderStateShard {
    /**
     * These shards set up and clear nothing, whereas the game's shards change the depth test,
     * culling, layering and write mask.
     */
    public static final RenderStateShard VIEW_OFFSET_Z_LAYERING = new RenderStateShard("view_offset_z_layering", () -> { }, () -> { });
    public static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("no_depth_test", () -> { }, () -> { });
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull", () -> { }, () -> { });
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write", () -> { }, () -> { });

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    @Override
    public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<?> shader) { super("shader", shader::get, () -> { }); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }
}
