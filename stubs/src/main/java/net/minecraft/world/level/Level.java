// Stand-in for Minecraft's Level: block states by position (air elsewhere), block-entity containers, a dimension and loaded chunks.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, Container> containers = new HashMap<>();
    private final Set<String> unloadedChunks = new HashSet<>();

    protected Level(ResourceLocation dimension) { this.dimension = ResourceKey.create(dimension); }

    public abstract boolean isClientSide();

    public ResourceKey<Level> dimension() { return dimension; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /** Places a block; a block with its own container gets a new, empty one, and the old one goes. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        // Setting the same state again still replaces the container with an empty one. Minecraft
        // leaves an unchanged block and its contents alone.
        containers.remove(pos);
        if (state.getBlock().containerSize() > 0) {
            containers.put(pos, new SimpleContainer(state.getBlock().containerSize()));
        }
    }

    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }

    public Container getContainer(BlockPos pos) { return containers.get(pos); }

    public boolean hasChunkAt(BlockPos pos) { return !unloadedChunks.contains(chunk(pos)); }

    public void unloadChunkAt(BlockPos pos) { unloadedChunks.add(chunk(pos)); }

    private static String chunk(BlockPos pos) { return (pos.getX() >> 4) + "," + (pos.getZ() >> 4); }
}
