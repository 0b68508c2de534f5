// Stand-in for Minecraft's CraftingMenu: the result slot, the 3x3 grid, then the player's 36 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(containerId);
        // The result slot stays empty. Nothing here reads the grid or matches recipes, unlike
        // Minecraft's crafting menu.
        addSlot(new Slot(new SimpleContainer(1), 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }
        });
        SimpleContainer grid = new SimpleContainer(9);
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(grid, slot, 30 + slot % 3 * 18, 17 + slot / 3 * 18));
        }
        addPlayerSlots(playerInventory, 84);
    }

    @Override
    protected int containerSlotCount() { return 10; }
}
