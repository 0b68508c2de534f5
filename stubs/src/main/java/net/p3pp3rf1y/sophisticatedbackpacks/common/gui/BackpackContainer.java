// Stand-in for the backpack mod's menu, matched by class name: a placed backpack's storage, then the player's slots.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.Block;

public class BackpackContainer extends AbstractContainerMenu {
    /** The placed backpack block, with 36 storage slots. */
    public static final Block BLOCK = new Block("block.sophisticatedbackpacks.backpack", true, false, 36,
            (containerId, inventory, container, pos) -> new BackpackContainer(containerId, inventory, container, pos));

    private final int storageSlots;
    private final BlockPos pos;

    public BackpackContainer(int containerId, Inventory playerInventory, Container storage, BlockPos pos) {
        super(containerId);
        this.storageSlots = storage.getContainerSize();
        this.pos = pos;
        for (int slot = 0; slot < storageSlots; slot++) {
            addSlot(new Slot(storage, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        addPlayerSlots(playerInventory, 31 + getNumberOfRows() * 18);
    }

    public int getNumberOfStorageInventorySlots() { return storageSlots; }

    public int getNumberOfRows() { return (storageSlots + 8) / 9; }

    public Optional<BlockPos> getBlockPosition() { return Optional.of(pos); }

    @Override
    protected int containerSlotCount() { return storageSlots; }
}
