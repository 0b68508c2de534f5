// Stand-in for Minecraft's ShulkerBoxMenu: 27 box slots, then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        for (int slot = 0; slot < 27; slot++) {
            // These plain slots accept any item, shulker boxes included, which Minecraft's box
            // slots refuse.
            addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        addPlayerSlots(playerInventory, 84);
    }

    @Override
    protected int containerSlotCount() { return 27; }
}
