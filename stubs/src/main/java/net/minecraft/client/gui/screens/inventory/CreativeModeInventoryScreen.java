// Stand-in for Minecraft's CreativeModeInventoryScreen on its inventory tab: 46 slots over the player's inventory that, like the game's slot wrappers, report their menu position (5..8 armour, 9..35 main, 36..44 hotbar, 45 offhand).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(Inventory playerInventory) {
        super(new ItemPickerMenu(playerInventory), playerInventory, Component.translatable("itemGroup.inventory"));
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Inventory playerInventory) {
            super(0);
            for (int slot = 0; slot < 46; slot++) {
                addSlot(new Slot(playerInventory, slot, 9 + slot % 9 * 18, 6 + slot / 9 * 18));
            }
        }

        @Override
        protected int containerSlotCount() { return 0; }
    }
}
