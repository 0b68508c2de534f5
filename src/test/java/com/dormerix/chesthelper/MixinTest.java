/*
 * Checks the behavior the mixins add to container screens: shift and middle click locks and
 * unlocks player inventory slots and draws a lock over them, creative menu slots map to player
 * inventory indices, container screens stay hidden while an item take runs, and the helper screen
 * refuses outside screens while its search box has focus. Clicks use the slot positions given
 * above, aimed 8 pixels in from a slot's corner to hit its center.
 */
package com.dormerix.chesthelper;

import static com.dormerix.chesthelper.TestWorld.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Jobs 19 and 20, through the mixins as the Mixin agent applied them: each of the four injections is seen to act.
// A chest screen in the 480x320 window starts at 152 49; the player's slot 9 is drawn at 160 134, chest slot 0 at 160 67.
class MixinTest {
    @BeforeEach
    void world() throws Exception {
        TestWorld.fresh();
    }

    @Test
    void shiftMiddleClickLocksAnInventorySlotAndTheLockIsDrawn() throws Exception {
        // Player slot 9, the first main inventory slot, is drawn at 160 134. The clicks at 168 142
        // hit its center.
        client.player.getInventory().setItem(9, new ItemStack(Items.STONE, 5));
        TestWorld.use(TestWorld.place(Blocks.CHEST, 2, 64, 0, new ItemStack(Items.DIAMOND, 1)));
        // Middle clicks without shift lock nothing. With shift, the chest slot still locks
        // nothing, and only the player slot does.
        client.click(168, 75, 2);
        client.click(168, 142, 2);
        TestWorld.shift(true);
        client.click(168, 75, 2);
        assertTrue(ChestMemory.get().lockedInventorySlots.isEmpty());
        client.click(168, 142, 2);
        assertEquals(Set.of(9), ChestMemory.get().lockedInventorySlots);
        // The set is saved as a JSON array with two-space indentation.
        assertTrue(Files.readString(TestWorld.FILE).contains("\"lockedInventorySlots\": [\n    9\n  ]"));
        // The dark fill at 161 138 is the lock drawn inside slot 9 at 160 134.
        assertTrue(client.frame().drawn.stream().anyMatch(drawn -> drawn.kind().equals("fill") && drawn.x() == 161 && drawn.y() == 138 && drawn.color() == 0xE0000000));
        // The same click unlocks the slot again.
        client.click(168, 142, 2);
        assertTrue(ChestMemory.get().lockedInventorySlots.isEmpty());
        // With locking disabled the click does nothing, and the middle click did not move the 5
        // stones.
        ChestMemory.get().slotLockingEnabled = false;
        client.click(168, 142, 2);
        assertTrue(ChestMemory.get().lockedInventorySlots.isEmpty());
        assertEquals(5, client.player.getInventory().getItem(9).getCount());

        // Creative menu slots 4, 5, 9, 36 and 45, at 152 + 9 + column * 18, 49 + 6 + row * 18.
        ChestMemory.get().slotLockingEnabled = true;
        client.player.closeContainer();
        client.setScreen(new CreativeModeInventoryScreen(client.player.getInventory()));
        // In the player's menu, slot 4 is a crafting slot and adds nothing. 5 maps to armor index
        // 39, 9 stays 9, 36 maps to hotbar 0, and 45 maps to offhand 40.
        for (int menuSlot : new int[]{4, 5, 9, 36, 45}) {
            // Column is slot % 9 and row is slot / 9, plus 8 to reach the slot's center.
            client.click(152 + 9 + menuSlot % 9 * 18 + 8, 49 + 6 + menuSlot / 9 * 18 + 8, 2);
        }
        assertEquals(Set.of(39, 9, 0, 40), ChestMemory.get().lockedInventorySlots);

        // An item tab's hotbar slots 0 and 5 keep their own indices, at 152 + 9 + index * 18, 49 + 112.
        client.setScreen(new CreativeModeInventoryScreen(client.player.getInventory(), false));
        client.click(152 + 9 + 8, 49 + 112 + 8, 2);
        client.click(152 + 9 + 5 * 18 + 8, 49 + 112 + 8, 2);
        // Hotbar 0 was locked, so clicking it unlocks it. Slot 5 is newly locked.
        assertEquals(Set.of(39, 9, 40, 5), ChestMemory.get().lockedInventorySlots);
        // The lock for slot 5 is drawn 1 right and 4 down from the slot's corner.
        assertTrue(client.frame().drawn.stream().anyMatch(drawn -> drawn.kind().equals("fill") && drawn.x() == 152 + 9 + 5 * 18 + 1 && drawn.y() == 49 + 112 + 4));
    }

    @Test
    void containerScreensStayHiddenDuringATakeAndTheFocusedSearchRefusesOutsideScreens() {
        BlockPos chest = TestWorld.place(Blocks.CHEST, 2, 64, 0, new ItemStack(Items.DIAMOND, 5));
        TestWorld.remember(chest);
        TestWorld.openScreen();
        // The search box is focused, so both the other screen and the null screen are refused.
        client.setScreen(new Screen(Component.literal("Other")) { });
        client.setScreen(null);
        assertInstanceOf(ChestHelperScreen.class, client.screen);
        // A right click on the first row takes an item. The screen closes while the chest's menu
        // opens with no screen shown.
        client.click(200, 113, 1);
        assertNull(client.screen);
        assertInstanceOf(net.minecraft.world.inventory.ChestMenu.class, client.player.containerMenu);

        // Forces a container screen in during the take. It draws nothing.
        ContainerScreen forced = new ContainerScreen(client.player.containerMenu, client.player.getInventory(), Component.literal("Forced"));
        client.screen = forced;
        forced.init(client, 480, 320);
        assertTrue(client.frame().drawn.isEmpty());
        TestWorld.ticks(20);
        // After 20 ticks the right-click take has moved one item.
        assertEquals("Took 1 items", TestWorld.lastMessage());
        client.screen = null;
        // With no take running, using the chest shows its screen normally.
        TestWorld.use(chest);
        assertInstanceOf(ContainerScreen.class, client.screen);
        assertTrue(client.frame().texts("text").contains("Chest"));

        client.player.closeContainer();
        TestWorld.openScreen();
        // The gear takes the focus from the search box. Once Escape has closed the panel, outside
        // screens are accepted.
        client.click(177, 65, 0);
        client.pressKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE);
        Screen other = new Screen(Component.literal("Other")) { };
        client.setScreen(other);
        assertSame(other, client.screen);
    }
}
