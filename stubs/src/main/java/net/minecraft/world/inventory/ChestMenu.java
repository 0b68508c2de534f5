// Stand-in for Minecraft's ChestMenu: a chest or barrel of one to six rows, then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        this.container = container;
        this.rows = rows;
        for (int slot = 0; slot < rows * 9; slot++) {
            addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        addPlayerSlots(playerInventory, 31 + rows * 18);
    }

    public int getRowCount() { return rows; }

    public Container getContainer() { return container; }

    @Override
    protected int containerSlotCount() { return rows * 9; }
}
