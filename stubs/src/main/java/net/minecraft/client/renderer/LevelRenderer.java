// Stand-in for Minecraft's LevelRenderer: a filled box is sent to the consumer as its two opposite corners.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;

public class LevelRenderer {
    public static void addChainedFilledBoxVertices(PoseStack poseStack, VertexConsumer consumer,
                                                   double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                                   float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.last().pose();
        consumer.addVertex(pose, (float) minX, (float) minY, (float) minZ).setColor(red, green, blue, alpha);
        consumer.addVertex(pose, (float) maxX, (float) maxY, (float) maxZ).setColor(red, green, blue, alpha);
    }
}
