// Stand-in for Minecraft's Item: an item type with its own stack size and translated name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String descriptionId;
    private final int maxStackSize;

    public Item(String descriptionId, int maxStackSize) {
        this.descriptionId = descriptionId;
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Component getName() { return Component.translatable(descriptionId); }
}
