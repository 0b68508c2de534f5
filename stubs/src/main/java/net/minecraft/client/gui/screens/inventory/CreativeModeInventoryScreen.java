// Stand-in for Minecraft's CreativeModeInventoryScreen. Its inventory tab has 46 slots over the player's inventory that, like the game's slot wrappers, report their menu position (5..8 armour, 9..35 main, 36..44 hotbar, 45 offhand); an item tab shows only the hotbar, under its plain indices 0..8.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private final boolean inventoryOpen;

    public CreativeModeInventoryScreen(Inventory playerInventory) {
        this(playerInventory, true);
    }

    public CreativeModeInventoryScreen(Inventory playerInventory, boolean inventoryTab) {
        super(new ItemPickerMenu(playerInventory, inventoryTab), playerInventory, Component.translatable("itemGroup.inventory"));
        inventoryOpen = inventoryTab;
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Inventory playerInventory, boolean inventoryTab) {
            super(0);
            for (int slot = 0; slot < (inventoryTab ? 46 : 9); slot++) {
                addSlot(inventoryTab ? new Slot(playerInventory, slot, 9 + slot % 9 * 18, 6 + slot / 9 * 18) : new Slot(playerInventory, slot, 9 + slot * 18, 112));
            }
        }

        @Override
        protected int containerSlotCount() { return 0; }
    }
}
