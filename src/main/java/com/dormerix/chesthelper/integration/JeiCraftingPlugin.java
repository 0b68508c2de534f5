/*
 * Extends JEI's crafting-table recipe transfer so a recipe can still be filled when the inventory
 * lacks ingredients that ChestHelperRuntime reports as stored nearby. The handler first dry-runs
 * JEI's default handler. When that reports missing items, buildFetchPlan runs a backtracking
 * search to decide which items to withdraw, and startTransfer records a single static pending
 * transfer. On each client tick, tick advances that transfer through three phases: withdraw each
 * item, reopen the last-used crafting table, then replay the default transfer into the reopened
 * menu. Only one transfer runs at a time, and every phase has a tick timeout that aborts it with a
 * message.
 */
package com.dormerix.chesthelper.integration;

import com.dormerix.chesthelper.ChestHelperRuntime;
import com.dormerix.chesthelper.ChestMemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@JeiPlugin
public final class JeiCraftingPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("chesthelper", "jei_crafting_transfer");
    /**
     * Guards the tick listener so it is added only once, however often onRuntimeAvailable runs.
     */
    private static boolean tickRegistered;
    /**
     * The single in-flight transfer, or null when idle; startTransfer refuses to begin while this
     * is set.
     */
    private static PendingTransfer pending;

    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        // JEI's default handler is built from ChestHelperTransferInfo and wrapped, so plain
        // transfers still go through it unchanged.
        IRecipeTransferInfo<CraftingMenu, RecipeHolder<CraftingRecipe>> transferInfo = new ChestHelperTransferInfo();
        IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler =
                helper.createUnregisteredRecipeTransferHandler(transferInfo);
        registration.addRecipeTransferHandler(new ChestHelperCraftingTransferHandler(vanillaHandler, helper), RecipeTypes.CRAFTING);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        if (!tickRegistered) {
            tickRegistered = true;
            NeoForge.EVENT_BUS.addListener(JeiCraftingPlugin::onClientTick);
        }
    }

    @Override
    public void onRuntimeUnavailable() {
        // Drops any in-flight transfer so a stale handler or recipe view is never replayed once
        // JEI's runtime is gone.
        pending = null;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    private static void tick(Minecraft client) {
        PendingTransfer transfer = pending;
        if (transfer == null) {
            return;
        }
        // With no player, level or game mode, the transfer is discarded silently, since there is
        // no one to show a message to.
        if (client.player == null || client.level == null || client.gameMode == null) {
            pending = null;
            return;
        }
        // Post-decrement, so a timeout of 240 fails on the 241st tick. The count also runs while
        // waiting on an item move, and is reset only when a phase or withdrawal starts.
        if (transfer.timeout-- <= 0) {
            fail(client, "chesthelper.message.jei_transfer_failed");
            return;
        }

        // One withdrawal is in flight. Once the runtime's move finishes, the current need must be
        // fully met in unlocked slots; a shortfall aborts instead of retrying.
        if (transfer.phase == Phase.WITHDRAWING) {
            if (ChestHelperRuntime.isItemMoveInProgress()) {
                return;
            }
            FetchNeed need = transfer.needs.get(transfer.index);
            if (countPlayerInventory(client, need.itemKey()) < need.targetCount()) {
                fail(client, "chesthelper.message.jei_items_missing");
                return;
            }
            transfer.index++;
            // May skip further needs that are already satisfied, or switch to REOPENING_TABLE once
            // none remain.
            if (!startNextWithdrawal(client, transfer)) {
                fail(client, "chesthelper.message.jei_items_missing");
            }
            return;
        }

        if (transfer.phase == Phase.REOPENING_TABLE) {
            // Waits until the player is back in their own inventory menu with no screen open,
            // meaning the chest view has closed.
            if (client.player.containerMenu != client.player.inventoryMenu || client.screen != null) {
                return;
            }
            // With reopenDelay 2, the first two qualifying ticks only count down (2 to 1, 1 to 0),
            // and the table is used on the third.
            if (transfer.reopenDelay-- > 0) {
                return;
            }
            // Rechecked because the block or the player may have moved during withdrawal.
            if (!isUsableCraftingTable(client, transfer.craftingTablePos)) {
                fail(client, "chesthelper.message.jei_table_missing");
                return;
            }
            BlockPos pos = transfer.craftingTablePos;
            // Simulates a right-click on the top face at the block's center.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            InteractionResult result = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
            // Only FAIL aborts. Any other result moves on to waiting, and the 60-tick timeout
            // bounds how long a table screen can take to appear.
            if (result == InteractionResult.FAIL) {
                fail(client, "chesthelper.message.jei_table_missing");
                return;
            }
            transfer.phase = Phase.WAITING_FOR_TABLE;
            transfer.timeout = 60;
            return;
        }

        if (transfer.phase == Phase.WAITING_FOR_TABLE
                && client.player.containerMenu instanceof CraftingMenu craftingMenu
                && client.screen instanceof CraftingScreen) {
            // Calls the default handler directly rather than the wrapper, so replaying the
            // transfer can never start another fetch.
            IRecipeTransferError error = transfer.vanillaHandler.transferRecipe(
                    craftingMenu,
                    transfer.recipe,
                    transfer.recipeSlots,
                    client.player,
                    transfer.maxTransfer,
                    true);
            // Cleared before the error check, so the transfer ends whether or not the replay
            // succeeds.
            pending = null;
            if (error != null && !error.getType().allowsTransfer) {
                message(client, "chesthelper.message.jei_transfer_failed");
            }
        }
    }

    private static boolean startTransfer(
            Minecraft client,
            IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler,
            RecipeHolder<CraftingRecipe> recipe,
            IRecipeSlotsView recipeSlots,
            boolean maxTransfer,
            BlockPos craftingTablePos,
            FetchPlan plan) {
        // Refuses if a transfer is already pending, an item move is running, or the plan withdraws
        // nothing.
        if (pending != null || ChestHelperRuntime.isItemMoveInProgress() || plan.needs().isEmpty()) {
            return false;
        }
        PendingTransfer transfer = new PendingTransfer(
                vanillaHandler,
                recipe,
                recipeSlots,
                maxTransfer,
                craftingTablePos.immutable(),
                plan.needs());
        // Set before the first request, and rolled back if that request cannot be made.
        pending = transfer;
        if (!startNextWithdrawal(client, transfer)) {
            pending = null;
            return false;
        }
        message(client, "chesthelper.message.jei_fetching");
        return true;
    }

    /**
     * Scans from transfer.index and skips needs already met. For target 5 with 3 held, it requests
     * 2. It returns false only when the runtime refuses a request. When every need is met, it arms
     * the reopen phase with delay 2 and timeout 100.
     */
    private static boolean startNextWithdrawal(Minecraft client, PendingTransfer transfer) {
        while (transfer.index < transfer.needs.size()) {
            FetchNeed need = transfer.needs.get(transfer.index);
            int remaining = need.targetCount() - countPlayerInventory(client, need.itemKey());
            if (remaining <= 0) {
                transfer.index++;
                continue;
            }
            if (!ChestHelperRuntime.tryRequestTakeStackMatching(client, need.itemKey(), remaining)) {
                return false;
            }
            transfer.phase = Phase.WITHDRAWING;
            transfer.timeout = 240;
            return true;
        }
        transfer.phase = Phase.REOPENING_TABLE;
        transfer.reopenDelay = 2;
        transfer.timeout = 100;
        return true;
    }

    /**
     * Plans a single craft, one unit per input slot, regardless of maxTransfer. It returns null
     * when no slot has candidates, nothing is stored nearby, no assignment exists, or the
     * inventory alone covers every slot.
     */
    private static FetchPlan buildFetchPlan(CraftingMenu menu, IRecipeSlotsView recipeSlots, Minecraft client) {
        List<SlotRequirement> requirements = recipeSlots.getSlotViews(RecipeIngredientRole.INPUT).stream()
                .filter(slot -> !slot.isEmpty())
                .map(JeiCraftingPlugin::slotRequirement)
                .filter(requirement -> !requirement.candidates().isEmpty())
                .toList();
        if (requirements.isEmpty()) {
            return null;
        }

        Map<String, Integer> inventoryCounts = menuItemCounts(menu);
        Map<String, Integer> nearbyCounts = ChestHelperRuntime.nearbyStoredItemCounts(client);
        if (nearbyCounts.isEmpty()) {
            return null;
        }

        List<SlotRequirement> ordered = new ArrayList<>(requirements);
        // Slots that accept the fewest resource kinds go first, so dead ends show up early. A slot
        // accepting one kind is placed before one accepting four kinds of a family.
        ordered.sort(Comparator.comparingInt(requirement -> matchingResourceKinds(requirement, inventoryCounts, nearbyCounts)));

        // Working copies let the search decrement and restore counts; inventoryCounts stays intact
        // for computing targets.
        Map<String, Integer> inventoryRemaining = new HashMap<>(inventoryCounts);
        Map<String, Integer> nearbyRemaining = new HashMap<>(nearbyCounts);
        Map<String, Integer> withdrawals = new LinkedHashMap<>();
        // An empty withdrawals map means no chest item is needed, so the default error is left to
        // stand.
        if (!assignRequirements(ordered, 0, inventoryRemaining, nearbyRemaining, withdrawals) || withdrawals.isEmpty()) {
            return null;
        }

        // The target is the total held units that match the key, plus the withdrawal. Holding 1
        // and withdrawing 2 gives a target of 3, which tick later checks against
        // countPlayerInventory.
        List<FetchNeed> needs = withdrawals.entrySet().stream()
                .map(entry -> new FetchNeed(entry.getKey(), countMatchingResources(inventoryCounts, entry.getKey()) + entry.getValue()))
                .toList();
        return new FetchPlan(needs);
    }

    /**
     * A key containing the components marker must match exactly. A plain id sums every entry with
     * that id, so "x" counts both "x" and "x|components=...".
     */
    private static int countMatchingResources(Map<String, Integer> resources, String itemKey) {
        int count = 0;
        boolean exact = itemKey.contains("|components=");
        for (Map.Entry<String, Integer> entry : resources.entrySet()) {
            boolean matches = exact
                    ? itemKey.equals(entry.getKey())
                    : itemKey.equals(itemIdFromKey(entry.getKey()));
            if (matches) {
                count += entry.getValue();
            }
        }
        return count;
    }

    private static SlotRequirement slotRequirement(IRecipeSlotView slot) {
        Map<String, Candidate> candidates = new LinkedHashMap<>();
        slot.getItemStacks().forEach(stack -> {
            if (stack.isEmpty()) {
                return;
            }
            String itemId = ChestMemory.itemIdForStack(stack);
            if (itemId.isEmpty()) {
                return;
            }
            // Stacks with a component patch match only their full key; others accept any stack of
            // the same id.
            boolean exact = !stack.getComponentsPatch().isEmpty();
            String itemKey = exact ? ChestMemory.itemKeyForStack(stack) : itemId;
            // The prefix keeps an exact candidate and an id-only candidate apart when their
            // strings coincide, and duplicate alternatives collapse to one.
            candidates.putIfAbsent((exact ? "exact:" : "item:") + itemKey, new Candidate(itemId, itemKey, exact));
        });
        // If every stack is skipped, the list is empty and buildFetchPlan drops the slot.
        return new SlotRequirement(List.copyOf(candidates.values()));
    }

    /**
     * Counts accepted entries with a positive count; a key present in both maps counts twice.
     */
    private static int matchingResourceKinds(SlotRequirement requirement, Map<String, Integer> inventory, Map<String, Integer> nearby) {
        int count = 0;
        for (Map.Entry<String, Integer> entry : inventory.entrySet()) {
            if (entry.getValue() > 0 && requirement.accepts(entry.getKey())) {
                count++;
            }
        }
        for (Map.Entry<String, Integer> entry : nearby.entrySet()) {
            if (entry.getValue() > 0 && requirement.accepts(entry.getKey())) {
                count++;
            }
        }
        return count;
    }

    // Backtracking search: assigns one unit of a matching resource to each requirement, preferring the inventory.
    private static boolean assignRequirements(
            List<SlotRequirement> requirements,
            int index,
            Map<String, Integer> inventory,
            Map<String, Integer> nearby,
            Map<String, Integer> withdrawals) {
        if (index >= requirements.size()) {
            return true;
        }

        SlotRequirement requirement = requirements.get(index);
        List<ResourceChoice> choices = new ArrayList<>();
        // Inventory choices are listed before chest choices, so held items are tried first and
        // withdrawals stay minimal.
        addChoices(choices, requirement, inventory, false);
        addChoices(choices, requirement, nearby, true);

        for (ResourceChoice choice : choices) {
            Map<String, Integer> source = choice.fromChest() ? nearby : inventory;
            // addChoices only offers entries with counts above zero, so this never goes negative.
            source.put(choice.itemKey(), source.get(choice.itemKey()) - 1);
            if (choice.fromChest()) {
                withdrawals.merge(choice.itemKey(), 1, Integer::sum);
            }
            if (assignRequirements(requirements, index + 1, inventory, nearby, withdrawals)) {
                return true;
            }
            // Undoes the unit and its withdrawal before trying the next choice, leaving the maps
            // as they were on entry.
            source.put(choice.itemKey(), source.get(choice.itemKey()) + 1);
            if (choice.fromChest()) {
                int remaining = withdrawals.getOrDefault(choice.itemKey(), 0) - 1;
                // Emptied entries are removed so buildFetchPlan's isEmpty check means that no
                // chest item is needed.
                if (remaining <= 0) {
                    withdrawals.remove(choice.itemKey());
                } else {
                    withdrawals.put(choice.itemKey(), remaining);
                }
            }
        }
        return false;
    }

    private static void addChoices(List<ResourceChoice> choices, SlotRequirement requirement, Map<String, Integer> resources, boolean fromChest) {
        // Choice order follows map iteration; for HashMap inputs that order is unspecified.
        for (Map.Entry<String, Integer> entry : resources.entrySet()) {
            if (entry.getValue() > 0 && requirement.accepts(entry.getKey())) {
                choices.add(new ResourceChoice(entry.getKey(), fromChest));
            }
        }
    }

    private static Map<String, Integer> menuItemCounts(CraftingMenu menu) {
        Map<String, Integer> counts = new HashMap<>();
        // Index 0 is skipped. Grid slots 1–9 always count as available, while slots from 10 up are
        // skipped when their container slot is locked.
        for (int index = 1; index < menu.slots.size(); index++) {
            Slot slot = menu.getSlot(index);
            if (index >= 10 && ChestMemory.get().isInventorySlotLocked(slot.getContainerSlot())) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            counts.merge(ChestMemory.itemKeyForStack(stack), stack.getCount(), Integer::sum);
        }
        return counts;
    }

    private static int countPlayerInventory(Minecraft client, String itemKey) {
        int count = 0;
        // Counts only unlocked main-inventory slots by index; items sitting in a crafting grid are
        // not included.
        var items = client.player.getInventory().items;
        for (int inventorySlot = 0; inventorySlot < items.size(); inventorySlot++) {
            if (ChestMemory.get().isInventorySlotLocked(inventorySlot)) {
                continue;
            }
            ItemStack stack = items.get(inventorySlot);
            if (ChestMemory.matchesItemKey(stack, itemKey)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static boolean isUsableCraftingTable(Minecraft client, BlockPos pos) {
        // 36.0 is six squared, measured from the block's center.
        return pos != null && client.level != null && client.player != null
                && client.level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)
                && client.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 36.0;
    }

    private static String itemIdFromKey(String itemKey) {
        // The part before the components marker is the item id; a key without the marker is
        // already an id.
        int components = itemKey.indexOf("|components=");
        return components < 0 ? itemKey : itemKey.substring(0, components);
    }

    private static void fail(Minecraft client, String translationKey) {
        pending = null;
        message(client, translationKey);
    }

    private static void message(Minecraft client, String translationKey) {
        if (client.player != null) {
            // The true flag shows the text in the action bar rather than in chat.
            client.player.displayClientMessage(Component.translatable(translationKey), true);
        }
    }

    /**
     * Grid slots are 1–9 and inventory slots 10–45, with locked slots hidden so the default
     * handler never takes from them; canHandle requires all 46.
     */
    private static final class ChestHelperTransferInfo implements IRecipeTransferInfo<CraftingMenu, RecipeHolder<CraftingRecipe>> {
        @Override
        public Class<? extends CraftingMenu> getContainerClass() {
            return CraftingMenu.class;
        }

        @Override
        public Optional<MenuType<CraftingMenu>> getMenuType() {
            return Optional.of(MenuType.CRAFTING);
        }

        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public boolean canHandle(CraftingMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            return menu.slots.size() >= 46;
        }

        @Override
        public List<Slot> getRecipeSlots(CraftingMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            return List.copyOf(menu.slots.subList(1, 10));
        }

        @Override
        public List<Slot> getInventorySlots(CraftingMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            return menu.slots.subList(10, 46).stream()
                    .filter(slot -> !ChestMemory.get().isInventorySlotLocked(slot.getContainerSlot()))
                    .toList();
        }
    }

    private static final class ChestHelperCraftingTransferHandler implements IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> {
        private final IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler;
        private final IRecipeTransferHandlerHelper transferHelper;

        private ChestHelperCraftingTransferHandler(
                IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler,
                IRecipeTransferHandlerHelper transferHelper) {
            this.vanillaHandler = vanillaHandler;
            this.transferHelper = transferHelper;
        }

        @Override
        public Class<? extends CraftingMenu> getContainerClass() {
            return CraftingMenu.class;
        }

        @Override
        public Optional<MenuType<CraftingMenu>> getMenuType() {
            return Optional.of(MenuType.CRAFTING);
        }

        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public IRecipeTransferError transferRecipe(
                CraftingMenu menu,
                RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView recipeSlots,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            // Dry run; only a blocking error makes this handler consider fetching.
            IRecipeTransferError vanillaError = vanillaHandler.transferRecipe(menu, recipe, recipeSlots, player, maxTransfer, false);
            if (vanillaError == null || vanillaError.getType().allowsTransfer) {
                return vanillaHandler.transferRecipe(menu, recipe, recipeSlots, player, maxTransfer, doTransfer);
            }
            // Fetching is attempted only with server-side transfer support and a positive
            // missing-count hint; otherwise the default error is returned.
            if (!transferHelper.recipeTransferHasServerSupport() || vanillaError.getMissingCountHint() <= 0) {
                return vanillaError;
            }

            Minecraft client = Minecraft.getInstance();
            BlockPos craftingTablePos = ChestHelperRuntime.getLastUsedCraftingTablePos();
            if (!isUsableCraftingTable(client, craftingTablePos)) {
                return transferHelper.createUserErrorWithTooltip(Component.translatable("chesthelper.message.jei_table_missing"));
            }

            FetchPlan plan = buildFetchPlan(menu, recipeSlots, client);
            if (plan == null) {
                return vanillaError;
            }

            // Returning null on the preview lets JEI offer the transfer; fetching starts only on
            // the real request.
            if (!doTransfer) {
                return null;
            }
            if (!startTransfer(client, vanillaHandler, recipe, recipeSlots, maxTransfer, craftingTablePos, plan)) {
                // startTransfer fails only when something is already running or the plan is empty,
                // and buildFetchPlan never returns an empty plan, so the message is busy.
                return transferHelper.createUserErrorWithTooltip(Component.translatable("chesthelper.message.busy"));
            }
            return null;
        }
    }

    /**
     * targetCount is the total of matching units the unlocked inventory must hold once this item
     * is fetched.
     */
    private record FetchNeed(String itemKey, int targetCount) {
    }

    private record FetchPlan(List<FetchNeed> needs) {
    }

    /**
     * A slot accepts a resource key when any of its candidates does.
     */
    private record SlotRequirement(List<Candidate> candidates) {
        private boolean accepts(String resourceKey) {
            return candidates.stream().anyMatch(candidate -> candidate.accepts(resourceKey));
        }
    }

    private record Candidate(String itemId, String itemKey, boolean exact) {
        private boolean accepts(String resourceKey) {
            return exact ? itemKey.equals(resourceKey) : itemId.equals(itemIdFromKey(resourceKey));
        }
    }

    private record ResourceChoice(String itemKey, boolean fromChest) {
    }

    private enum Phase {
        WITHDRAWING,
        REOPENING_TABLE,
        WAITING_FOR_TABLE
    }

    private static final class PendingTransfer {
        private final IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler;
        private final RecipeHolder<CraftingRecipe> recipe;
        private final IRecipeSlotsView recipeSlots;
        private final boolean maxTransfer;
        private final BlockPos craftingTablePos;
        private final List<FetchNeed> needs;
        /**
         * Position in needs of the withdrawal being awaited.
         */
        private int index;
        /**
         * Overwritten whenever a phase or withdrawal starts; tick counts it down once per tick.
         */
        private int timeout = 240;
        private int reopenDelay;
        private Phase phase = Phase.WITHDRAWING;

        private PendingTransfer(
                IRecipeTransferHandler<CraftingMenu, RecipeHolder<CraftingRecipe>> vanillaHandler,
                RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView recipeSlots,
                boolean maxTransfer,
                BlockPos craftingTablePos,
                List<FetchNeed> needs) {
            this.vanillaHandler = vanillaHandler;
            this.recipe = recipe;
            this.recipeSlots = recipeSlots;
            this.maxTransfer = maxTransfer;
            this.craftingTablePos = craftingTablePos;
            this.needs = needs;
        }
    }
}
