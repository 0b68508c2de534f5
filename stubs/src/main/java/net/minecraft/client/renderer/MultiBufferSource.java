// Stand-in for Minecraft's MultiBufferSource: a buffer per render type; each batch ended is kept as the boxes it drew.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        public final List<Box> boxes = new ArrayList<>();
        private final Map<RenderType, List<Vector3f>> pending = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Vector3f> vertices = pending.computeIfAbsent(type, ignored -> new ArrayList<>());
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                    vertices.add(pose.transformPosition(new Vector3f(x, y, z)));
                    return this;
                }

                // Colours are dropped here, whereas the game's buffers store them with each
                // vertex.
                @Override
                public VertexConsumer setColor(float red, float green, float blue, float alpha) { return this; }
            };
        }

        /** Draws the batch with the type's render state, here: records each pair of corners as a box. */
        public void endBatch(RenderType type) {
            List<Vector3f> vertices = pending.remove(type);
            if (vertices == null) {
                return;
            }
            // The state set-up and clean-up run around the batch as in the game, but nothing
            // reaches the GPU.
            type.setupRenderState();
            for (int index = 0; index + 1 < vertices.size(); index += 2) {
                Vector3f min = vertices.get(index);
                Vector3f max = vertices.get(index + 1);
                boxes.add(new Box(type.toString(), new AABB(min.x, min.y, min.z, max.x, max.y, max.z)));
            }
            type.clearRenderState();
        }

        public record Box(String layer, AABB box) { }
    }
}
