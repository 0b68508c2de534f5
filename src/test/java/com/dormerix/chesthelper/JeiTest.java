/*
 * Exercises the recipe transfer handler that JEI holds for crafting recipes, as its + button
 * would. Each test places a crafting table and a remembered chest, then calls transfer. transfer
 * opens the table if needed, builds nine slot views, and calls the handler, either to check only
 * (doTransfer false) or to start fetching. A null result means the transfer was accepted, and the
 * item move then runs over client ticks before the grid, the chest and the last message are
 * checked. Any other result is an error whose tooltip gives the reason.
 */
package com.dormerix.chesthelper;

import static com.dormerix.chesthelper.TestWorld.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.PlainRecipeTransfer;

// Job 21: the recipe viewer's + button, through the handler that the plugin registered when the launcher started JEI.
class JeiTest {
    /**
     * The holder carries only an id and a null recipe. The ingredients reach the handler only
     * through the views passed in transfer.
     */
    private static final RecipeHolder<CraftingRecipe> RECIPE = new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("minecraft", "stick"), null);
    private BlockPos table;

    /**
     * One grid slot's candidate stacks. An empty list marks an unused slot.
     */
    private record View(List<ItemStack> stacks) implements IRecipeSlotView {
        @Override
        public Stream<ItemStack> getItemStacks() { return stacks.stream(); }

        @Override
        public boolean isEmpty() { return stacks.isEmpty(); }
    }

    @BeforeEach
    void world() throws Exception {
        TestWorld.fresh();
        table = TestWorld.place(Blocks.CRAFTING_TABLE, 0, 64, -2);
    }

    private static BlockPos chest(ItemStack... stacks) {
        BlockPos pos = TestWorld.place(Blocks.CHEST, 2, 64, 0, stacks);
        TestWorld.remember(pos);
        return pos;
    }

    /** Uses the table and presses the recipe's button: grid slot i (of 9) accepts any of inputs[i]. */
    @SuppressWarnings("unchecked")
    private IRecipeTransferError transfer(boolean doTransfer, ItemStack[]... inputs) {
        // The table is used only when no crafting menu is open, so repeated calls reuse the same
        // menu.
        if (!(client.player.containerMenu instanceof CraftingMenu)) {
            TestWorld.use(table);
        }
        List<IRecipeSlotView> views = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            // Slots past the given inputs get empty views, so all nine grid slots are always
            // described.
            views.add(new View(slot < inputs.length ? List.of(inputs[slot]) : List.of()));
        }
        var handler = (IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>>) Launcher.RECIPE_TRANSFER_HANDLERS.get(RecipeTypes.CRAFTING);
        // The same nine views are returned for whatever role the handler asks about.
        return handler.transferRecipe((CraftingMenu) client.player.containerMenu, RECIPE, role -> views, client.player, false, doTransfer);
    }

    private static ItemStack[] any(ItemStack... stacks) {
        return stacks;
    }

    /**
     * Menu slots 1 to 9 are the crafting grid. Empty slots show as "-", others through ItemStack's
     * text, such as "1 Oak Planks".
     */
    private static List<String> grid() {
        return client.player.containerMenu.slots.subList(1, 10).stream().map(slot -> slot.getItem().isEmpty() ? "-" : slot.getItem().toString()).toList();
    }

    private static String tooltip(IRecipeTransferError error) {
        // The cast holds for the error type the handler returns here.
        return ((PlainRecipeTransfer.TransferError) error).tooltip().getString();
    }

    @Test
    void missingIngredientsAreFetchedFromNearbyChestsAndTheRecipeIsFilledAtTheReopenedTable() {
        // The recipe needs planks in slots 0 and 3. The player holds 1, so exactly 1 must come
        // from the chest.
        BlockPos chest = chest(new ItemStack(Items.OAK_PLANKS, 10));
        client.player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 1));
        ItemStack[] planks = any(new ItemStack(Items.OAK_PLANKS));
        // Both the check-only call and the real call are accepted.
        assertNull(transfer(false, planks, new ItemStack[0], new ItemStack[0], planks));
        assertNull(transfer(true, planks, new ItemStack[0], new ItemStack[0], planks));
        assertEquals("Fetching missing ingredients from nearby chests", TestWorld.lastMessage());
        // After 60 ticks the table screen is back and the grid is filled. The chest dropping from
        // 10 to 9 shows only the missing plank was taken.
        TestWorld.ticks(60);
        assertInstanceOf(CraftingScreen.class, client.screen);
        assertEquals(List.of("1 Oak Planks", "-", "-", "1 Oak Planks", "-", "-", "-", "-", "-"), grid());
        assertEquals(9, client.level.getContainer(chest).getItem(0).getCount());
    }

    @Test
    void aSlotTakesAnyItemItAcceptsAndAnItemWithComponentsOnlyItself() {
        ItemStack wand = new ItemStack(Items.STICK).setHoverName(Component.literal("Wand"));
        chest(new ItemStack(Items.STICK, 5), wand.copy(), new ItemStack(Items.DIAMOND, 2));
        // Slot 0 accepts iron or diamond, and only diamond is in the chest. Slot 1 accepts only
        // the named wand, so the plain sticks are left.
        assertNull(transfer(true, any(new ItemStack(Items.IRON_INGOT), new ItemStack(Items.DIAMOND)), any(wand)));
        TestWorld.ticks(80);
        assertEquals(List.of("1 Diamond", "1 Wand", "-", "-", "-", "-", "-", "-", "-"), grid());
        // No plain stick reached the inventory.
        assertEquals(0, client.player.getInventory().items.stream().filter(stack -> stack.getHoverName().getString().equals("Stick")).count());
    }

    @Test
    void eachErrorPathGivesItsMessage() {
        ItemStack[] planks = any(new ItemStack(Items.OAK_PLANKS));
        BlockPos chest = chest(new ItemStack(Items.COAL, 1));
        // The chest holds only coal, so 1 plank is missing and the error reports it.
        IRecipeTransferError plain = transfer(true, planks);
        assertEquals(1, plain.getMissingCountHint());
        assertEquals("Missing items: 1", tooltip(plain));

        // Adds planks and remembers the chest again so the memory knows of them. The player then
        // moves to z 6.5, 8.5 blocks from the table at z -2.
        client.level.getContainer(chest).setItem(1, new ItemStack(Items.OAK_PLANKS, 4));
        TestWorld.remember(chest);
        client.player.setPos(0.5, 64.0, 6.5);
        assertEquals("The last used crafting table is missing or out of reach", tooltip(transfer(true, planks)));
        client.player.setPos(0.5, 64.0, 0.5);

        client.player.closeContainer();
        // Starts another move (taking all coal) before using the table, so the transfer meets a
        // move already running.
        ChestHelperRuntime.requestTakeAllMatching(client, "minecraft:coal");
        TestWorld.use(table);
        assertEquals("Another item move is still running", tooltip(transfer(true, planks)));
        // The table's menu took the chest's place, so that take ends only when it gives up.
        TestWorld.ticks(80);

        // The planks are removed while the memory still lists 4. The transfer is accepted, but the
        // fetch fails.
        client.level.getContainer(chest).setItem(1, ItemStack.EMPTY);
        assertNull(transfer(true, planks));
        TestWorld.ticks(40);
        assertEquals("Some ingredients could not be fetched", TestWorld.lastMessage());

        // With the planks restored, the fetch runs until it ends or 40 ticks pass. Then a pause
        // screen takes the table screen's place, so filling the grid fails.
        client.level.getContainer(chest).setItem(1, new ItemStack(Items.OAK_PLANKS, 4));
        TestWorld.remember(chest);
        assertNull(transfer(true, planks));
        for (int tick = 0; tick < 40 && ChestHelperRuntime.isItemMoveInProgress(); tick++) {
            client.tick();
        }
        client.setScreen(new Screen(Component.literal("Pause")) { });
        TestWorld.ticks(120);
        assertEquals("The recipe could not be filled", TestWorld.lastMessage());
    }
}
