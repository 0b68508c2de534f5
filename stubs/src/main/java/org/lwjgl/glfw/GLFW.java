// Stand-in for LWJGL's GLFW: key constants, and glfwGetKey reading the stand-in window's key state.
package org.lwjgl.glfw;

import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_UNKNOWN = -1;
    public static final int GLFW_KEY_B = 66;
    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    public static int glfwGetKey(long window, int key) {
        Minecraft.Window gameWindow = Minecraft.getInstance().getWindow();
        return gameWindow.getWindow() == window && gameWindow.isKeyDown(key) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
