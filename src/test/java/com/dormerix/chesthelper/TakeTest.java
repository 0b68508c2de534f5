/*
 * Plays the mod as a player would: chests are placed and remembered by opening them once, the
 * helper screen is opened with B, rows, buttons and keys are pressed, and ticks run until the
 * runtime has visited each chest and posted its chat message. Each test starts from
 * TestWorld.fresh, so the world, inventory and memory are empty and the player stands at 0.5 64
 * 0.5. Results are read from the live containers, the player's main inventory and the last chat
 * message.
 */
package com.dormerix.chesthelper;

import static com.dormerix.chesthelper.TestWorld.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

// Jobs 13 to 18: takes, deposits and withdrawals by real clicks. Row n of the list is clicked at 200, 113 + 30n;
// the deposit and withdraw buttons at 65 65 and 93 65.
class TakeTest {
    /**
     * Both mappings default to -1, which no press can click, so they are bound here to 76 and 77,
     * apart from B (66), which opens the screen.
     */
    private static final int DEPOSIT_KEY = GLFW.GLFW_KEY_B + 10;
    private static final int WITHDRAW_KEY = GLFW.GLFW_KEY_B + 11;

    @BeforeEach
    void world() throws Exception {
        TestWorld.fresh();
        ChestHelperClient.depositMatchingKey.setKey(DEPOSIT_KEY);
        ChestHelperClient.withdrawMatchingKey.setKey(WITHDRAW_KEY);
    }

    /**
     * Adds up every main-inventory stack of the item, so split stacks count together, for example
     * 64 and 16 give 80.
     */
    private static int count(Item item) {
        return client.player.getInventory().items.stream().filter(stack -> stack.getItem() == item).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Reads the live container rather than the memory, so it shows what really left or entered the
     * chest.
     */
    private static int count(BlockPos pos, Item item) {
        Container container = client.level.getContainer(pos);
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            total += container.getItem(slot).getItem() == item ? container.getItem(slot).getCount() : 0;
        }
        return total;
    }

    /**
     * Placing alone does not tell the mod about the chest; remembering opens it once so its
     * contents are recorded before any row or deposit can use it.
     */
    private static BlockPos chest(int x, int z, ItemStack... stacks) {
        BlockPos pos = TestWorld.place(Blocks.CHEST, x, 64, z, stacks);
        TestWorld.remember(pos);
        return pos;
    }

    /**
     * Presses B only when the helper screen is not showing, because pressKey hands a key to an
     * open screen instead of the mappings; shift is released right after the click so later ticks
     * do not see it held.
     */
    private static void clickRow(int row, int button, boolean shift) {
        if (!(client.screen instanceof ChestHelperScreen)) {
            TestWorld.openScreen();
        }
        TestWorld.shift(shift);
        client.click(200, 113 + 30 * row, button);
        TestWorld.shift(false);
    }

    @Test
    void rightClickTakesTheSetAmountFromTheBestChestWithTheContainerScreenHiddenThenReopens() {
        // From x 0.5 the chest at x 2 is 1.5 blocks away and the one at x -3 is 3.5, and only the
        // nearer one loses diamonds.
        BlockPos near = chest(2, 0, new ItemStack(Items.DIAMOND, 20));
        BlockPos other = chest(-3, 0, new ItemStack(Items.DIAMOND, 20));
        TestWorld.openScreen();
        TestWorld.shift(true);
        // With shift held, two notches up make a right click take 3.
        client.scroll(200, 150, 1);
        client.scroll(200, 150, 1);
        clickRow(0, 1, false);
        // Through these 15 ticks no container screen shows while the take runs; the 5 further
        // ticks let it finish and reopen the helper screen.
        for (int tick = 0; tick < 15; tick++) {
            assertFalse(client.screen instanceof AbstractContainerScreen);
            client.tick();
        }
        TestWorld.ticks(5);
        assertEquals(List.of(3, 17, 20), List.of(count(Items.DIAMOND), count(near, Items.DIAMOND), count(other, Items.DIAMOND)));
        assertEquals("Took 3 items", TestWorld.lastMessage());
        assertInstanceOf(ChestHelperScreen.class, client.screen);

        // The single tile is 48 pixels wide, centred at 240 from y 118; without reopening the screen stays closed.
        client.click(149, 65, 0);
        ChestMemory.get().reopenAfterTake = false;
        client.click(240, 142, 1);
        TestWorld.ticks(25);
        // 3 from the first take plus 3 from the tile click, since the amount is still 3.
        assertEquals(6, count(Items.DIAMOND));
        assertNull(client.screen);
        TestWorld.openScreen();
        TestWorld.shift(true);
        // Five notches down from 3 stop at 1, so the amount does not go below one.
        for (int notch = 0; notch < 5; notch++) {
            client.scroll(200, 150, -1);
        }
        assertTrue(TestWorld.texts().contains("Right click: 1"));
    }

