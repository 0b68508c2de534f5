package com.dormerix.chesthelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

// Drives the game started by the stand-in launcher: a fresh world per test, blocks, clicks and ticks.
final class TestWorld {
    static final Path FILE = ChestMemory.dataDir().resolve("chests.json");
    static Minecraft client;

    private TestWorld() {
    }

    /** Starts the game once per JVM, then enters an empty singleplayer world at 0.5 64 0.5 with an empty memory. */
    static Minecraft fresh() throws Exception {
        client = Launcher.launch();
        client.leaveWorld();
        // Without a world the runtime drops every request, highlight and timer.
        client.tick();
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{}");
        ChestMemory.load();
        shift(false);
        client.joinWorld("Test", null);
        client.player.setPos(0.5, 64.0, 0.5);
        return client;
    }

    static BlockPos place(BlockState state, int x, int y, int z, ItemStack... stacks) {
        BlockPos pos = new BlockPos(x, y, z);
        client.level.setBlock(pos, state);
        for (int slot = 0; slot < stacks.length; slot++) {
            client.level.getContainer(pos).setItem(slot, stacks[slot]);
        }
        return pos;
    }

    static BlockPos place(Block block, int x, int y, int z, ItemStack... stacks) {
        return place(block.defaultBlockState(), x, y, z, stacks);
    }

    static void use(BlockPos pos) {
        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Opens the block as a player does, lets a tick see the menu, and closes it. */
    static void remember(BlockPos pos) {
        use(pos);
        client.tick();
        client.player.closeContainer();
    }

    static void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            client.tick();
        }
    }

    static void shift(boolean down) {
        client.getWindow().setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, down);
    }

    static ChestHelperScreen openScreen() {
        client.pressKey(GLFW.GLFW_KEY_B);
        client.tick();
        return (ChestHelperScreen) client.screen;
    }

    static List<String> texts() {
        return client.frame().texts("text");
    }

    static String lastMessage() {
        List<String> messages = client.player.messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
