/*
 * Covers when the helper's keys act, what is stored when a container is opened, and when a stored
 * container is forgotten. TestWorld.remember opens a container as the player would, so the memory
 * fills the way it does in play. Assertions read ChestMemory.get().chests, the saved
 * TestWorld.FILE, and the open screen's texts.
 */
package com.dormerix.chesthelper;

import static com.dormerix.chesthelper.TestWorld.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

// Jobs 3 to 5: ticks and keys, containers remembered when opened, and forgotten when broken.
class RememberTest {
    @BeforeEach
    void world() throws Exception {
        TestWorld.fresh();
    }

    @Test
    void bOpensTheScreenOverTheCurrentOneOnlyInAWorldAndQuickKeysActOnlyWithoutAScreen() throws Exception {
        // With no world loaded, B opens nothing even after a tick.
        client.leaveWorld();
        client.pressKey(GLFW.GLFW_KEY_B);
        client.tick();
        assertNull(client.screen);

        TestWorld.fresh();
        BlockPos chest = TestWorld.place(Blocks.CHEST, 2, 64, 0);
        // B is pressed as the chest opens. On the next tick the helper opens over the chest
        // screen, and Escape returns to that chest screen.
        client.pressKey(GLFW.GLFW_KEY_B);
        TestWorld.use(chest);
        Screen chestScreen = client.screen;
        client.tick();
        assertInstanceOf(ChestHelperScreen.class, client.screen);
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertSame(chestScreen, client.screen);
        client.player.closeContainer();

        // Rebinds the deposit key mapping to the code after E and presses it. With nothing
        // remembered, the key reports that nothing matches.
        ChestHelperClient.depositMatchingKey.setKey(GLFW.GLFW_KEY_E + 1);
        client.pressKey(GLFW.GLFW_KEY_E + 1);
        client.tick();
        assertEquals("Nothing matching nearby", TestWorld.lastMessage());
        client.player.messages.clear();
        client.pressKey(GLFW.GLFW_KEY_E + 1);
        // A screen is open when the tick runs, so the pressed key acts not at all and sends no
        // message.
        client.setScreen(new ChestHelperScreen(null));
        client.tick();
        assertTrue(client.player.messages.isEmpty());
    }

    @Test
    void openedContainersAreRememberedWithTitleRowsAndItemsAndSavedWhenChanged() throws Exception {
        // The empty slot 1 is not stored, and the others keep their slots (diamond at 2).
        BlockPos single = TestWorld.place(Blocks.CHEST, 2, 64, 0, new ItemStack(Items.STONE, 10), ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 2));
        // The halves face north, with the left at x 0 and the right at x 1.
        var left = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT).setValue(ChestBlock.FACING, Direction.NORTH);
        BlockPos leftPos = TestWorld.place(left, 0, 64, 3, new ItemStack(Items.COAL, 5));
        TestWorld.place(left.setValue(ChestBlock.TYPE, ChestType.RIGHT), 1, 64, 3, new ItemStack(Items.STICK, 7));
        BlockPos shulker = TestWorld.place(Blocks.SHULKER_BOX, -2, 64, 0, new ItemStack(Items.IRON_INGOT, 4));
        BlockPos backpack = TestWorld.place(BackpackContainer.BLOCK, 0, 64, -2, new ItemStack(Items.ENDER_PEARL, 16));
        BlockPos table = TestWorld.place(Blocks.CRAFTING_TABLE, -2, 64, -2);
        for (BlockPos pos : List.of(single, leftPos, shulker, backpack, table)) {
            TestWorld.remember(pos);
        }

        List<ChestMemory.StoredChest> chests = ChestMemory.get().chests;
        // The double chest is stored once, as a 6-row "Large Chest", with the right half's stick
        // at slot 0 and the left half's coal at 27. The crafting table is not stored, so 5
        // positions give 4 entries.
        assertEquals(List.of("Chest 3 0:minecraft:stone*10 2:minecraft:diamond*2", "Large Chest 6 0:minecraft:stick*7 27:minecraft:coal*5",
                "Shulker Box 3 0:minecraft:iron_ingot*4", "Backpack 4 0:minecraft:ender_pearl*16"), chests.stream().map(RememberTest::describe).toList());
        // A chest's key is the server string, the dimension and the position.
        assertEquals(List.of("singleplayer:Test minecraft:overworld 2 64 0"), chests.subList(0, 1).stream()
                .map(chest -> chest.server + " " + chest.dimension + " " + chest.x + " " + chest.y + " " + chest.z).toList());

        // Opening the chest again after its contents changed updates the stored count and saves
        // it.
        client.level.getContainer(single).setItem(0, new ItemStack(Items.STONE, 3));
        TestWorld.remember(single);
        assertTrue(Files.readString(TestWorld.FILE).contains("\"count\": 3"));
    }

    @Test
    void aBrokenContainerIsForgottenUnlessItsChunkIsUnloadedAndTheOpenScreenRefreshes() throws Exception {
        // The kept barrel lies at z 20. The player goes near it, its chunk is unloaded, and only
        // then is it removed, so its removal is never seen.
        BlockPos kept = TestWorld.place(Blocks.BARREL, 3, 64, 20, new ItemStack(Items.COAL, 1));
        BlockPos broken = TestWorld.place(Blocks.BARREL, 2, 64, 0, new ItemStack(Items.DIAMOND, 1));
        TestWorld.remember(kept);
        TestWorld.remember(broken);
        client.player.setPos(3.5, 64.0, 18.5);
        client.level.unloadChunkAt(kept);
        client.level.setBlock(kept, Blocks.AIR);
        client.player.setPos(0.5, 64.0, 0.5);
        TestWorld.openScreen();
        assertTrue(TestWorld.texts().contains("Diamond"));

        // Breaking the loaded barrel makes it forgotten within 21 ticks, saved without it, and
        // dropped from the open screen's texts.
        client.level.setBlock(broken, Blocks.AIR);
        TestWorld.ticks(21);
        assertEquals(List.of(20), ChestMemory.get().chests.stream().map(chest -> chest.z).toList());
        assertFalse(Files.readString(TestWorld.FILE).contains("minecraft:diamond"));
        assertFalse(TestWorld.texts().contains("Diamond"));
    }

    /**
     * Formats a chest as its name and rows, followed by slot:itemId*count for each stored item.
     */
    private static String describe(ChestMemory.StoredChest chest) {
        StringBuilder text = new StringBuilder(chest.name + " " + chest.rows);
        chest.items.forEach(item -> text.append(' ').append(item.slot).append(':').append(item.itemId).append('*').append(item.count));
        return text.toString();
    }
}
