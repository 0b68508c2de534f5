// Stand-in for Minecraft's Blocks: the blocks a stand-in world is built from.
package net.minecraft.world.level.block;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;

/**
 * This stub builds only a handful of blocks, each constructed directly; Minecraft's Blocks holds
 * every vanilla block, each registered.
 */
public final class Blocks {
    public static final Block AIR = new Block("block.minecraft.air", false, false, 0, null);
    public static final Block STONE = new Block("block.minecraft.stone", false, true, 0, null);
    public static final Block CHEST = new ChestBlock("block.minecraft.chest");
    public static final Block BARREL = new Block("block.minecraft.barrel", true, true, 27,
            (containerId, inventory, container, pos) -> new ChestMenu(containerId, inventory, container, 3));
    public static final Block SHULKER_BOX = new Block("block.minecraft.shulker_box", true, true, 27,
            (containerId, inventory, container, pos) -> new ShulkerBoxMenu(containerId, inventory, container));
    public static final Block ENDER_CHEST = new Block("block.minecraft.ender_chest", true, true, 0,
            (containerId, inventory, container, pos) -> new ChestMenu(containerId, inventory, inventory.player.getEnderChestInventory(), 3));
    public static final Block CRAFTING_TABLE = new Block("block.minecraft.crafting_table", false, true, 0,
            (containerId, inventory, container, pos) -> new CraftingMenu(containerId, inventory));
    /** Has a block entity but opens no menu. */
    public static final Block JUKEBOX = new Block("block.minecraft.jukebox", true, true, 0, null);
}
