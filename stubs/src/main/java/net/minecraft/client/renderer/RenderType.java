// Stand-in for Minecraft's RenderType: a named layer whose state shards are set up around each batch drawn with it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType extends RenderStateShard {
    private final List<RenderStateShard> states;

    private RenderType(String name, List<RenderStateShard> states) {
        super(name, () -> states.forEach(RenderStateShard::setupRenderState), () -> states.forEach(RenderStateShard::clearRenderState));
        this.states = states;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Only the name and the shards are kept. The format, mode, buffer size and crumbling and
        // sorting flags are ignored, whereas the game builds its buffers from them.
        return new RenderType(name, state.states);
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) { this.states = states; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard state) { return add(state); }

            public CompositeStateBuilder setLayeringState(RenderStateShard state) { return add(state); }

            public CompositeStateBuilder setDepthTestState(RenderStateShard state) { return add(state); }

            public CompositeStateBuilder setTransparencyState(RenderStateShard state) { return add(state); }

            public CompositeStateBuilder setCullState(RenderStateShard state) { return add(state); }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard state) { return add(state); }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(states)); }
        }
    }
}
