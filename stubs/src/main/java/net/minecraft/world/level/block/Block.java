// Stand-in for Minecraft's Block: whether it has a block entity and collision, its container size and the menu that using it opens.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String descriptionId;
    private final boolean hasBlockEntity;
    private final boolean solid;
    private final int containerSize;
    private final MenuMaker menu;

    public Block(String descriptionId, boolean hasBlockEntity, boolean solid, int containerSize, MenuMaker menu) {
        this.descriptionId = descriptionId;
        this.hasBlockEntity = hasBlockEntity;
        this.solid = solid;
        this.containerSize = containerSize;
        this.menu = menu;
    }

    public BlockState defaultBlockState() { return new BlockState(this, Map.of()); }

    public Component getName() { return Component.translatable(descriptionId); }

    public boolean hasBlockEntity() { return hasBlockEntity; }

    public boolean isSolid() { return solid; }

    /** The number of slots of the block entity's own container; 0 for none. */
    public int containerSize() { return containerSize; }

    /** The menu that using this block opens, or null when it opens none. */
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Container container, BlockPos pos) {
        return menu == null ? null : menu.create(containerId, inventory, container, pos);
    }

    @Override
    public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface MenuMaker {
        AbstractContainerMenu create(int containerId, Inventory inventory, Container container, BlockPos pos);
    }
}
