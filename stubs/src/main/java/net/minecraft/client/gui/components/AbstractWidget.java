// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen that can take focus, clicks, keys and characters.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * The widget's active and visible flags are not checked here, whereas Minecraft's widget
     * ignores clicks while it is inactive or hidden.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return button == 0 && isMouseOver(mouseX, mouseY); }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char codePoint, int modifiers) { return false; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }
}
