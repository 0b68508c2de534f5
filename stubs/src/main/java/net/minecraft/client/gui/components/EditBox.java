// Stand-in for Minecraft's EditBox: a one-line text field that edits its text while focused and tells its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    /**
     * Characters are appended at the end with no filter, whereas Minecraft's EditBox inserts at
     * the cursor and drops characters not allowed in chat.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || value.length() >= maxLength) {
            return false;
        }
        setValue(value + codePoint);
        return true;
    }

    /**
     * Only Backspace is handled and it removes the last character, whereas the game deletes at the
     * cursor and also handles the arrow keys and Delete.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || keyCode != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) {
            return false;
        }
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = value.isEmpty() && hint != null ? hint.getString() : value;
        graphics.drawString(font, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
    }
}
