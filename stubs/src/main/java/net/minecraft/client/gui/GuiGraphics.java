// Stand-in for Minecraft's GuiGraphics: keeps a record of the fills, text, items and tooltips drawn, at screen positions.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) { record("fill", (x2 - x1) + "x" + (y2 - y1), x1, y1, color); }

    /**
     * Only colorFrom is used, whereas Minecraft's GuiGraphics fills a vertical gradient from
     * colorFrom down to colorTo.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) { fill(x1, y1, x2, y2, colorFrom); }

    public int drawString(Font font, String text, int x, int y, int color) {
        record("text", text, x, y, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text.getString()) / 2, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) { record("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), x, y, 0); }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) { record("decoration", text, x, y, 0); }

    public void renderTooltip(Font font, Component text, int x, int y) { record("tooltip", text.getString(), x, y, 0); }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        lines.forEach(line -> renderTooltip(font, line, x, y));
    }

    /**
     * Nothing is clipped in this stub, whereas the game clips later drawing to this rectangle.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) { }

    public void disableScissor() { }

    public void flush() { }

    /** Every drawn string of the given kind, in drawing order. */
    public List<String> texts(String kind) {
        return drawn.stream().filter(entry -> entry.kind.equals(kind)).map(entry -> entry.text).toList();
    }

    private void record(String kind, String text, int x, int y, int color) {
        var matrix = pose.last().pose();
        drawn.add(new Drawn(kind, text, x + (int) matrix.m30(), y + (int) matrix.m31(), color));
    }

    public record Drawn(String kind, String text, int x, int y, int color) { }
}
