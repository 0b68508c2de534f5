// Stand-in for JEI's transfer helper and its plain crafting transfer: finds each recipe input in the inventory slots and, on the real pass, moves one of each into the recipe slots by clicks.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PlainRecipeTransfer implements IRecipeTransferHandlerHelper {
    @Override
    public <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> createUnregisteredRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
        return new Handler<>(info);
    }

    @Override
    public boolean recipeTransferHasServerSupport() { return true; }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, 0, tooltipMessage);
    }

    public record TransferError(Type getType, int getMissingCountHint, Component tooltip) implements IRecipeTransferError { }

    private record Handler<C extends AbstractContainerMenu, R>(IRecipeTransferInfo<C, R> info) implements IRecipeTransferHandler<C, R> {
        @Override
        public Class<? extends C> getContainerClass() { return info.getContainerClass(); }

        @Override
        public Optional<MenuType<C>> getMenuType() { return info.getMenuType(); }

        @Override
        public RecipeType<R> getRecipeType() { return info.getRecipeType(); }

        /** Input i goes to recipe slot i; each input takes one item from the first inventory slot that still has one. */
        @Override
        public IRecipeTransferError transferRecipe(C menu, R recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer) {
            if (!info.canHandle(menu, recipe)) {
                return new TransferError(IRecipeTransferError.Type.INTERNAL, 0, Component.literal("unsupported menu"));
            }
            List<Slot> inventory = info.getInventorySlots(menu, recipe);
            List<IRecipeSlotView> inputs = recipeSlots.getSlotViews(RecipeIngredientRole.INPUT);
            Map<Slot, Integer> used = new HashMap<>();
            List<Slot> sources = new ArrayList<>();
            int missing = 0;
            for (IRecipeSlotView input : inputs) {
                Slot source = input.isEmpty() ? null : inventory.stream()
                        .filter(slot -> accepts(input, slot.getItem()) && slot.getItem().getCount() > used.getOrDefault(slot, 0))
                        .findFirst().orElse(null);
                if (source != null) {
                    used.merge(source, 1, Integer::sum);
                } else if (!input.isEmpty()) {
                    missing++;
                }
                sources.add(source);
            }
            if (missing > 0) {
                return new TransferError(IRecipeTransferError.Type.USER_FACING, missing, Component.literal("Missing items: " + missing));
            }
            List<Slot> grid = info.getRecipeSlots(menu, recipe);
            // maxTransfer is ignored here and the grid is not emptied first; JEI moves as many
            // sets as fit when maxTransfer is set, clears the grid first and sends the move to the
            // server rather than clicking.
            for (int index = 0; doTransfer && index < sources.size(); index++) {
                if (sources.get(index) != null) {
                    click(menu, sources.get(index), 0, player);
                    click(menu, grid.get(index), 1, player);
                    click(menu, sources.get(index), 0, player);
                }
            }
            return null;
        }

        /** A plain ingredient takes any stack of its item; one with components only the same stack. */
        private static boolean accepts(IRecipeSlotView input, ItemStack stack) {
            return !stack.isEmpty() && input.getItemStacks().anyMatch(wanted -> wanted.getComponentsPatch().isEmpty()
                    ? wanted.getItem() == stack.getItem()
                    : ItemStack.isSameItemSameComponents(wanted, stack));
        }

        private static void click(AbstractContainerMenu menu, Slot slot, int button, Player player) {
            Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, slot.index, button, ClickType.PICKUP, player);
        }
    }
}
