// Stand-in for Minecraft's InventoryMenu: the player's own menu, open whenever no other menu is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory playerInventory) {
        super(0);
        addPlayerSlots(playerInventory, 84);
    }

    @Override
    protected int containerSlotCount() { return 0; }
}
