// Stand-in for Minecraft's GameRenderer: names the shader a render type draws with.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static String getPositionColorShader() { return "position_color"; }
}