    @Test
    void leftClickTakesAStackAcrossChestsAndShiftClickTakesTheRest() {
        // With 40 in each chest, a stack of 64 needs both, 40 from one and 24 from the other;
        // shift then takes the 16 left, for 80 in all.
        chest(2, 0, new ItemStack(Items.DIAMOND, 40));
        chest(-3, 0, new ItemStack(Items.DIAMOND, 40));
        clickRow(0, 0, false);
        TestWorld.ticks(60);
        assertEquals(64, count(Items.DIAMOND));
        assertEquals("Took 64 items", TestWorld.lastMessage());
        clickRow(0, 0, true);
        TestWorld.ticks(60);
        assertEquals(80, count(Items.DIAMOND));
        assertEquals("Took 16 items", TestWorld.lastMessage());
    }

    @Test
    void depositFillsOnlyChestsHoldingTheItemAndLeavesLockedSlotsFromButtonAndKey() {
        BlockPos stone = chest(2, 0, new ItemStack(Items.STONE, 1));
        BlockPos diamond = chest(-2, 0, new ItemStack(Items.DIAMOND, 1));
        var inventory = client.player.getInventory();
        inventory.setItem(0, new ItemStack(Items.STONE, 30));
        inventory.setItem(1, new ItemStack(Items.DIAMOND, 10));
        inventory.setItem(2, new ItemStack(Items.COAL, 5));
        inventory.setItem(3, new ItemStack(Items.STONE, 20));
        // Slot 0 is locked, so its 30 stone stay; slot 3's 20 stone go to the stone chest (1 + 20
        // = 21) and slot 1's 10 diamonds to the diamond chest (1 + 10 = 11), which makes the 30 in
        // the message, while no chest holds coal so the 5 coal stay.
        ChestMemory.get().toggleInventorySlotLock(0);
        TestWorld.openScreen();
        client.click(65, 65, 0);
        TestWorld.ticks(60);
        assertEquals(List.of(21, 11, 30, 5), List.of(count(stone, Items.STONE), count(diamond, Items.DIAMOND), inventory.getItem(0).getCount(), count(Items.COAL)));
        assertEquals("Deposited 30 items", TestWorld.lastMessage());

        // Escape closes the screen first, since a key pressed on an open screen never reaches the
        // key mappings.
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        inventory.setItem(5, new ItemStack(Items.DIAMOND, 4));
        client.pressKey(DEPOSIT_KEY);
        TestWorld.ticks(60);
        // 11 already there plus the 4 new diamonds.
        assertEquals(15, count(diamond, Items.DIAMOND));
        assertEquals("Deposited 4 items", TestWorld.lastMessage());
    }

