/*
 * Drives ChestHelperScreen through the TestWorld client at the fixed pixel positions given above,
 * so any change to the layout moves these coordinates. Each test starts from a fresh world, places
 * and remembers containers, opens the screen, and then reads back the drawn texts, the tooltips,
 * the render boxes or the saved file. Settings are often changed directly on the shared
 * ChestMemory.get() instance, followed by a reopen so that the new screen reads them.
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
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

// Jobs 6 to 12 in a 480x320 window: the list spans x 16..464 and y 108..280, each row 30 high, with its eye at
// x 64, y row+17; the icons sit at y 64 (reopen x 16, ender x 32) and the buttons at y 60 (view x 144, gear x 172);
// Open data, Reset and Done at y 285 (x 16, 184, 352); the settings panel spans x 80..400 from y 81.
class HelperScreenTest {
    /**
     * The left half of a double chest. Setting TYPE to RIGHT on it gives the matching right half,
     * placed one block east.
     */
    private static final BlockState LEFT_HALF = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT);

    @BeforeEach
    void world() throws Exception {
        // A fresh world and memory before each test, so no chest or setting carries over from
        // another test.
        TestWorld.fresh();
    }

    private static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * In draw order a row's four texts follow its name: name, total, nearby count and location. A
     * missing name gives index -1, and subList then throws.
     */
    private static List<String> row(List<String> texts, String name) {
        int index = texts.indexOf(name);
        return texts.subList(index, index + 4);
    }

    /**
     * Escape closes the screen and openScreen builds a new one, so settings changed in between
     * take effect.
     */
    private static void reopen() {
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        TestWorld.openScreen();
    }

    @Test
    void listGroupsItemsWithTotalsNearbyCountsAndLocationsAvailableFirstWithinTheRadius() {
        // The chests lie 2, 20 and 300 blocks from the player. Only the last is beyond the default
        // radius of 160.
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.STONE, 40), stack(Items.DIAMOND, 3)));
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 20, 64, 0, stack(Items.STONE, 1200), stack(Items.COAL, 500)));
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 300, 64, 0, stack(Items.IRON_INGOT, 1)));
        TestWorld.openScreen();
        List<String> texts = TestWorld.texts();
        assertTrue(texts.contains("3 containers, 3 items"));
        // The stone total of 1240 shows as "x1.2k". Only the chest 2 blocks away counts as nearby
        // (40 here, 0 for coal at 20 blocks), and the location shown is that chest.
        assertEquals(List.of("Stone", "x1.2k", "40", "2, 64, 0 (2 blocks)"), row(texts, "Stone"));
        assertEquals(List.of("Diamond", "x3", "3", "2, 64, 0 (2 blocks)"), row(texts, "Diamond"));
        assertEquals(List.of("Coal", "x500", "0", "20, 64, 0 (20 blocks)"), row(texts, "Coal"));
        // Diamond, with items nearby, sorts before coal even though its total of 3 is smaller than
        // 500.
        assertTrue(texts.indexOf("Diamond") < texts.indexOf("Coal"));
        // The iron ingot at 300 blocks lies outside the 160-block radius and is hidden.
        assertFalse(texts.contains("Iron Ingot"));

        ChestMemory.get().showCoordinatesInList = false;
        ChestMemory.get().listRadiusBlocks = 1024;
        reopen();
        texts = TestWorld.texts();
        // With coordinates off, only the distance remains in the location column.
        assertEquals("2 blocks away", row(texts, "Stone").get(3));
        assertTrue(texts.contains("Iron Ingot"));

        // reset forgets every chest, and the reopened screen shows the empty-list message.
        ChestMemory.get().reset();
        reopen();
        assertTrue(TestWorld.texts().contains("No remembered items. Open a container to remember it."));
    }

    @Test
    void searchFiltersByNameOrIdIgnoringCaseAndScrollsBackToTheTop() {
        // Eight items in one chest make more rows than the 172-pixel list shows at 30 pixels each,
        // so the list can scroll.
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.STONE, 8), stack(Items.OAK_PLANKS, 7), stack(Items.STICK, 6),
                stack(Items.COAL, 5), stack(Items.IRON_INGOT, 4), stack(Items.DIAMOND, 3), stack(Items.ENDER_PEARL, 2), stack(Items.DIAMOND_SWORD, 1)));
        TestWorld.openScreen();
        // Scrolls down first, so the test can show that typing a search returns the list to the
        // top.
        client.scroll(200, 150, -1);
        client.typeText("DIA");
        GuiGraphics frame = client.frame();
        assertEquals(List.of("Diamond", "Diamond Sword"), frame.texts("text").stream().filter(text -> text.startsWith("Dia")).toList());
        assertFalse(frame.texts("text").contains("Stone"));
        // y 113 is the first row's text (list top 108 plus 5), which proves the filter reset the
        // scroll.
        assertEquals(113, frame.drawn.stream().filter(drawn -> drawn.text().equals("Diamond")).findFirst().orElseThrow().y());

        // Three backspaces clear "DIA".
        for (int key = 0; key < 3; key++) {
            client.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
        // The lowercase id matches through the item id, since the display name is "Ender Pearl".
        client.typeText("ender_pearl");
        assertTrue(TestWorld.texts().contains("Ender Pearl"));
        assertFalse(TestWorld.texts().contains("Coal"));
    }

    @Test
    void wheelScrollsARowAndTileViewIsSavedAndShowsTooltipsPerTile() throws Exception {
        // 27 stacks fill the left half and 23 the right, 50 stacks in all.
        ItemStack[] left = new ItemStack[27];
        ItemStack[] right = new ItemStack[23];
        for (int index = 0; index < 50; index++) {
            // Each name is a group of its own; the counts 1..50 order them.
            ItemStack named = stack(Items.STICK, index + 1).setHoverName(Component.literal("Stick " + index));
            if (index < 27) {
                left[index] = named;
            } else {
                right[index - 27] = named;
            }
        }
        // Only the left half is remembered, yet the tooltip below counts all 50 stacks of the
        // pair.
        TestWorld.place(LEFT_HALF.setValue(ChestBlock.TYPE, ChestType.RIGHT), 1, 64, 3, right);
        TestWorld.remember(TestWorld.place(LEFT_HALF, 0, 64, 3, left));
        TestWorld.openScreen();
        client.scroll(200, 150, -1);
        // One notch down moves exactly one row. Groups sort by total descending, so x50 was on top
        // and x49 now is.
        assertEquals(113, client.frame().drawn.stream().filter(drawn -> drawn.text().equals("x49")).findFirst().orElseThrow().y());
        // Scrolls back up so the tile view starts at the top.
        client.scroll(200, 150, 1);

        // The view button at x 144, y 60. The toggle is saved to the file at once.
        client.click(149, 65, 0);
        assertTrue(Files.readString(TestWorld.FILE).contains("\"tileView\": true"));
        // 50 tiles: 10 columns of 37 pixels, 43 apart, from x 26 and y 118.
        client.moveMouse(44, 136);
        // The mouse sits inside the first tile (x 26..63, y 118..155), which holds the largest
        // group, 50.
        assertEquals(List.of("Stick", "Total: 50", "Nearby: 50", "0, 64, 3 (3 blocks)"), client.frame().texts("tooltip"));
        // In tile view a notch moves one row of 10 tiles, so the tile under the mouse now holds
        // 40.
        client.scroll(44, 136, -1);
        assertEquals("Total: 40", client.frame().texts("tooltip").get(1));
    }

    @Test
    void settingsPanelChangesAndSavesRadiusCoordinatesAndSlotLocking() throws Exception {
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.STONE, 1)));
        TestWorld.openScreen();
        // The gear at x 172, y 60 opens the settings panel.
        client.click(177, 65, 0);
        assertTrue(TestWorld.texts().containsAll(List.of("Settings", "160 blocks")));
        // The radius plus button steps by 16, 160 to 176, and saves at once.
        client.click(363, 124, 0);
        assertTrue(Files.readString(TestWorld.FILE).contains("\"listRadiusBlocks\": 176"));
        // Two minus clicks go 176, 160, 144.
        client.click(335, 124, 0);
        client.click(335, 124, 0);
        assertEquals(144, ChestMemory.get().listRadiusBlocks);
        // At 1024 plus changes nothing, and at 16 minus changes nothing: the same bounds
        // ChestMemory clamps to.
        ChestMemory.get().listRadiusBlocks = 1024;
        client.click(363, 124, 0);
        assertEquals(1024, ChestMemory.get().listRadiusBlocks);
        ChestMemory.get().listRadiusBlocks = 16;
        client.click(335, 124, 0);
        assertEquals(16, ChestMemory.get().listRadiusBlocks);

        // The coordinates and slot-locking toggles in the panel. Each toggle is saved at once.
        client.click(100, 160, 0);
        client.click(100, 186, 0);
        String saved = Files.readString(TestWorld.FILE);
        assertTrue(saved.contains("\"showCoordinatesInList\": false") && saved.contains("\"slotLockingEnabled\": false"));
        // Reset's button lies under the panel: the click goes to the panel.
        client.click(190, 290, 0);
        // The single chest is still remembered, so Reset did not fire.
        assertEquals(1, ChestMemory.get().chests.size());

        // With the panel open, Escape closes only the panel and the helper screen stays.
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ChestHelperScreen.class, client.screen);
        assertFalse(TestWorld.texts().contains("16 blocks"));
        client.click(177, 65, 0);
        // A click at 190, 214 inside the reopened panel also closes it, as the missing radius text
        // shows.
        client.click(190, 214, 0);
        assertFalse(TestWorld.texts().contains("16 blocks"));
    }

    @Test
    void reopenAndEnderChestTogglesAreSavedAndEnderChestsStopCountingAsNearby() throws Exception {
        // The ender chest's contents come from the player's ender inventory, not from the placed
        // block.
        client.player.getEnderChestInventory().setItem(0, stack(Items.DIAMOND, 5));
        TestWorld.remember(TestWorld.place(Blocks.ENDER_CHEST, 2, 64, 0));
        TestWorld.openScreen();
        // The ender chest 2 blocks away counts as nearby, giving 5.
        assertEquals("5", row(TestWorld.texts(), "Diamond").get(2));
        // The reopen icon at x 16 and the ender icon at x 32, both at y 64. Each toggle is saved.
        client.click(21, 69, 0);
        client.click(37, 69, 0);
        String saved = Files.readString(TestWorld.FILE);
        assertTrue(saved.contains("\"reopenAfterTake\": false") && saved.contains("\"ignoreEnderChest\": true"));
        // With ender chests ignored, the nearby count drops to 0 while the row stays.
        assertEquals("0", row(TestWorld.texts(), "Diamond").get(2));
    }

    @Test
    void dataButtonsAndEveryWayOfClosingBackToTheParent() {
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.STONE, 1)));
        // An anonymous parent lets each close path be checked by identity.
        Screen parent = new Screen(Component.literal("Parent")) { };
        client.setScreen(parent);
        client.setScreen(new ChestHelperScreen(parent));
        // Open data: the platform records each opened URI, and the last one must be the data
        // folder.
        client.click(21, 290, 0);
        assertEquals(ChestMemory.dataDir().toUri(), Util.getPlatform().opened.get(Util.getPlatform().opened.size() - 1));
        assertEquals("Opened the data folder", TestWorld.lastMessage());
        // Reset forgets every chest and reports it in a message.
        client.click(190, 290, 0);
        assertTrue(ChestMemory.get().chests.isEmpty());
        assertEquals("Forgot all remembered containers", TestWorld.lastMessage());
        // Done returns to the parent.
        client.click(357, 290, 0);
        assertSame(parent, client.screen);

        client.setScreen(new ChestHelperScreen(parent));
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertSame(parent, client.screen);
        // B and E are typed into the focused search box, so the screen must stay open.
        for (int key : new int[]{GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_E}) {
            client.setScreen(new ChestHelperScreen(parent));
            client.pressKey(key);
            assertInstanceOf(ChestHelperScreen.class, client.screen, "typing in the search box");
            // The gear takes the focus from the search box; Escape closes the panel only.
            client.click(177, 65, 0);
            client.pressKey(GLFW.GLFW_KEY_ESCAPE);
            client.pressKey(key);
            assertSame(parent, client.screen);
        }
    }

    @Test
    void eyeHighlightsEveryChestWithTheItemAsOneBoxPerDoubleChestThroughWallsForAHundredTicks() {
        TestWorld.place(LEFT_HALF.setValue(ChestBlock.TYPE, ChestType.RIGHT), 1, 64, 3, stack(Items.DIAMOND, 1));
        TestWorld.remember(TestWorld.place(LEFT_HALF, 0, 64, 3, stack(Items.DIAMOND, 1)));
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.DIAMOND, 1)));
        TestWorld.openScreen();
        // The first row's eye: x 64 and y 108 + 17 = 125 fall inside this click. Clicking it
        // closes the screen so the highlights show in the world.
        client.click(69, 130, 0);
        assertNull(client.screen);

        // The buffer source records each box. Clearing it first leaves only the next frame's
        // boxes.
        List<MultiBufferSource.BufferSource.Box> boxes = client.renderBuffers().bufferSource().boxes;
        boxes.clear();
        client.frame();
        List<Double> widths = boxes.stream().filter(box -> box.layer().equals("chesthelper_xray_fill"))
                .map(box -> Math.round((box.box().maxX - box.box().minX) * 10) / 10.0).sorted().toList();
        // One box 2 wide for the double chest and one box 1 wide for the single chest. Widths are
        // rounded to tenths because each box is slightly inflated.
        assertEquals(List.of(1.0, 2.0), widths);
        // 12 edges for each of the 2 boxes.
        assertEquals(24, boxes.stream().filter(box -> box.layer().equals("chesthelper_xray_edges")).count());
        // Drawn relative to the camera at the player's eyes.
        assertEquals(-0.5, boxes.get(0).box().minX + 0.008, 0.001);

        // After 100 ticks the highlight is gone and nothing is drawn.
        TestWorld.ticks(100);
        boxes.clear();
        client.frame();
        assertTrue(boxes.isEmpty());
    }

    @Test
    void reachNeedsAClearLineButOtherContainersDoNotBlockIt() {
        // The chest stands at x 4, behind a stone wall at x 2 spanning y 62..68 and z -3..3.
        BlockPos chest = TestWorld.place(Blocks.CHEST, 4, 64, 0);
        for (int y = 62; y <= 68; y++) {
            for (int z = -3; z <= 3; z++) {
                client.level.setBlock(new BlockPos(2, y, z), Blocks.STONE);
            }
        }
        assertFalse(ChestHelperRuntime.canReachContainer(client, chest));
        for (int y = 62; y <= 68; y++) {
            for (int z = -3; z <= 3; z++) {
                // The same wall built of barrels does not block the line.
                client.level.setBlock(new BlockPos(2, y, z), Blocks.BARREL);
            }
        }
        assertTrue(ChestHelperRuntime.canReachContainer(client, chest));
    }

    @Test
    void chestsSideBySideThatDoNotFaceTheSameWayAreTwoBoxes() {
        // The right half faces south while the left keeps its default facing, so the two are not
        // joined. Each is remembered on its own and gets its own box.
        TestWorld.place(LEFT_HALF.setValue(ChestBlock.TYPE, ChestType.RIGHT).setValue(ChestBlock.FACING, Direction.SOUTH), 1, 64, 3, stack(Items.DIAMOND, 1));
        TestWorld.remember(TestWorld.place(LEFT_HALF, 0, 64, 3, stack(Items.DIAMOND, 1)));
        TestWorld.remember(new BlockPos(1, 64, 3));
        TestWorld.openScreen();
        client.click(69, 130, 0);
        List<MultiBufferSource.BufferSource.Box> boxes = client.renderBuffers().bufferSource().boxes;
        boxes.clear();
        client.frame();
        assertEquals(2, boxes.stream().filter(box -> box.layer().equals("chesthelper_xray_fill")).count());
    }

    @Test
    void countsAreShortenedAsTheScreenDrawsThem() {
        // The counts 999, 1234, 2000, 15678 and 1,500,000.
        TestWorld.remember(TestWorld.place(Blocks.CHEST, 2, 64, 0, stack(Items.STONE, 999), stack(Items.DIAMOND, 1234), stack(Items.COAL, 2000),
                stack(Items.STICK, 15678), stack(Items.IRON_INGOT, 1_500_000)));
        TestWorld.openScreen();
        // 999 is kept as is. 1234 becomes x1.2k, 2000 becomes x2k with no ".0", 15678 becomes x15k
        // with no decimal, and 1,500,000 becomes x1.5m.
        assertTrue(TestWorld.texts().containsAll(List.of("x999", "x1.2k", "x2k", "x15k", "x1.5m")));
    }
}
