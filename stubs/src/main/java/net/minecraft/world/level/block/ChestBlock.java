// Stand-in for Minecraft's ChestBlock: a chest, single or one half of a double chest, by its type and facing.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block {
    public static final Property<ChestType> TYPE = new Property<>("type");
    public static final Property<Direction> FACING = new Property<>("facing");

    public ChestBlock(String descriptionId) {
        super(descriptionId, true, true, 27, ChestBlock::openMenu);
    }

    @Override
    public BlockState defaultBlockState() {
        // Only type and facing are set here; Minecraft's chest state also has waterlogged, false
        // by default.
        return super.defaultBlockState().setValue(TYPE, ChestType.SINGLE).setValue(FACING, Direction.NORTH);
    }

    /** The side on which the other half of a double chest lies. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** Six rows when the neighbour is the matching other half, else three. */
    private static ChestMenu openMenu(int containerId, Inventory inventory, Container container, BlockPos pos) {
        // The menu opens even when the chest is blocked, unlike Minecraft's chest, which opens
        // nothing with a solid block above it or a cat sitting on it.
        Level level = inventory.player.level();
        BlockState state = level.getBlockState(pos);
        ChestType type = state.getValue(TYPE);
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (type != ChestType.SINGLE && other.is(state.getBlock()) && other.getValue(TYPE) == type.getOpposite()
                && other.getValue(FACING) == state.getValue(FACING)) {
            Container otherHalf = level.getContainer(otherPos);
            Container both = type == ChestType.RIGHT ? new CompoundContainer(container, otherHalf) : new CompoundContainer(otherHalf, container);
            return new ChestMenu(containerId, inventory, both, 6);
        }
        return new ChestMenu(containerId, inventory, container, 3);
    }
}