    @Test
    void withdrawTakesOnlyWhatTheInventoryHoldsFromButtonAndKey() {
        // The inventory holds stone but no coal, so all 30 stone are withdrawn and the 10 coal
        // stay behind.
        BlockPos pos = chest(2, 0, new ItemStack(Items.STONE, 30), new ItemStack(Items.COAL, 10));
        client.player.getInventory().setItem(0, new ItemStack(Items.STONE, 1));
        TestWorld.openScreen();
        client.click(93, 65, 0);
        TestWorld.ticks(40);
        assertEquals(List.of(31, 0, 10), List.of(count(Items.STONE), count(Items.COAL), count(pos, Items.COAL)));
        assertEquals("Took 30 items", TestWorld.lastMessage());

        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // Changing the chest directly does not reach the memory, so it is remembered again; the
        // key then takes those 5, for 31 + 5 = 36.
        client.level.getContainer(pos).setItem(5, new ItemStack(Items.STONE, 5));
        TestWorld.remember(pos);
        client.pressKey(WITHDRAW_KEY);
        TestWorld.ticks(40);
        assertEquals(36, count(Items.STONE));
    }

    @Test
    void eachRefusalShowsItsMessageAndMovesNothing() throws Exception {
        record Refusal(String message, Consumer<BlockPos> before, Runnable afterClick) { }
        // Each case pairs the expected message with a change made before the click and one made
        // after the first tick. Moving the player to x 20.5 puts the chest at x 2 18 blocks away;
        // the ender chest case also turns on ignoring them; emptying slot 0 after remembering
        // leaves the memory listing a diamond the chest no longer has.
        List<Refusal> refusals = List.of(
                new Refusal("That container is too far away", pos -> client.player.setPos(20.5, 64.0, 0.5), () -> { }),
                new Refusal("Ender chests are ignored", pos -> {
                    client.level.setBlock(pos, Blocks.ENDER_CHEST);
                    ChestMemory.get().ignoreEnderChest = true;
                }, () -> { }),
                new Refusal("No container there any more", pos -> client.level.setBlock(pos, Blocks.STONE), () -> { }),
                new Refusal("Something blocks the way to the container", pos -> {
                    // A stone wall at x 1, from y 62 to 68 and z -3 to 3, stands between the
                    // player at x 0.5 and the chest at x 2.
                    for (int y = 62; y <= 68; y++) {
                        for (int z = -3; z <= 3; z++) {
                            client.level.setBlock(new BlockPos(1, y, z), Blocks.STONE);
                        }
                    }
                }, () -> { }),
                new Refusal("The container did not open", pos -> client.level.setBlock(pos, Blocks.JUKEBOX), () -> { }),
                new Refusal("Put down the item on your cursor first", pos -> { },
                        () -> client.player.containerMenu.setCarried(new ItemStack(Items.COAL, 1))),
                new Refusal("Your inventory is full", pos -> {
                    // Full stone stacks in all 36 main slots leave no room for a diamond.
                    for (int slot = 0; slot < 36; slot++) {
                        client.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                }, () -> { }),
                new Refusal("The item is not there any more", pos -> client.level.getContainer(pos).setItem(0, ItemStack.EMPTY), () -> { }),
                new Refusal("Another item move is still running", pos -> { }, () -> ChestHelperRuntime.requestDepositMatching(client)));
        // Every case restarts from a fresh world with one chest of 5 diamonds at 2 64 0,
        // right-clicks its row, ticks once and only then runs afterClick, so the cursor stack
        // appears after the take was requested and the deposit is asked for while the take is
        // running.
        for (Refusal refusal : refusals) {
            TestWorld.fresh();
            BlockPos pos = chest(2, 0, new ItemStack(Items.DIAMOND, 5));
            refusal.before.accept(pos);
            clickRow(0, 1, false);
            client.tick();
            refusal.afterClick.run();
            TestWorld.ticks(60);
            // The message may appear anywhere among the chat messages, not only last.
            assertTrue(client.player.messages.contains(refusal.message), refusal.message + " in " + client.player.messages);
            // While busy, the take that was already running still moves its items.
            if (!refusal.message.startsWith("Another")) {
                assertEquals(0, count(Items.DIAMOND), refusal.message);
            }
        }

        TestWorld.fresh();
        chest(2, 0, new ItemStack(Items.DIAMOND, 5));
        TestWorld.openScreen();
        // The inventory is empty, so nothing matches, and the message comes back without any tick.
        client.click(65, 65, 0);
        assertEquals("Nothing matching nearby", TestWorld.lastMessage());
        // Keeps the first world's chest entry so a take can be requested for it by hand once the
        // client is on a server.
        ChestMemory.StoredChest stored = ChestMemory.get().chests.get(0);
        client.joinWorld("Other", "localhost");
        ChestHelperRuntime.requestTake(client, stored, stored.items.get(0), ChestHelperRuntime.TakeMode.SINGLE, 1);
        assertEquals("That container is in another world", TestWorld.lastMessage());

        // A menu the runtime does not close, opened between two chests of a deposit, cancels it.
        TestWorld.fresh();
        chest(2, 0, new ItemStack(Items.STONE, 1));
        chest(-2, 0, new ItemStack(Items.STONE, 1));
        BlockPos table = TestWorld.place(Blocks.CRAFTING_TABLE, 0, 64, -2);
        client.player.getInventory().setItem(0, new ItemStack(Items.STONE, 10));
        client.pressKey(DEPOSIT_KEY);
        boolean firstChestOpened = false;
        // Ticks until the first chest's menu has opened and closed again, which leaves the deposit
        // between its two chests, giving up after 30 ticks.
        for (int tick = 0; tick < 30 && !(firstChestOpened && client.player.containerMenu == client.player.inventoryMenu); tick++) {
            client.tick();
            firstChestOpened |= client.player.containerMenu != client.player.inventoryMenu;
        }
        // Using the crafting table opens a menu the runtime did not open, while the deposit is
        // between chests.
        TestWorld.use(table);
        TestWorld.ticks(60);
        assertEquals("Operation cancelled", TestWorld.lastMessage());
    }

    @Test
    void aWithdrawalWithLockedSlotsFillsOnlyUnlockedOnesAndCountsWhatLeftTheChest() {
        // Every main slot holds 64 coal except slot 5 with 60 stone and slot 8, which is empty and
        // locked; the only room for stone is 4 more in slot 5, so 26 stay in the chest and the
        // message counts those 4.
        BlockPos pos = chest(2, 0, new ItemStack(Items.STONE, 30));
        for (int slot = 0; slot < 36; slot++) {
            client.player.getInventory().setItem(slot, slot == 8 ? ItemStack.EMPTY : new ItemStack(slot == 5 ? Items.STONE : Items.COAL, slot == 5 ? 60 : 64));
        }
        ChestMemory.get().toggleInventorySlotLock(8);
        client.pressKey(WITHDRAW_KEY);
        TestWorld.ticks(40);
        assertTrue(client.player.getInventory().getItem(8).isEmpty());
        assertEquals(List.of(64, 26), List.of(count(Items.STONE), count(pos, Items.STONE)));
        assertEquals("Took 4 items", TestWorld.lastMessage());
    }

    @Test
    void aRenamedItemIsNotTakenForAPlainOneNorAPlainOneForIt() {
        ItemStack wand = new ItemStack(Items.STICK, 1).setHoverName(Component.literal("Wand"));
        BlockPos pos = chest(2, 0, new ItemStack(Items.STICK, 5), wand);
        // The plain sticks are row 0; shift takes all 5 and leaves the renamed one.
        clickRow(0, 0, true);
        TestWorld.ticks(40);
        assertEquals(List.of(5, 1), List.of(count(Items.STICK), count(pos, Items.STICK)));

        // Three plain sticks go into slot 2 and the chest is remembered again; row 1 is then the
        // Wand, and taking it leaves those 3 plain sticks behind.
        client.level.getContainer(pos).setItem(2, new ItemStack(Items.STICK, 3));
        TestWorld.remember(pos);
        clickRow(1, 0, true);
        TestWorld.ticks(40);
        assertEquals(List.of(6, 3), List.of(count(Items.STICK), count(pos, Items.STICK)));
        assertTrue(client.player.getInventory().items.stream().anyMatch(stack -> stack.getHoverName().getString().equals("Wand")));
    }
}
