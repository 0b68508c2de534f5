/*
 * Runs the client-side automation behind remembered containers. It attributes each open chest,
 * shulker or backpack menu to a block position and hands the menu to ChestMemory. It also runs
 * tick-driven state machines: one takes a single item from one chest, and one deposits or
 * withdraws across several chests in turn. Each machine opens the block with a simulated
 * right-click, waits for the menu, sends slot clicks, measures the result and closes the menu. All
 * progress lives in static fields that are advanced only by tick, and no entry point starts a
 * request while one is pending. Highlighted chests are drawn as see-through boxes after the level
 * renders.
 */
package com.dormerix.chesthelper;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "chesthelper", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ChestHelperRuntime {
	/**
	 * The menu class hierarchy is compared with this name as a string, and the backpack menu's
	 * methods are reached by reflection, so no code here refers to that class directly.
	 */
	private static final String SOPHISTICATED_BACKPACK_MENU_CLASS =
		"net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer";
	/**
	 * Upper limit on chest.distanceTo(client) for any chest this class opens, counts, targets or
	 * prunes.
	 */
	private static final double MAX_RANGE = 6.0;
	/**
	 * Highlight lifetime, counted down once per call to tickHighlightedChest.
	 */
	private static final int HIGHLIGHT_TICKS = 100;
	/**
	 * Number of extra ticks the bulk process keeps trying to close the previous menu before it
	 * aborts the whole run.
	 */
	private static final int BULK_CLOSE_TIMEOUT_TICKS = 40;
	// Highlight layers skip the depth test so the boxes stay visible through other blocks.
	private static final RenderType XRAY_EDGE_LAYER = RenderType.create(
		"chesthelper_xray_edges",
		DefaultVertexFormat.POSITION_COLOR,
		VertexFormat.Mode.TRIANGLE_STRIP,
		1536,
		false,
		true,
		RenderType.CompositeState.builder()
			.setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
			.setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
			.setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
			.setTransparencyState(new RenderStateShard.TransparencyStateShard("translucent_transparency", () -> {
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
			}, RenderSystem::disableBlend))
			.setCullState(RenderStateShard.NO_CULL)
			.setWriteMaskState(RenderStateShard.COLOR_WRITE)
			.createCompositeState(false)
	);
	/**
	 * Same state as the edge layer. A separate RenderType lets the fill batch be flushed before
	 * the edges are drawn.
	 */
	private static final RenderType XRAY_FILL_LAYER = RenderType.create(
		"chesthelper_xray_fill",
		DefaultVertexFormat.POSITION_COLOR,
		VertexFormat.Mode.TRIANGLE_STRIP,
		1536,
		false,
		true,
		RenderType.CompositeState.builder()
			.setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
			.setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
			.setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
			.setTransparencyState(new RenderStateShard.TransparencyStateShard("translucent_transparency", () -> {
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
			}, RenderSystem::disableBlend))
			.setCullState(RenderStateShard.NO_CULL)
			.setWriteMaskState(RenderStateShard.COLOR_WRITE)
			.createCompositeState(false)
	);
	/**
	 * Last right-clicked block that has a block entity. It is the fallback position for a menu
	 * that no request or backpack accounts for.
	 */
	private static BlockPos lastUsedContainerPos;
	private static BlockPos lastUsedCraftingTablePos;
	/**
	 * Position the open menu is attributed to, resolved once per menu. activeSyncId holds the
	 * containerId it was resolved for, with -1 meaning none.
	 */
	private static BlockPos activeContainerPos;
	private static int activeSyncId = -1;
	/**
	 * Single-take state: pendingOpenTicks limits the wait for the menu, pendingClickDelay of -1
	 * means the delay is not armed yet, and pendingFinishTicks of -1 means no clicks have been
	 * sent yet.
	 */
	private static TakeRequest pendingRequest;
	private static int pendingOpenTicks;
	private static int pendingClickDelay = -1;
	private static int pendingFinishTicks = -1;
	private static int pendingTaken;
	/**
	 * Bulk state: the index into the target list, plus per-target open, click, finish and close
	 * countdowns. A value of -1 marks a phase that is not active.
	 */
	private static BulkRequest pendingBulkRequest;
	private static int pendingBulkIndex;
	private static int pendingBulkOpenTicks;
	private static int pendingBulkClickDelay = -1;
	private static int pendingBulkFinishTicks = -1;
	private static int pendingBulkNextDelay = -1;
	private static int pendingBulkCloseTicks;
	/**
	 * pendingBulkMoved sums every target's measured change. pendingBulkBeforeCount holds the
	 * current target's matching count taken just before its clicks.
	 */
	private static int pendingBulkMoved;
	private static int pendingBulkBeforeCount;
	/**
	 * Ticks until ChestHelperScreen is reopened after a request. -1 means no reopen is scheduled.
	 */
	private static int reopenMenuTicks = -1;
	/**
	 * While above zero, container screens are reported as hidden, even after a request has ended.
	 */
	private static int hideHandledScreenTicks;
	private static final List<BlockPos> highlightedChestPositions = new ArrayList<>();
	private static int highlightedChestTicks;
	/**
	 * Countdown between prune passes; see pruneBrokenKnownContainers.
	 */
	private static int pruneKnownContainersTicks;
	private static boolean initialized;

	private ChestHelperRuntime() {
	}

	/**
	 * Idempotent: a second call only sees the flag already set.
	 */
	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		Minecraft client = Minecraft.getInstance();
		if (!event.getLevel().isClientSide() || event.getEntity() != client.player || event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}

		BlockPos pos = event.getHitVec().getBlockPos();
		BlockState state = event.getLevel().getBlockState(pos);
		if (state.is(Blocks.CRAFTING_TABLE)) {
			lastUsedCraftingTablePos = pos.immutable();
		}
		if (isRememberableContainer(state)) {
			lastUsedContainerPos = pos.immutable();
		}
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Highlights are drawn once the whole level has been rendered.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			renderHighlightedChest(event);
		}
	}

	/**
	 * Must run once per client tick. rememberVisibleContainer runs before the request processors
	 * so that activeContainerPos is already resolved for this tick's menu when they compare it
	 * with their target.
	 */
	public static void tick(Minecraft client) {
		if (hideHandledScreenTicks > 0) {
			hideHandledScreenTicks--;
		}

		// Leaving the world drops every request, highlight and remembered position.
		if (client.player == null || client.level == null) {
			resetTransientState();
			return;
		}

		rememberVisibleContainer(client);
		pruneBrokenKnownContainers(client);
		processPendingRequest(client);
		processPendingBulkRequest(client);
		processMenuReopen(client);
		tickHighlightedChest(client);
	}

	/**
	 * Uses the mode's default amount, which matters only for FEW (2) and SINGLE (1). ALL and STACK
	 * ignore the amount.
	 */
	public static void requestTake(Minecraft client, ChestMemory.StoredChest chest, ChestMemory.StoredItem item, TakeMode mode) {
		requestTake(client, chest, item, mode, mode.defaultAmount());
	}

	/**
	 * Checks run in order: busy, wrong world, range, ender chest setting, container present, line
	 * of sight. The first failure sends its message and nothing is started.
	 */
	public static void requestTake(Minecraft client, ChestMemory.StoredChest chest, ChestMemory.StoredItem item, TakeMode mode, int amount) {
		if (client.player == null || client.level == null || client.gameMode == null) {
			return;
		}
		if (pendingRequest != null || pendingBulkRequest != null) {
			send(client, "chesthelper.message.busy");
			return;
		}
		if (!chest.matches(ChestMemory.currentServerKey(client), ChestMemory.currentDimensionKey(client))) {
			send(client, "chesthelper.message.wrong_world");
			return;
		}
		if (chest.distanceTo(client) > MAX_RANGE) {
			send(client, "chesthelper.message.too_far");
			return;
		}

		BlockPos pos = chest.pos();
		BlockState state = client.level.getBlockState(pos);
		if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
			send(client, "chesthelper.message.ender_chest_ignored");
			return;
		}
		if (!isRememberableContainer(state)) {
			send(client, "chesthelper.message.no_chest");
			return;
		}
		if (!canReachContainer(client, pos)) {
			send(client, "chesthelper.message.blocked");
			return;
		}

		// Amounts of zero or below become 1.
		pendingRequest = new TakeRequest(pos, item.itemKey, mode, Math.max(1, amount));
		// The menu has 40 ticks to appear. This counter keeps falling during the click delay too.
		pendingOpenTicks = 40;
		pendingClickDelay = -1;
		pendingFinishTicks = -1;
		pendingTaken = 0;
		reopenMenuTicks = -1;
		// Keeps the container GUI that the simulated click opens from being shown.
		hideHandledScreenTicks = 60;
		// Sets the fallback position too, so a menu opened by this click resolves to the requested
		// chest even without the pending request.
		lastUsedContainerPos = pos;
		activeContainerPos = null;
		activeSyncId = -1;

		// Closes whatever screen is open before the block is used.
		client.setScreen(null);
		// Simulates clicking the top face at the block's centre.
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		InteractionResult result = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
		// Only an immediate FAIL is handled here. Any other result is left for
		// processPendingRequest to confirm or time out.
		if (result == InteractionResult.FAIL) {
			pendingRequest = null;
			hideHandledScreenTicks = 0;
			send(client, "chesthelper.message.open_failed");
		}
	}

	public static void requestDepositMatching(Minecraft client) {
		requestBulkMove(client, BulkMode.DEPOSIT);
	}

	public static void requestWithdrawMatching(Minecraft client) {
		requestBulkMove(client, BulkMode.WITHDRAW);
	}

	/**
	 * A move limit of 0 means no limit.
	 */
	public static void requestTakeAllMatching(Minecraft client, String itemKey) {
		requestTakeMatching(client, itemKey, 0, true);
	}

	public static void requestTakeStackMatching(Minecraft client, String itemKey, int maxAmount) {
		requestTakeMatching(client, itemKey, Math.max(1, maxAmount), true);
	}

	/**
	 * Same as requestTakeStackMatching, but with no menu reopen afterwards. It returns whether the
	 * withdraw actually started.
	 */
	public static boolean tryRequestTakeStackMatching(Minecraft client, String itemKey, int maxAmount) {
		return requestTakeMatching(client, itemKey, Math.max(1, maxAmount), false);
	}

	public static boolean isItemMoveInProgress() {
		return pendingRequest != null || pendingBulkRequest != null;
	}

	public static BlockPos getLastUsedCraftingTablePos() {
		return lastUsedCraftingTablePos == null ? null : lastUsedCraftingTablePos.immutable();
	}

	/**
	 * Sums remembered counts per stored key across chests that pass the same filters as bulk
	 * targeting. For example, 10 of a key in one reachable chest and 5 in another give 15. Null
	 * entries and counts of zero or below are skipped.
	 */
	public static Map<String, Integer> nearbyStoredItemCounts(Minecraft client) {
		Map<String, Integer> counts = new HashMap<>();
		if (client.player == null || client.level == null) {
			return counts;
		}

		String server = ChestMemory.currentServerKey(client);
		String dimension = ChestMemory.currentDimensionKey(client);
		for (ChestMemory.StoredChest chest : ChestMemory.get().chests) {
			if (!chest.matches(server, dimension) || chest.distanceTo(client) > MAX_RANGE) {
				continue;
			}
			BlockState state = client.level.getBlockState(chest.pos());
			if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
				continue;
			}
			if (!isRememberableContainer(state) || !canReachContainer(client, chest.pos())) {
				continue;
			}
			for (ChestMemory.StoredItem item : chest.items) {
				if (item == null || item.count <= 0) {
					continue;
				}
				counts.merge(storedItemKey(item), item.count, Integer::sum);
			}
		}
		return counts;
	}

	/**
	 * Returns false on every refusal, each of which sends its own message except the
	 * missing-player case. It returns true once the bulk withdraw has started.
	 */
	private static boolean requestTakeMatching(Minecraft client, String itemKey, int moveLimit, boolean reopenAfterTake) {
		if (client.player == null || client.level == null || client.gameMode == null) {
			return false;
		}
		if (pendingRequest != null || pendingBulkRequest != null) {
			send(client, "chesthelper.message.busy");
			return false;
		}
		// A blank key is reported as "no match" rather than as an error.
		if (itemKey == null || itemKey.isBlank()) {
			send(client, "chesthelper.message.bulk_no_match");
			return false;
		}

		List<BulkChestTarget> targets = bulkTargetsForItem(client, itemKey);
		if (targets.isEmpty()) {
			send(client, "chesthelper.message.bulk_no_match");
			return false;
		}

		startBulkRequest(client, BulkMode.WITHDRAW, targets, moveLimit, reopenAfterTake);
		return true;
	}

	public static boolean shouldHideHandledScreen() {
		return pendingRequest != null || pendingBulkRequest != null || hideHandledScreenTicks > 0;
	}

	/**
	 * True only for container screens, and only while hiding is active.
	 */
	public static boolean shouldSuppressHandledScreen(Screen screen) {
		return screen instanceof AbstractContainerScreen<?> && shouldHideHandledScreen();
	}

	/**
	 * Returns the partner half of a double chest, or null. The neighbour in the connected
	 * direction counts only if it is the same block with the opposite chest type and the same
	 * facing, and connects back toward this position.
	 */
	private static BlockPos getOtherDoubleChestHalf(Minecraft client, BlockPos pos, BlockState state) {
		if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.TYPE) || !state.hasProperty(ChestBlock.FACING)) {
			return null;
		}
		ChestType type = state.getValue(ChestBlock.TYPE);
		if (type == ChestType.SINGLE) {
			return null;
		}

		Direction connectedDirection = ChestBlock.getConnectedDirection(state);
		BlockPos adjacentPos = pos.relative(connectedDirection);
		BlockState adjacentState = client.level.getBlockState(adjacentPos);
		if (!adjacentState.is(state.getBlock())
			|| !adjacentState.hasProperty(ChestBlock.TYPE)
			|| !adjacentState.hasProperty(ChestBlock.FACING)
			|| adjacentState.getValue(ChestBlock.TYPE) != type.getOpposite()
			|| adjacentState.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)
			|| ChestBlock.getConnectedDirection(adjacentState) != connectedDirection.getOpposite()) {
			return null;
		}
		return adjacentPos;
	}

	/**
	 * Replaces the current highlight only when there is a player and a non-empty list. Chests from
	 * other servers or dimensions are dropped. If none remain, the cleared list is left with its
	 * old tick count, which tickHighlightedChest then resets.
	 */
	public static void highlightChests(Minecraft client, List<ChestMemory.StoredChest> chests) {
		if (client.player == null || client.level == null || chests.isEmpty()) {
			return;
		}
		String server = ChestMemory.currentServerKey(client);
		String dimension = ChestMemory.currentDimensionKey(client);
		highlightedChestPositions.clear();
		for (ChestMemory.StoredChest chest : chests) {
			if (chest.matches(server, dimension)) {
				BlockPos pos = chest.pos();
				// The partner half is added so the renderer can merge both halves into one box.
				highlightedChestPositions.add(pos);
				BlockState state = client.level.getBlockState(pos);
				BlockPos otherHalf = getOtherDoubleChestHalf(client, pos, state);
				if (otherHalf != null) {
					highlightedChestPositions.add(otherHalf);
				}
			}
		}
		if (!highlightedChestPositions.isEmpty()) {
			highlightedChestTicks = HIGHLIGHT_TICKS;
		}
	}

	public static void highlightChest(Minecraft client, ChestMemory.StoredChest chest) {
		highlightChests(client, List.of(chest));
	}

	/**
	 * Bulk moves only consider item kinds currently held in unlocked inventory slots. For example,
	 * a deposit only targets chests already remembered as holding one of those kinds.
	 */
	private static void requestBulkMove(Minecraft client, BulkMode mode) {
		if (client.player == null || client.level == null || client.gameMode == null) {
			return;
		}
		if (pendingRequest != null || pendingBulkRequest != null) {
			send(client, "chesthelper.message.busy");
			return;
		}

		InventoryItemKeys inventoryKeys = inventoryItemKeys(client);
		if (inventoryKeys.isEmpty()) {
			send(client, "chesthelper.message.bulk_no_match");
			return;
		}

		List<BulkChestTarget> targets = bulkTargets(client, inventoryKeys);
		if (targets.isEmpty()) {
			send(client, "chesthelper.message.bulk_no_match");
			return;
		}

		startBulkRequest(client, mode, targets, 0, true);
	}

	/**
	 * A negative limit is clamped to 0, meaning unlimited. The first chest is opened right away,
	 * in the same call.
	 */
	private static void startBulkRequest(Minecraft client, BulkMode mode, List<BulkChestTarget> targets, int moveLimit, boolean reopenAfterTake) {
		pendingBulkRequest = new BulkRequest(mode, targets, Math.max(0, moveLimit), reopenAfterTake);
		pendingBulkIndex = 0;
		pendingBulkMoved = 0;
		pendingBulkBeforeCount = 0;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkNextDelay = -1;
		pendingBulkCloseTicks = 0;
		reopenMenuTicks = -1;
		// Refreshed again for each target in openCurrentBulkChest.
		hideHandledScreenTicks = 80;
		activeContainerPos = null;
		activeSyncId = -1;
		client.setScreen(null);
		openCurrentBulkChest(client);
	}

	/**
	 * Runs every tick while a chest, shulker or backpack menu is open, so the remembered contents
	 * follow live changes.
	 */
	private static void rememberVisibleContainer(Minecraft client) {
		AbstractContainerMenu handler = client.player.containerMenu;
		if (!isRememberedScreenHandler(handler)) {
			activeSyncId = -1;
			activeContainerPos = null;
			return;
		}
		// Between targets, advanceBulkRequest has already moved the index and cleared
		// activeSyncId. Resolving now would attribute the old, still-closing menu to the next
		// target.
		if (pendingBulkRequest != null && pendingBulkNextDelay >= 0) {
			return;
		}

		// Position is resolved once per new containerId. The priority is: the pending single
		// request, then the current bulk target, then the backpack's own reported position, then
		// the last right-clicked block.
		if (activeSyncId != handler.containerId) {
			activeSyncId = handler.containerId;
			BulkChestTarget bulkTarget = currentBulkTarget();
			if (pendingRequest != null) {
				activeContainerPos = pendingRequest.pos;
			} else if (bulkTarget != null) {
				activeContainerPos = bulkTarget.chest.pos();
			} else if (isSophisticatedBackpackMenu(handler)) {
				activeContainerPos = sophisticatedBackpackBlockPosition(handler);
			} else {
				activeContainerPos = lastUsedContainerPos;
			}
		}

		if (activeContainerPos != null) {
			// Falls back to "Chest" when the current screen is not a container screen.
			String title = client.screen instanceof AbstractContainerScreen<?> screen
				? screen.getTitle().getString()
				: "Chest";
			ChestMemory.get().rememberOpenChest(client, activeContainerPos, title, handler, containerSlotCount(handler), containerRows(handler));
		}
	}

	/**
	 * A prune pass runs whenever the counter is 0 on entry and then resets it to 20. The 20
	 * following calls only count it down, so passes run every 21 ticks.
	 */
	private static void pruneBrokenKnownContainers(Minecraft client) {
		if (pruneKnownContainersTicks-- > 0) {
			return;
		}
		pruneKnownContainersTicks = 20;

		String server = ChestMemory.currentServerKey(client);
		String dimension = ChestMemory.currentDimensionKey(client);
		// Removes only chests in the current world, within range and in a loaded chunk, whose
		// block no longer has a block entity. Chests in unloaded chunks are kept.
		boolean removed = ChestMemory.get().chests.removeIf(chest -> {
			if (!chest.matches(server, dimension)) {
				return false;
			}
			if (chest.distanceTo(client) > MAX_RANGE) {
				return false;
			}
			BlockPos pos = chest.pos();
			if (!client.level.hasChunkAt(pos)) {
				return false;
			}
			return !isRememberableContainer(client.level.getBlockState(pos));
		});
		// Saves and refreshes an open ChestHelperScreen only when at least one entry was removed.
		if (removed) {
			ChestMemory.get().save();
			if (client.screen instanceof ChestHelperScreen screen) {
				screen.refreshAfterMemoryChange();
			}
		}
	}

	/**
	 * Runs in three phases: wait for the requested chest's menu, wait out a short click delay,
	 * then click and wait before reporting.
	 */
	private static void processPendingRequest(Minecraft client) {
		if (pendingRequest == null) {
			return;
		}
		// pendingFinishTicks is set to 5 after the clicks, so ticks 1 to 5 return here and the
		// sixth calls finishPendingRequest.
		if (pendingFinishTicks >= 0) {
			if (pendingFinishTicks-- > 0) {
				return;
			}
			finishPendingRequest(client);
			return;
		}
		// With 40 ticks on the counter, the request gives up on the 41st tick if the clicks have
		// not happened by then.
		if (pendingOpenTicks-- <= 0) {
			pendingRequest = null;
			hideHandledScreenTicks = 0;
			send(client, "chesthelper.message.open_failed");
			return;
		}

		AbstractContainerMenu handler = client.player.containerMenu;
		// Waits until the open menu has been attributed to the requested position.
		if (!isRememberedScreenHandler(handler) || activeContainerPos == null || !activeContainerPos.equals(pendingRequest.pos)) {
			return;
		}

		// The first matching tick only arms the delay at 3. The counter then falls 3, 2, 1, 0 over
		// the next ticks, so the clicks go out on the fifth tick after the menu matched.
		if (pendingClickDelay < 0) {
			pendingClickDelay = 3;
			return;
		}
		if (pendingClickDelay-- > 0) {
			return;
		}

		// takeExact may return -1 for a busy cursor or a full inventory. That value is kept so
		// finishPendingRequest can skip a second message.
		int taken = switch (pendingRequest.mode) {
			case ALL -> takeAll(client, handler, pendingRequest.itemKey);
			case STACK -> takeStack(client, handler, pendingRequest.itemKey);
			case FEW, SINGLE -> takeExact(client, handler, pendingRequest.itemKey, pendingRequest.amount);
		};
		pendingTaken = taken;
		pendingFinishTicks = 5;
	}

	/**
	 * Per target, the phases are: open and wait for the menu, click delay, clicks, measure after 5
	 * ticks, then close. Between targets it waits for the menu to close before opening the next
	 * one.
	 */
	private static void processPendingBulkRequest(Minecraft client) {
		if (pendingBulkRequest == null || pendingRequest != null) {
			return;
		}
		// The gap phase set by advanceBulkRequest. It waits one tick, then closes the previous
		// menu until only the player inventory menu is open.
		if (pendingBulkNextDelay >= 0) {
			if (pendingBulkNextDelay > 0) {
				pendingBulkNextDelay--;
				return;
			}
			if (client.player.containerMenu != client.player.inventoryMenu) {
				// With 40 close ticks the close is tried repeatedly. The run aborts once the
				// counter reaches 0, which happens if the menu never goes back to the inventory
				// menu.
				if (pendingBulkCloseTicks-- <= 0) {
					abortBulkRequest(client, "chesthelper.message.operation_cancelled");
					return;
				}
				closeHiddenContainer(client);
				return;
			}
			pendingBulkNextDelay = -1;
			pendingBulkCloseTicks = 0;
			openCurrentBulkChest(client);
			return;
		}

		// A null target means the index has run past the list, so the run ends normally.
		BulkChestTarget target = currentBulkTarget();
		if (target == null) {
			finishBulkRequest(client);
			return;
		}
		if (pendingBulkFinishTicks >= 0) {
			if (pendingBulkFinishTicks-- > 0) {
				return;
			}
			// Counts again only if the target's menu is still the one open. Otherwise this target
			// adds nothing to the total.
			if (isRememberedScreenHandler(client.player.containerMenu) && activeContainerPos != null && activeContainerPos.equals(target.chest.pos())) {
				AbstractContainerMenu handler = client.player.containerMenu;
				int afterCount = countChestMatching(handler, target.itemKeys);
				// For example, a withdraw with 20 matching items before and 4 after counts 16. A
				// negative difference is clamped to 0.
				int moved = pendingBulkRequest.mode == BulkMode.DEPOSIT
					? afterCount - pendingBulkBeforeCount
					: pendingBulkBeforeCount - afterCount;
				pendingBulkMoved += Math.max(0, moved);
			}
			closeHiddenContainer(client);
			// Once a limited withdraw reaches its limit, the remaining targets are skipped.
			if (bulkMoveLimitReached()) {
				finishBulkRequest(client);
			} else {
				advanceBulkRequest();
			}
			return;
		}

		// The target is skipped if its menu does not match within 30 ticks.
		if (pendingBulkOpenTicks-- <= 0) {
			closeHiddenContainer(client);
			advanceBulkRequest();
			return;
		}

		AbstractContainerMenu handler = client.player.containerMenu;
		if (!isRememberedScreenHandler(handler) || activeContainerPos == null || !activeContainerPos.equals(target.chest.pos())) {
			return;
		}

		// Arms at 2, so the clicks go out on the fourth tick after the menu matched.
		if (pendingBulkClickDelay < 0) {
			pendingBulkClickDelay = 2;
			return;
		}
		if (pendingBulkClickDelay-- > 0) {
			return;
		}

		// The remembered keys are narrowed to the exact keys of stacks now in the chest. A key
		// remembered only as a bare id then matches the live stacks under their full keys, and the
		// before count uses the same narrowed set.
		Set<String> currentItemKeys = currentChestItemKeys(handler, target.itemKeys);
		pendingBulkBeforeCount = countChestMatching(handler, currentItemKeys);
		if (pendingBulkRequest.mode == BulkMode.DEPOSIT) {
			depositMatching(client, handler, currentItemKeys);
		} else if (pendingBulkRequest.moveLimit > 0) {
			// Only a positive move limit uses the counted path. It is passed whatever part of the
			// limit is still unused.
			withdrawMatchingLimited(client, handler, currentItemKeys, bulkMoveLimitRemaining());
		} else {
			withdrawMatching(client, handler, currentItemKeys);
		}
		// The result is measured on the sixth tick from now.
		pendingBulkFinishTicks = 5;
	}

	/**
	 * A target whose block lost its block entity, or which cannot be seen, is skipped through
	 * advanceBulkRequest. The next target is then tried on a later tick, not by recursion here.
	 */
	private static void openCurrentBulkChest(Minecraft client) {
		BulkChestTarget target = currentBulkTarget();
		if (target == null) {
			finishBulkRequest(client);
			return;
		}

		BlockPos pos = target.chest.pos();
		if (!isRememberableContainer(client.level.getBlockState(pos))) {
			advanceBulkRequest();
			return;
		}
		if (!canReachContainer(client, pos)) {
			advanceBulkRequest();
			return;
		}

		pendingBulkOpenTicks = 30;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkBeforeCount = 0;
		pendingBulkCloseTicks = 0;
		hideHandledScreenTicks = 80;
		lastUsedContainerPos = pos;
		activeContainerPos = null;
		activeSyncId = -1;

		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		InteractionResult result = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
		// As with single takes, only an immediate FAIL skips the target here. Other results wait
		// on the open timeout.
		if (result == InteractionResult.FAIL) {
			advanceBulkRequest();
		}
	}

	/**
	 * Moves to the next target and enters the gap phase: one tick of delay, then up to
	 * BULK_CLOSE_TIMEOUT_TICKS ticks to close the previous menu.
	 */
	private static void advanceBulkRequest() {
		pendingBulkIndex++;
		pendingBulkOpenTicks = 0;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkBeforeCount = 0;
		pendingBulkNextDelay = 1;
		pendingBulkCloseTicks = BULK_CLOSE_TIMEOUT_TICKS;
		activeContainerPos = null;
		activeSyncId = -1;
	}

	/**
	 * Mode and the reopen flag are read before the request is cleared. A null request reports as a
	 * withdraw. A menu reopen is scheduled only if both the request and the stored setting allow
	 * it.
	 */
	private static void finishBulkRequest(Minecraft client) {
		BulkMode mode = pendingBulkRequest == null ? BulkMode.WITHDRAW : pendingBulkRequest.mode;
		boolean reopenAfterTake = pendingBulkRequest != null && pendingBulkRequest.reopenAfterTake;
		int moved = pendingBulkMoved;
		pendingBulkRequest = null;
		pendingBulkIndex = 0;
		pendingBulkOpenTicks = 0;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkNextDelay = -1;
		pendingBulkCloseTicks = 0;
		pendingBulkMoved = 0;
		pendingBulkBeforeCount = 0;
		hideHandledScreenTicks = 0;
		reopenMenuTicks = reopenAfterTake && ChestMemory.get().reopenAfterTake ? 1 : -1;
		// A run that moved nothing is reported as "no match", whatever the reason.
		if (moved > 0) {
			send(client, mode == BulkMode.DEPOSIT ? "chesthelper.message.bulk_deposited" : "chesthelper.message.items_taken", formatCount(moved));
		} else {
			send(client, "chesthelper.message.bulk_no_match");
		}
	}

	/**
	 * Closes any hidden container and drops the run and its total without a summary. No reopen is
	 * scheduled.
	 */
	private static void abortBulkRequest(Minecraft client, String translationKey) {
		closeHiddenContainer(client);
		pendingBulkRequest = null;
		pendingBulkIndex = 0;
		pendingBulkOpenTicks = 0;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkNextDelay = -1;
		pendingBulkCloseTicks = 0;
		pendingBulkMoved = 0;
		pendingBulkBeforeCount = 0;
		activeContainerPos = null;
		activeSyncId = -1;
		hideHandledScreenTicks = 0;
		reopenMenuTicks = -1;
		send(client, translationKey);
	}

	/**
	 * Returns null when no bulk run is active or the index is outside the target list. Callers
	 * treat that as the end of the run.
	 */
	private static BulkChestTarget currentBulkTarget() {
		if (pendingBulkRequest == null || pendingBulkIndex < 0 || pendingBulkIndex >= pendingBulkRequest.targets.size()) {
			return null;
		}
		return pendingBulkRequest.targets.get(pendingBulkIndex);
	}

	/**
	 * Walks the main inventory list by index and skips locked indexes. It collects both the exact
	 * key and the bare item id of each stack, ignoring empty strings.
	 */
	private static InventoryItemKeys inventoryItemKeys(Minecraft client) {
		Set<String> itemKeys = new HashSet<>();
		Set<String> itemIds = new HashSet<>();
		for (int inventorySlot = 0; inventorySlot < client.player.getInventory().items.size(); inventorySlot++) {
			if (ChestMemory.get().isInventorySlotLocked(inventorySlot)) {
				continue;
			}
			ItemStack stack = client.player.getInventory().items.get(inventorySlot);
			String itemKey = ChestMemory.itemKeyForStack(stack);
			if (!itemKey.isEmpty()) {
				itemKeys.add(itemKey);
			}
			String itemId = ChestMemory.itemIdForStack(stack);
			if (!itemId.isEmpty()) {
				itemIds.add(itemId);
			}
		}
		return new InventoryItemKeys(itemKeys, itemIds);
	}

	/**
	 * Uses the same filters as nearbyStoredItemCounts. Each surviving chest keeps only the
	 * remembered items that the inventory also holds, and chests with no overlap are dropped. The
	 * result is ordered nearest first.
	 */
	private static List<BulkChestTarget> bulkTargets(Minecraft client, InventoryItemKeys inventoryKeys) {
		String server = ChestMemory.currentServerKey(client);
		String dimension = ChestMemory.currentDimensionKey(client);
		List<BulkChestTarget> targets = new ArrayList<>();
		for (ChestMemory.StoredChest chest : ChestMemory.get().chests) {
			if (!chest.matches(server, dimension) || chest.distanceTo(client) > MAX_RANGE) {
				continue;
			}
			BlockState state = client.level.getBlockState(chest.pos());
			if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
				continue;
			}
			if (!isRememberableContainer(state) || !canReachContainer(client, chest.pos())) {
				continue;
			}

			Set<String> itemKeys = new HashSet<>();
			for (ChestMemory.StoredItem item : chest.items) {
				if (inventoryKeys.containsStoredItem(item)) {
					itemKeys.add(storedItemKey(item));
				}
			}
			if (!itemKeys.isEmpty()) {
				targets.add(new BulkChestTarget(chest, itemKeys));
			}
		}

		targets.sort(Comparator.comparingDouble(target -> target.chest.distanceTo(client)));
		return targets;
	}

	/**
	 * Same filtering and nearest-first order as bulkTargets, but chest items are matched against
	 * the single requested key.
	 */
	private static List<BulkChestTarget> bulkTargetsForItem(Minecraft client, String itemKey) {
		String server = ChestMemory.currentServerKey(client);
		String dimension = ChestMemory.currentDimensionKey(client);
		List<BulkChestTarget> targets = new ArrayList<>();
		for (ChestMemory.StoredChest chest : ChestMemory.get().chests) {
			if (!chest.matches(server, dimension) || chest.distanceTo(client) > MAX_RANGE) {
				continue;
			}
			BlockState state = client.level.getBlockState(chest.pos());
			if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
				continue;
			}
			if (!isRememberableContainer(state) || !canReachContainer(client, chest.pos())) {
				continue;
			}

			Set<String> itemKeys = new HashSet<>();
			for (ChestMemory.StoredItem item : chest.items) {
				if (storedItemMatchesKey(item, itemKey)) {
					itemKeys.add(storedItemKey(item));
				}
			}
			if (!itemKeys.isEmpty()) {
				targets.add(new BulkChestTarget(chest, itemKeys));
			}
		}

		targets.sort(Comparator.comparingDouble(target -> target.chest.distanceTo(client)));
		return targets;
	}

	/**
	 * An exact key always matches. A query without a "|components=" part also matches any stored
	 * item whose itemId equals it, so every component variant of that id is selected.
	 */
	private static boolean storedItemMatchesKey(ChestMemory.StoredItem item, String itemKey) {
		String storedKey = storedItemKey(item);
		if (storedKey.equals(itemKey)) {
			return true;
		}
		return !itemKey.contains("|components=") && item.itemId != null && item.itemId.equals(itemKey);
	}

	/**
	 * Falls back to itemId when itemKey is null or blank.
	 */
	private static String storedItemKey(ChestMemory.StoredItem item) {
		return item.itemKey == null || item.itemKey.isBlank() ? item.itemId : item.itemKey;
	}

	/**
	 * Slots from chestSlots onward belong to the player side of the menu. Each unlocked matching
	 * stack is shift-clicked, which moves as much as the container can take.
	 */
	private static void depositMatching(Minecraft client, AbstractContainerMenu handler, Set<String> itemKeys) {
		int chestSlots = containerSlotCount(handler);
		for (int slotIndex = chestSlots; slotIndex < handler.slots.size(); slotIndex++) {
			if (!isUnlockedPlayerInventorySlot(handler, slotIndex)) {
				continue;
			}
			ItemStack stack = handler.getSlot(slotIndex).getItem();
			if (containsStackKey(itemKeys, stack)) {
				client.gameMode.handleInventoryMouseClick(handler.containerId, slotIndex, 0, ClickType.QUICK_MOVE, client.player);
			}
		}
	}

	private static void withdrawMatching(Minecraft client, AbstractContainerMenu handler, Set<String> itemKeys) {
		int chestSlots = containerSlotCount(handler);
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			ItemStack stack = handler.getSlot(slotIndex).getItem();
			if (containsStackKey(itemKeys, stack)) {
				// Shift-click may fill any player slot. When some slots are locked, stacks are
				// moved by hand into unlocked slots instead.
				if (ChestMemory.get().hasLockedInventorySlots()) {
					moveStackToUnlockedInventory(client, handler, slotIndex, chestSlots);
				} else {
					client.gameMode.handleInventoryMouseClick(handler.containerId, slotIndex, 0, ClickType.QUICK_MOVE, client.player);
				}
			}
		}
	}

	/**
	 * Takes from the first matching chest slot again and again until the amount is reached,
	 * nothing matches (0) or a move fails (-1). For example, with amount 100 and stacks of 64 and
	 * 64, it moves 64 and then 36.
	 */
	private static void withdrawMatchingLimited(Minecraft client, AbstractContainerMenu handler, Set<String> itemKeys, int amount) {
		int remaining = Math.max(0, amount);
		while (remaining > 0) {
			int taken = takeExactAny(client, handler, itemKeys, remaining);
			if (taken <= 0) {
				break;
			}
			remaining -= taken;
		}
	}

	private static int countChestMatching(AbstractContainerMenu handler, Set<String> itemKeys) {
		int chestSlots = containerSlotCount(handler);
		int count = 0;
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			ItemStack stack = handler.getSlot(slotIndex).getItem();
			if (containsStackKey(itemKeys, stack)) {
				count += stack.getCount();
			}
		}
		return count;
	}

	/**
	 * Returns the exact keys of chest stacks that match the allowed set, by key or by bare id.
	 */
	private static Set<String> currentChestItemKeys(AbstractContainerMenu handler, Set<String> allowedItemKeys) {
		int chestSlots = containerSlotCount(handler);
		Set<String> itemKeys = new HashSet<>();
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			ItemStack stack = handler.getSlot(slotIndex).getItem();
			String itemKey = ChestMemory.itemKeyForStack(stack);
			if (containsStackKey(allowedItemKeys, stack)) {
				itemKeys.add(itemKey);
			}
		}
		return itemKeys;
	}

	/**
	 * Empty stacks never match. Otherwise a stack matches on its full key or on its bare item id.
	 */
	private static boolean containsStackKey(Set<String> itemKeys, ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		return itemKeys.contains(ChestMemory.itemKeyForStack(stack)) || itemKeys.contains(ChestMemory.itemIdForStack(stack));
	}

	private static int takeAll(Minecraft client, AbstractContainerMenu handler, String itemKey) {
		int chestSlots = containerSlotCount(handler);
		int taken = 0;
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			ItemStack stack = handler.getSlot(slotIndex).getItem();
			if (ChestMemory.matchesItemKey(stack, itemKey)) {
				if (ChestMemory.get().hasLockedInventorySlots()) {
					taken += moveStackToUnlockedInventory(client, handler, slotIndex, chestSlots);
				} else {
					// A shift-click moves only what fits, so the count is read again after it.
					int before = stack.getCount();
					client.gameMode.handleInventoryMouseClick(handler.containerId, slotIndex, 0, ClickType.QUICK_MOVE, client.player);
					taken += before - handler.getSlot(slotIndex).getItem().getCount();
				}
			}
		}
		return taken;
	}

	/**
	 * The target is one full stack of the item, using the max stack size of the first matching
	 * chest stack. If no stack matches, it stays 64 and the first takeExact returns 0.
	 */
	private static int takeStack(Minecraft client, AbstractContainerMenu handler, String itemKey) {
		// move up to a full stack: repeat up to the stack max size
		int chestSlots = containerSlotCount(handler);
		int maxCount = 64;
		// find an example stack to get max stack size
		for (int i = 0; i < chestSlots && i < handler.slots.size(); i++) {
			ItemStack stack = handler.getSlot(i).getItem();
			if (ChestMemory.matchesItemKey(stack, itemKey)) {
				maxCount = stack.getMaxStackSize();
				break;
			}
		}

		int remaining = maxCount;
		int takenTotal = 0;
		// Each pass drains the first matching slot up to what is still needed. A stack size of 16
		// made of 10 plus 10 in two slots takes 10 and then 6.
		while (remaining > 0) {
			int taken = takeExact(client, handler, itemKey, remaining);
			if (taken <= 0) {
				break;
			}
			remaining -= taken;
			takenTotal += taken;
		}
		return takenTotal;
	}

	private static int takeExact(Minecraft client, AbstractContainerMenu handler, String itemKey, int amount) {
		return takeExactFromSlot(client, handler, findSourceSlot(handler, containerSlotCount(handler), itemKey), amount);
	}

	private static int takeExactAny(Minecraft client, AbstractContainerMenu handler, Set<String> itemKeys, int amount) {
		return takeExactFromSlot(client, handler, findSourceSlot(handler, containerSlotCount(handler), itemKeys), amount);
	}

	/**
	 * Returns -1 if the cursor already holds something (checked first), 0 if no chest slot
	 * matches, and -1 if no single unlocked slot can take the whole amount. Otherwise it returns
	 * the number moved.
	 */
	private static int takeExactFromSlot(Minecraft client, AbstractContainerMenu handler, int sourceSlot, int amount) {
		if (!handler.getCarried().isEmpty()) {
			send(client, "chesthelper.message.cursor_busy");
			return -1;
		}
		int chestSlots = containerSlotCount(handler);

		if (sourceSlot < 0) {
			return 0;
		}

		ItemStack sourceStack = handler.getSlot(sourceSlot).getItem();
		int taken = Math.min(amount, sourceStack.getCount());
		boolean wholeStack = sourceStack.getCount() <= amount;
		int destinationSlot = findDestinationSlot(handler, chestSlots, sourceStack, taken);
		if (destinationSlot < 0) {
			send(client, "chesthelper.message.inventory_full");
			return -1;
		}

		// A whole stack is picked up and dropped into the destination in two left-clicks.
		if (wholeStack) {
			client.gameMode.handleInventoryMouseClick(handler.containerId, sourceSlot, 0, ClickType.PICKUP, client.player);
			client.gameMode.handleInventoryMouseClick(handler.containerId, destinationSlot, 0, ClickType.PICKUP, client.player);
		} else {
			client.gameMode.handleInventoryMouseClick(handler.containerId, sourceSlot, 0, ClickType.PICKUP, client.player);
			for (int index = 0; index < taken; index++) {
				client.gameMode.handleInventoryMouseClick(handler.containerId, destinationSlot, 1, ClickType.PICKUP, client.player);
			}
			client.gameMode.handleInventoryMouseClick(handler.containerId, sourceSlot, 0, ClickType.PICKUP, client.player);
		}
		return taken;
	}

	/**
	 * Returns the first container slot matching the key, or -1.
	 */
	private static int findSourceSlot(AbstractContainerMenu handler, int chestSlots, String itemKey) {
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			if (ChestMemory.matchesItemKey(handler.getSlot(slotIndex).getItem(), itemKey)) {
				return slotIndex;
			}
		}
		return -1;
	}

	/**
	 * Set-based variant: returns the first container slot whose stack matches by key or by id, or
	 * -1.
	 */
	private static int findSourceSlot(AbstractContainerMenu handler, int chestSlots, Set<String> itemKeys) {
		for (int slotIndex = 0; slotIndex < chestSlots && slotIndex < handler.slots.size(); slotIndex++) {
			if (containsStackKey(itemKeys, handler.getSlot(slotIndex).getItem())) {
				return slotIndex;
			}
		}
		return -1;
	}

	/**
	 * Returns the first unlocked, active player slot that accepts this item and can take all of
	 * the amount at once. That is either an empty slot whose limit is at least the amount, or a
	 * stack of the same item and components with enough free room.
	 */
	private static int findDestinationSlot(AbstractContainerMenu handler, int chestSlots, ItemStack sourceStack, int amount) {
		ItemStack one = sourceStack.copyWithCount(1);
		for (int slotIndex = chestSlots; slotIndex < handler.slots.size(); slotIndex++) {
			if (!isUnlockedPlayerInventorySlot(handler, slotIndex)) {
				continue;
			}
			Slot slot = handler.getSlot(slotIndex);
			if (!slot.isActive() || !slot.mayPlace(one)) {
				continue;
			}
			ItemStack current = slot.getItem();
			if (current.isEmpty() && slot.getMaxStackSize(sourceStack) >= amount) {
				return slotIndex;
			}
			if (ItemStack.isSameItemSameComponents(current, sourceStack)
				&& slot.getMaxStackSize(current) - current.getCount() >= amount) {
				return slotIndex;
			}
		}
		return -1;
	}

	private static boolean isRememberedScreenHandler(AbstractContainerMenu handler) {
		return handler instanceof ChestMenu
			|| handler instanceof ShulkerBoxMenu
			|| isSophisticatedBackpackMenu(handler);
	}

	/**
	 * Size of the menu's container section. A chest has rows times 9 slots (6 rows give 54), a
	 * shulker box 27, and the backpack's size comes from reflection, with 0 if that fails. Any
	 * other menu counts as 0.
	 */
	private static int containerSlotCount(AbstractContainerMenu handler) {
		if (handler instanceof ChestMenu genericHandler) {
			return genericHandler.getRowCount() * 9;
		}
		if (handler instanceof ShulkerBoxMenu) {
			return 27;
		}
		if (isSophisticatedBackpackMenu(handler)) {
			return invokeSophisticatedMenuInt(handler, "getNumberOfStorageInventorySlots", 0);
		}
		return 0;
	}

	private static int containerRows(AbstractContainerMenu handler) {
		if (handler instanceof ChestMenu genericHandler) {
			return genericHandler.getRowCount();
		}
		if (handler instanceof ShulkerBoxMenu) {
			return 3;
		}
		if (isSophisticatedBackpackMenu(handler)) {
			// Backpack rows are never reported below 1.
			return Math.max(1, invokeSophisticatedMenuInt(handler, "getNumberOfRows", 1));
		}
		return 0;
	}

	/**
	 * Compares the slot's backing container with the player's inventory by identity. Out-of-range
	 * indexes or a missing player give false.
	 */
	private static boolean isPlayerInventorySlot(AbstractContainerMenu handler, int slotIndex) {
		Minecraft client = Minecraft.getInstance();
		return client.player != null
			&& slotIndex >= 0
			&& slotIndex < handler.slots.size()
			&& handler.getSlot(slotIndex).container == client.player.getInventory();
	}

	/**
	 * Locks are keyed by the slot's index inside the player inventory, the same indexing
	 * inventoryItemKeys uses.
	 */
	private static boolean isUnlockedPlayerInventorySlot(AbstractContainerMenu handler, int slotIndex) {
		return isPlayerInventorySlot(handler, slotIndex)
			&& !ChestMemory.get().isInventorySlotLocked(handler.getSlot(slotIndex).getContainerSlot());
	}

	/**
	 * Picks up the whole stack, then left-clicks unlocked slots with room until the cursor is
	 * empty. It puts back whatever is left and returns the count that left the source. For
	 * example, 64 with a single slot holding 20 of 64 places 44, returns 20 to the source and
	 * reports 44.
	 */
	private static int moveStackToUnlockedInventory(Minecraft client, AbstractContainerMenu handler, int sourceSlot, int chestSlots) {
		if (!handler.getCarried().isEmpty() || sourceSlot < 0 || sourceSlot >= handler.slots.size()) {
			return 0;
		}
		ItemStack sourceStack = handler.getSlot(sourceSlot).getItem();
		if (sourceStack.isEmpty()) {
			return 0;
		}

		int originalCount = sourceStack.getCount();
		client.gameMode.handleInventoryMouseClick(handler.containerId, sourceSlot, 0, ClickType.PICKUP, client.player);

		while (!handler.getCarried().isEmpty()) {
			int destinationSlot = findUnlockedDestinationWithSpace(handler, chestSlots, handler.getCarried());
			if (destinationSlot < 0) {
				break;
			}
			int before = handler.getCarried().getCount();
			client.gameMode.handleInventoryMouseClick(handler.containerId, destinationSlot, 0, ClickType.PICKUP, client.player);
			// Stops if a click did not shrink the cursor stack, so a slot that refuses the items
			// cannot loop forever.
			if (!handler.getCarried().isEmpty() && handler.getCarried().getCount() >= before) {
				break;
			}
		}

		if (!handler.getCarried().isEmpty()) {
			client.gameMode.handleInventoryMouseClick(handler.containerId, sourceSlot, 0, ClickType.PICKUP, client.player);
		}

		int remaining = handler.getSlot(sourceSlot).getItem().isEmpty() ? 0 : handler.getSlot(sourceSlot).getItem().getCount();
		return Math.max(0, originalCount - remaining);
	}

	/**
	 * Unlike findDestinationSlot, any free room at all is enough here, because the cursor is
	 * spread over several slots.
	 */
	private static int findUnlockedDestinationWithSpace(AbstractContainerMenu handler, int chestSlots, ItemStack sourceStack) {
		ItemStack one = sourceStack.copyWithCount(1);
		for (int slotIndex = chestSlots; slotIndex < handler.slots.size(); slotIndex++) {
			if (!isUnlockedPlayerInventorySlot(handler, slotIndex)) {
				continue;
			}
			Slot slot = handler.getSlot(slotIndex);
			if (!slot.isActive() || !slot.mayPlace(one)) {
				continue;
			}
			ItemStack current = slot.getItem();
			if (current.isEmpty()
				|| (ItemStack.isSameItemSameComponents(current, sourceStack)
				&& current.getCount() < slot.getMaxStackSize(current))) {
				return slotIndex;
			}
		}
		return -1;
	}

	private static boolean isSophisticatedBackpackMenu(AbstractContainerMenu handler) {
		if (handler == null) {
			return false;
		}

		// The superclass chain is walked so that subclasses of the backpack menu match too.
		Class<?> type = handler.getClass();
		while (type != null) {
			if (SOPHISTICATED_BACKPACK_MENU_CLASS.equals(type.getName())) {
				return true;
			}
			type = type.getSuperclass();
		}
		return false;
	}

	/**
	 * Calls a public no-argument method on the menu's runtime class. Any reflective or runtime
	 * failure, or a result that is not a Number, gives the fallback.
	 */
	private static int invokeSophisticatedMenuInt(AbstractContainerMenu handler, String methodName, int fallback) {
		try {
			Object result = handler.getClass().getMethod(methodName).invoke(handler);
			return result instanceof Number number ? number.intValue() : fallback;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return fallback;
		}
	}

	private static BlockPos sophisticatedBackpackBlockPosition(AbstractContainerMenu handler) {
		try {
			Object result = handler.getClass().getMethod("getBlockPosition").invoke(handler);
			// Anything but an Optional holding a BlockPos gives null. rememberVisibleContainer
			// then leaves the menu unattributed and does not save it.
			if (!(result instanceof Optional<?> optional) || !(optional.orElse(null) instanceof BlockPos pos)) {
				return null;
			}
			return pos.immutable();
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * The block must still have a block entity. It counts as reachable if a clear line runs from
	 * the eye to any of seven points in the block: the centre, points below and above it, and four
	 * points toward the sides.
	 */
	public static boolean canReachContainer(Minecraft client, BlockPos targetPos) {
		if (client == null || client.player == null || client.level == null || targetPos == null) {
			return false;
		}

		BlockState targetState = client.level.getBlockState(targetPos);
		if (!isRememberableContainer(targetState)) {
			return false;
		}

		Vec3 start = client.player.getEyePosition();
		double x = targetPos.getX();
		double y = targetPos.getY();
		double z = targetPos.getZ();
		Vec3[] targets = new Vec3[]{
			new Vec3(x + 0.5, y + 0.5, z + 0.5),
			new Vec3(x + 0.5, y + 0.25, z + 0.5),
			new Vec3(x + 0.5, y + 0.8, z + 0.5),
			new Vec3(x + 0.25, y + 0.5, z + 0.5),
			new Vec3(x + 0.75, y + 0.5, z + 0.5),
			new Vec3(x + 0.5, y + 0.5, z + 0.25),
			new Vec3(x + 0.5, y + 0.5, z + 0.75)
		};

		for (Vec3 target : targets) {
			if (hasClearContainerPath(client, start, target, targetPos)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasClearContainerPath(Minecraft client, Vec3 start, Vec3 end, BlockPos targetPos) {
		double distance = start.distanceTo(end);
		// Samples the line every 0.15 blocks or closer. A 3.0 block line gives 20 samples, and the
		// first sample is one step away from the eye.
		int steps = Math.max(1, (int) Math.ceil(distance / 0.15));
		Set<BlockPos> checked = new HashSet<>();

		for (int i = 1; i <= steps; i++) {
			double progress = i / (double) steps;
			double x = start.x + (end.x - start.x) * progress;
			double y = start.y + (end.y - start.y) * progress;
			double z = start.z + (end.z - start.z) * progress;
			BlockPos pos = BlockPos.containing(x, y, z);
			// The target block and blocks already tested are skipped.
			if (pos.equals(targetPos) || !checked.add(pos)) {
				continue;
			}

			BlockState state = client.level.getBlockState(pos);
			if (state.isAir()) {
				continue;
			}
			// Blocks with an empty collision shape and other block-entity blocks do not block the
			// line. The first other solid block does.
			if (!state.getCollisionShape(client.level, pos).isEmpty() && !isRememberableContainer(state)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any block with a block entity counts, so furnaces and similar blocks qualify along with
	 * chests.
	 */
	private static boolean isRememberableContainer(BlockState state) {
		return state.hasBlockEntity();
	}

	private static void send(Minecraft client, String translationKey) {
		if (client.player != null) {
			// The true flag shows the message above the hotbar, not in chat.
			client.player.displayClientMessage(Component.translatable(translationKey), true);
		}
	}

	private static void send(Minecraft client, String translationKey, Object... args) {
		if (client.player != null) {
			client.player.displayClientMessage(Component.translatable(translationKey, args), true);
		}
	}

	private static void closeHiddenContainer(Minecraft client) {
		// Only menus of the remembered types are closed, so other open menus are left alone.
		if (client.player != null && isRememberedScreenHandler(client.player.containerMenu)) {
			client.player.closeContainer();
		}
	}

	private static void finishPendingRequest(Minecraft client) {
		// A result of -1 already sent its own message, so neither message is sent here.
		if (pendingTaken > 0) {
			send(client, "chesthelper.message.items_taken", formatCount(pendingTaken));
		} else if (pendingTaken == 0) {
			send(client, "chesthelper.message.item_missing");
		}
		closeHiddenContainer(client);
		pendingRequest = null;
		pendingFinishTicks = -1;
		pendingClickDelay = -1;
		pendingTaken = 0;
		hideHandledScreenTicks = 0;
		reopenMenuTicks = ChestMemory.get().reopenAfterTake ? 1 : -1;
	}

	/**
	 * Waits until no screen is open and only the inventory menu is active. Starting from 1, the
	 * first such tick counts down to 0 and the second one opens the screen.
	 */
	private static void processMenuReopen(Minecraft client) {
		if (reopenMenuTicks < 0 || client.screen != null || client.player == null) {
			return;
		}
		if (client.player.containerMenu != client.player.inventoryMenu) {
			return;
		}
		if (reopenMenuTicks-- <= 0) {
			reopenMenuTicks = -1;
			client.setScreen(new ChestHelperScreen(null));
		}
	}

	/**
	 * Counts the highlight down. Once it hits 0, the next call clears the positions.
	 */
	private static void tickHighlightedChest(Minecraft client) {
		if (highlightedChestPositions.isEmpty() || highlightedChestTicks <= 0) {
			highlightedChestPositions.clear();
			highlightedChestTicks = 0;
			return;
		}
		highlightedChestTicks--;
		if (client.player == null || client.level == null) {
			highlightedChestPositions.clear();
			highlightedChestTicks = 0;
		}
	}

	private static void renderHighlightedChest(RenderLevelStageEvent event) {
		if (highlightedChestPositions.isEmpty() || highlightedChestTicks <= 0) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null) {
			return;
		}

		Camera camera = event.getCamera();
		Vec3 cameraPos = camera.getPosition();
		PoseStack matrices = new PoseStack();
		// Draws with the event's model-view matrix. Boxes below are built relative to the camera
		// position.
		matrices.last().pose().set(event.getModelViewMatrix());

		Set<BlockPos> processed = new HashSet<>();
		List<AABB> boxes = new ArrayList<>();
		for (BlockPos pos : highlightedChestPositions) {
			if (!processed.add(pos)) continue;
			BlockState state = client.level.getBlockState(pos);
			double minX = pos.getX();
			double minY = pos.getY();
			double minZ = pos.getZ();
			double maxX = pos.getX() + 1.0;
			double maxY = pos.getY() + 1.0;
			double maxZ = pos.getZ() + 1.0;

			// When both halves of a double chest are listed, they are merged into one box two
			// blocks long. The processed set keeps the second half from getting its own box.
			BlockPos otherHalf = getOtherDoubleChestHalf(client, pos, state);
			if (otherHalf != null && highlightedChestPositions.contains(otherHalf)) {
				processed.add(otherHalf);
				minX = Math.min(minX, otherHalf.getX());
				minY = Math.min(minY, otherHalf.getY());
				minZ = Math.min(minZ, otherHalf.getZ());
				maxX = Math.max(maxX, otherHalf.getX() + 1.0);
				maxY = Math.max(maxY, otherHalf.getY() + 1.0);
				maxZ = Math.max(maxZ, otherHalf.getZ() + 1.0);
			}

			boxes.add(new AABB(
				minX - cameraPos.x, minY - cameraPos.y, minZ - cameraPos.z,
				maxX - cameraPos.x, maxY - cameraPos.y, maxZ - cameraPos.z
			));
		}

		if (boxes.isEmpty()) return;

		MultiBufferSource.BufferSource bufferSource = client.renderBuffers().bufferSource();
		// Depth testing is also switched off here and always restored in finally, even if drawing
		// throws.
		RenderSystem.disableDepthTest();
		try {
			VertexConsumer fillConsumer = bufferSource.getBuffer(XRAY_FILL_LAYER);
			for (AABB box : boxes) {
				renderFilledHighlightBox(matrices, fillConsumer, box);
			}
			// The fill batch is flushed before the edge buffer is requested, so the edges draw
			// over the fill.
			bufferSource.endBatch(XRAY_FILL_LAYER);

			VertexConsumer edgeConsumer = bufferSource.getBuffer(XRAY_EDGE_LAYER);
			for (AABB box : boxes) {
				renderEdgeBox(matrices, edgeConsumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
			}
			bufferSource.endBatch(XRAY_EDGE_LAYER);
		} finally {
			RenderSystem.enableDepthTest();
		}
	}

	// Fills the box, expanded slightly outward.
	private static void renderFilledHighlightBox(PoseStack matrices, VertexConsumer consumer, AABB box) {
		// The padding is slightly larger than the edges' 0.006, so the fill faces lie just outside
		// the edge bars. The fill uses the same green as the edges at alpha 0.16.
		double pad = 0.008;
		LevelRenderer.addChainedFilledBoxVertices(
			matrices, consumer,
			box.minX - pad, box.minY - pad, box.minZ - pad,
			box.maxX + pad, box.maxY + pad, box.maxZ + pad,
			0.2F, 1.0F, 0.35F, 0.16F
		);
	}

	/**
	 * Draws the box outline as twelve solid bars 0.035 thick around a box padded by 0.006. The
	 * first four run along X, the next four along Y and the last four along Z.
	 */
	private static void renderEdgeBox(PoseStack matrices, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		double pad = 0.006;
		double thickness = 0.035;
		minX -= pad;
		minY -= pad;
		minZ -= pad;
		maxX += pad;
		maxY += pad;
		maxZ += pad;
		double innerMinX = minX + thickness;
		double innerMinY = minY + thickness;
		double innerMinZ = minZ + thickness;
		double innerMaxX = maxX - thickness;
		double innerMaxY = maxY - thickness;
		double innerMaxZ = maxZ - thickness;

		addHighlightEdge(matrices, consumer, minX, minY, minZ, maxX, innerMinY, innerMinZ);
		addHighlightEdge(matrices, consumer, minX, minY, innerMaxZ, maxX, innerMinY, maxZ);
		addHighlightEdge(matrices, consumer, minX, innerMaxY, minZ, maxX, maxY, innerMinZ);
		addHighlightEdge(matrices, consumer, minX, innerMaxY, innerMaxZ, maxX, maxY, maxZ);
		addHighlightEdge(matrices, consumer, minX, minY, minZ, innerMinX, maxY, innerMinZ);
		addHighlightEdge(matrices, consumer, innerMaxX, minY, minZ, maxX, maxY, innerMinZ);
		addHighlightEdge(matrices, consumer, minX, minY, innerMaxZ, innerMinX, maxY, maxZ);
		addHighlightEdge(matrices, consumer, innerMaxX, minY, innerMaxZ, maxX, maxY, maxZ);
		addHighlightEdge(matrices, consumer, minX, minY, minZ, innerMinX, innerMinY, maxZ);
		addHighlightEdge(matrices, consumer, innerMaxX, minY, minZ, maxX, innerMinY, maxZ);
		addHighlightEdge(matrices, consumer, minX, innerMaxY, minZ, innerMinX, maxY, maxZ);
		addHighlightEdge(matrices, consumer, innerMaxX, innerMaxY, minZ, maxX, maxY, maxZ);
	}

	private static void addHighlightEdge(PoseStack matrices, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		LevelRenderer.addChainedFilledBoxVertices(
			matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ,
			0.2F, 1.0F, 0.35F, 0.95F
		);
	}

	/**
	 * Values under 1000 are printed in full. Larger values are shortened with k or m.
	 */
	private static String formatCount(int count) {
		if (count < 1000) {
			return Integer.toString(count);
		}
		if (count < 1_000_000) {
			return formatShort(count, 1000, "k");
		}
		return formatShort(count, 1_000_000, "m");
	}

	private static String formatShort(int count, int unit, String suffix) {
		// Rounds down to one decimal place; the multiply is done in double so large counts cannot
		// overflow. 1500 gives "1.5k", 2000 gives "2k", 12345 gives "12k" because values of 10 or
		// more drop the decimal, and 999999 gives "999k".
		double value = Math.floor((count * 10.0) / unit) / 10.0;
		if (value >= 10.0 || value == Math.rint(value)) {
			return Integer.toString((int) value) + suffix;
		}
		return String.format(Locale.ROOT, "%.1f%s", value, suffix);
	}

	/**
	 * An unlimited run reports Integer.MAX_VALUE. With a limit of 64 and 40 moved, it reports 24.
	 */
	private static int bulkMoveLimitRemaining() {
		if (pendingBulkRequest == null || pendingBulkRequest.moveLimit <= 0) {
			return Integer.MAX_VALUE;
		}
		return Math.max(0, pendingBulkRequest.moveLimit - pendingBulkMoved);
	}

	private static boolean bulkMoveLimitReached() {
		return pendingBulkRequest != null
			&& pendingBulkRequest.moveLimit > 0
			&& pendingBulkMoved >= pendingBulkRequest.moveLimit;
	}

	/**
	 * Clears every request, highlight and remembered position. The init flag and ChestMemory's
	 * saved data are left untouched.
	 */
	private static void resetTransientState() {
		lastUsedContainerPos = null;
		lastUsedCraftingTablePos = null;
		activeContainerPos = null;
		activeSyncId = -1;
		pendingRequest = null;
		pendingOpenTicks = 0;
		pendingClickDelay = -1;
		pendingFinishTicks = -1;
		pendingTaken = 0;
		pendingBulkRequest = null;
		pendingBulkIndex = 0;
		pendingBulkOpenTicks = 0;
		pendingBulkClickDelay = -1;
		pendingBulkFinishTicks = -1;
		pendingBulkNextDelay = -1;
		pendingBulkCloseTicks = 0;
		pendingBulkMoved = 0;
		pendingBulkBeforeCount = 0;
		reopenMenuTicks = -1;
		hideHandledScreenTicks = 0;
		highlightedChestPositions.clear();
		highlightedChestTicks = 0;
		pruneKnownContainersTicks = 0;
	}

	/**
	 * defaultAmount is used only by the FEW and SINGLE branches, through takeExact. ALL and STACK
	 * work out their own amounts.
	 */
	public enum TakeMode {
		ALL("chesthelper.mode.all", 1),
		STACK("chesthelper.mode.stack", 1),
		FEW("chesthelper.mode.few", 2),
		SINGLE("chesthelper.mode.single", 1);

		private final String translationKey;
		private final int defaultAmount;

		TakeMode(String translationKey, int defaultAmount) {
			this.translationKey = translationKey;
			this.defaultAmount = defaultAmount;
		}

		public String translationKey() {
			return translationKey;
		}

		public int defaultAmount() {
			return defaultAmount;
		}
	}

	private enum BulkMode {
		DEPOSIT,
		WITHDRAW
	}

	private record TakeRequest(BlockPos pos, String itemKey, TakeMode mode, int amount) {
	}

	private record BulkRequest(BulkMode mode, List<BulkChestTarget> targets, int moveLimit, boolean reopenAfterTake) {
	}

	/**
	 * itemKeys are the keys remembered in this chest that the run should move.
	 */
	private record BulkChestTarget(ChestMemory.StoredChest chest, Set<String> itemKeys) {
	}

	private record InventoryItemKeys(Set<String> itemKeys, Set<String> itemIds) {
		private boolean isEmpty() {
			return itemKeys.isEmpty() && itemIds.isEmpty();
		}

		/**
		 * Matches when the stored item's effective key is among the inventory's exact keys. It
		 * also matches when that key is just the bare itemId, for instance because itemKey is
		 * blank, and some unlocked stack has that id with any components.
		 */
		private boolean containsStoredItem(ChestMemory.StoredItem item) {
			String itemKey = item.itemKey == null || item.itemKey.isBlank() ? item.itemId : item.itemKey;
			if (itemKeys.contains(itemKey)) {
				return true;
			}
			return itemKey.equals(item.itemId) && itemIds.contains(item.itemId);
		}
	}

}
