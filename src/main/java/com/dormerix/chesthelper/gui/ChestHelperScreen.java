/*
 * Shows the items remembered in stored containers for the current world, grouped by item key,
 * either as table rows or as a grid of tiles. It also has a search box, a top toolbar, three
 * bottom buttons and a modal settings panel. refreshGroups rebuilds the group list from
 * ChestMemory whenever the query, a setting or the memory changes, and clampScroll is called after
 * it so the scroll offset fits the new content height. Drawing and click handling use the same
 * coordinate helpers, so hit areas line up with what is drawn. Clicks on a group call
 * ChestHelperRuntime to take items or highlight chests, and toggles write straight into
 * ChestMemory and save. The allowNextScreenChange flag lets this screen's own setScreen calls pass
 * shouldBlockExternalScreenChange once.
 */
package com.dormerix.chesthelper.gui;

import com.dormerix.chesthelper.ChestHelperClient;
import com.dormerix.chesthelper.ChestHelperRuntime;
import com.dormerix.chesthelper.ChestMemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.glfw.GLFW;

// Главный GUI-список всех сохранённых предметов. Экран не хранит свой
// собственный "каталог" итемов: группы пересобираются из ChestMemory при
// открытии, поиске и изменениях настроек или памяти.
public final class ChestHelperScreen extends Screen {
	/**
	 * Distance in blocks past which a stored chest does not count as available nearby. Both
	 * isCurrentlyAvailable and ItemGroup.isEntryAvailable compare StoredChest.distanceTo against
	 * it.
	 */
	private static final double MAX_RANGE = 6.0;
	/**
	 * Height of one list row in pixels. It is also the wheel scroll step in list view and the
	 * floor for the visible and available sizes in clampScroll and tileLayout.
	 */
	private static final int ROW_HEIGHT = 30;
	/**
	 * tileLayout clamps every computed tile side into this 30..48 pixel range.
	 */
	private static final int MIN_TILE_SIZE = 30;
	private static final int MAX_TILE_SIZE = 48;
	private static final int TILE_GAP = 6;
	private static final int TILE_PADDING = 10;
	/**
	 * With this many groups or fewer, tileLayout switches to a single centred row with doubled
	 * gaps.
	 */
	private static final int COMPACT_TILE_COUNT = 4;
	private static final int BUTTON_HEIGHT = 20;
	private static final int ICON_BUTTON_SIZE = 20;
	private static final int CHECKBOX_SIZE = 14;
	private static final int EYE_SIZE = 12;
	/**
	 * Bounds for rightClickAmount, applied when Shift plus the wheel changes it in mouseScrolled.
	 */
	private static final int MIN_RIGHT_CLICK_AMOUNT = 1;
	private static final int MAX_RIGHT_CLICK_AMOUNT = 64;
	/**
	 * Bounds and step for ChestMemory.listRadiusBlocks, applied in changeListRadius. Pressing
	 * minus at 16 stays at 16, and pressing plus at 1024 stays at 1024.
	 */
	private static final int MIN_LIST_RADIUS = 16;
	private static final int MAX_LIST_RADIUS = 1024;
	private static final int LIST_RADIUS_STEP = 16;

	/**
	 * ARGB colours: the top byte is alpha, so 0xFF is opaque and lower values let the backdrop
	 * show through.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int MUTED = 0xFFBBBBBB;
	private static final int EMPTY_TEXT = 0xFFAAAAAA;
	private static final int COUNT_TEXT = 0xFFFFE082;
	private static final int AVAILABLE_TEXT = 0xFF55FF77;
	private static final int UNAVAILABLE_TEXT = 0xFF447755;
	private static final int LOCATION_TEXT = 0xFFAFC8D8;
	/**
	 * Y of the search box. The toolbar row and the list top are both offsets from this value.
	 */
	private static final int SCREEN_TOP = 34;
	private static final int PANEL_BG = 0xD70A0E12;
	private static final int PANEL_EDGE = 0xFF263742;
	private static final int PANEL_EDGE_BRIGHT = 0xFF4F6F7B;
	private static final int HEADER_BG = 0xD8172229;
	private static final int ROW_BG = 0x9A10161B;
	private static final int ROW_BG_ALT = 0x9A141C21;
	private static final int ROW_HOVER = 0xB72A4654;
	private static final int ROW_DISABLED = 0x75101010;
	private static final int ACCENT = 0xFF55FF88;
	private static final int ACCENT_DIM = 0xFF395F49;
	// Счётчик количества для настройки "правый клик берёт N штук".
	// Значение лежит на screen-логике: клавиатура/колесо живут здесь, а сам
	// takeGroup вызывает runtime-метод из ChestHelperRuntime.
	private static int rightClickAmount = 1;

	/**
	 * Screen that onClose returns to.
	 */
	private final Screen parent;
	/**
	 * Filtered and sorted groups. An index into this list is the display order for both rows and
	 * tiles. refreshGroups replaces the whole list rather than editing it.
	 */
	private List<ItemGroup> groups = new ArrayList<>();
	/**
	 * Kept apart from the EditBox because init recreates the box; the box is then refilled from
	 * this field, so the query survives a resize or rebuildWidgets.
	 */
	private String searchText = "";
	private EditBox searchBox;
	/**
	 * Pixel offset from the top of the list content. clampScroll keeps it in 0..maxScroll.
	 */
	private int scroll;
	/**
	 * List area bounds, set in init. In both views the column header or panel top sits 22 pixels
	 * above listTop.
	 */
	private int listLeft;
	private int listRight;
	private int listTop;
	private int listBottom;
	/**
	 * While true, render draws the settings overlay and every mouse, scroll, key and character
	 * event is routed to it or swallowed.
	 */
	private boolean settingsOpen;
	/**
	 * One-shot pass, set right before this screen calls setScreen itself.
	 * shouldBlockExternalScreenChange consumes it.
	 */
	private boolean allowNextScreenChange;

	/**
	 * Tile grid geometry produced by tileLayout: columns per row, tile side, the distance between
	 * tile origins horizontally and vertically, and the x of the first column. Rendering, hit
	 * tests and scroll clamping all build from it, so they agree.
	 */
	private static final class TileLayout {
		private final int columns;
		private final int size;
		private final int horizontalStep;
		private final int verticalStep;
		private final int startX;

		private TileLayout(int columns, int size, int horizontalStep, int verticalStep, int startX) {
			this.columns = columns;
			this.size = size;
			this.horizontalStep = horizontalStep;
			this.verticalStep = verticalStep;
			this.startX = startX;
		}
	}

	/**
	 * Keeps the screen to go back to; the title comes from a translation key.
	 */
	public ChestHelperScreen(Screen parent) {
		super(Component.translatable("chesthelper.screen.title"));
		this.parent = parent;
	}

	/**
	 * For callers outside the screen after stored memory changes. The groups are rebuilt and the
	 * scroll is pulled back into range, since the list may have shrunk.
	 */
	public void refreshAfterMemoryChange() {
		refreshGroups();
		clampScroll();
	}

	/**
	 * Returns true when a pending screen change should be vetoed. The flag is checked first so
	 * that a change this screen started passes exactly once. For example, onClose sets the flag,
	 * setScreen(parent) then gets false here, and the flag is cleared.
	 */
	public boolean shouldBlockExternalScreenChange(Screen nextScreen) {
		// Пока фокус в поисковой строке, блокируем смену экрана на null или на
		// экран не из пакета net.minecraft.
		if (this.allowNextScreenChange) {
			// Clear the pass so that only one change goes through.
			this.allowNextScreenChange = false;
			return false;
		}

		// Vanilla screens, whose class names start with the net.minecraft. prefix, still pass. A
		// null target or a screen from any other package is refused only while the search box has
		// focus.
		return this.searchBox != null
				&& this.searchBox.isFocused()
				&& (nextScreen == null || !nextScreen.getClass().getName().startsWith("net.minecraft."));
	}

	private void allowNextScreenChange() {
		this.allowNextScreenChange = true;
	}

	@Override
	protected void init() {
		// Экран центрированный и масштабируется с шириной окна (не шире 640).
		int panelWidth = Math.min(this.width - 32, 640);
		this.listLeft = this.width / 2 - panelWidth / 2;
		this.listRight = this.listLeft + panelWidth;
		this.listTop = SCREEN_TOP + 74;
		this.listBottom = this.height - 40;
		if (this.listBottom - this.listTop < 90) {
			this.listTop = Math.max(SCREEN_TOP + 52, this.listBottom - 90);
		}
		// The search box spans the panel width at SCREEN_TOP and is 20 pixels tall. Its text is
		// capped at 64 characters.
		this.searchBox = new EditBox(this.font, this.listLeft, SCREEN_TOP, this.listRight - this.listLeft, 20, Component.translatable("chesthelper.search"));
		this.searchBox.setMaxLength(64);
		this.searchBox.setHint(Component.translatable("chesthelper.search"));
		// The stored query is set before the responder is attached, so this restore does not
		// trigger a rebuild. The explicit refreshGroups at the end of init does it once instead.
		this.searchBox.setValue(this.searchText);
		// Each edit rebuilds the groups and jumps back to the top, since the old offset would
		// point into different content.
		this.searchBox.setResponder(value -> {
			this.searchText = value;
			refreshGroups();
			this.scroll = 0;
			clampScroll();
		});
		addRenderableWidget(this.searchBox);
		// Focus goes to the search box so typing filters straight away. keyPressed and
		// shouldBlockExternalScreenChange both read this focus.
		setInitialFocus(this.searchBox);
		this.searchBox.setFocused(true);
		// Initial build. It must come after the list bounds above are set, because clampScroll and
		// tileLayout read them.
		refreshGroups();
		clampScroll();
	}

	@Override
	public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Стандартный фон не рисуем: заливка делается в render.
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		context.fillGradient(0, 0, this.width, this.height, 0xEA07090C, 0xF00F1417);
		drawPanel(context, this.listLeft - 10, 8, this.listRight + 10, this.height - 10, 0x9E0C1115, 0x80324752);
		context.drawCenteredString(this.font, this.title, this.width / 2, 13, WHITE);
		// With no client the chest count shows 0.
		int chestCount = this.minecraft == null ? 0 : ChestMemory.get().chestCountForCurrentWorld(this.minecraft);
		// The subtitle key depends on the view mode. Its arguments are the chest count and the
		// number of groups left after search filtering.
		context.drawCenteredString(
				this.font,
				Component.translatable(ChestMemory.get().tileView ? "chesthelper.screen.stored_tiles" : "chesthelper.screen.stored_list", chestCount, this.groups.size()),
				this.width / 2,
				25,
				MUTED
		);
		renderTopControls(context, mouseX, mouseY);
		if (ChestMemory.get().tileView) {
			renderTiles(context, mouseX, mouseY);
		} else {
			renderRows(context, mouseX, mouseY);
		}
		renderBottomControls(context, mouseX, mouseY);
		super.render(context, mouseX, mouseY, delta);
		if (this.settingsOpen) {
			// Queued draws are flushed, then the pose is moved to z 400 so the overlay covers item
			// icons drawn earlier. The push and pop keep that offset from leaking into later
			// drawing.
			context.flush();
			context.pose().pushPose();
			context.pose().translate(0.0F, 0.0F, 400.0F);
			renderSettingsPanel(context, mouseX, mouseY);
			context.pose().popPose();
		} else if (!ChestMemory.get().tileView || !renderTileTooltip(context, mouseX, mouseY)) {
			renderTopControlTooltip(context, mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (this.settingsOpen) {
			return handleSettingsClick(mouseX, mouseY);
		}
		// The two toggles use a 12x12 hit area at iconY, matching their drawn size.
		if (isInside(mouseX, mouseY, reopenIconX(), iconY(), 12, 12)) {
			// Reopen-after-take does not affect grouping, so it is only saved, with no rebuild.
			ChestMemory.get().reopenAfterTake = !ChestMemory.get().reopenAfterTake;
			ChestMemory.get().save();
			return true;
		}
		if (isInside(mouseX, mouseY, enderIconX(), iconY(), 12, 12)) {
			// Ignoring ender chests changes which entries count as available nearby, so the groups
			// and their sort order are rebuilt.
			ChestMemory.get().ignoreEnderChest = !ChestMemory.get().ignoreEnderChest;
			ChestMemory.get().save();
			refreshGroups();
			return true;
		}
		if (isInside(mouseX, mouseY, depositX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			if (this.minecraft != null) {
				ChestHelperRuntime.requestDepositMatching(this.minecraft);
			}
			return true;
		}
		if (isInside(mouseX, mouseY, withdrawX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			if (this.minecraft != null) {
				ChestHelperRuntime.requestWithdrawMatching(this.minecraft);
			}
			return true;
		}
		// The help button only consumes the click; its content is shown as the hotkey tooltip.
		if (isInside(mouseX, mouseY, helpX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			return true;
		}
		if (isInside(mouseX, mouseY, viewModeX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			// Switching views changes the content height, so the groups are rebuilt and the scroll
			// is clamped.
			ChestMemory.get().tileView = !ChestMemory.get().tileView;
			ChestMemory.get().save();
			refreshGroups();
			clampScroll();
			return true;
		}
		if (isInside(mouseX, mouseY, settingsX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			// Opening settings unfocuses the search box. Typed keys then stop reaching it, and
			// shouldBlockExternalScreenChange stops vetoing.
			this.settingsOpen = true;
			if (this.searchBox != null) {
				this.searchBox.setFocused(false);
			}
			return true;
		}
		if (isInside(mouseX, mouseY, buttonOpenDataX(), bottomButtonY(), bottomButtonWidth(), BUTTON_HEIGHT)) {
			boolean opened = ChestMemory.get().openDataFolder();
			message(opened ? "chesthelper.message.data_opened" : "chesthelper.message.data_open_failed");
			return true;
		}
		if (isInside(mouseX, mouseY, buttonResetX(), bottomButtonY(), bottomButtonWidth(), BUTTON_HEIGHT)) {
			// Reset clears the memory and the query. rebuildWidgets then reruns init, which
			// recreates the search box empty and refreshes the groups.
			ChestMemory.get().reset();
			this.searchText = "";
			message("chesthelper.message.reset");
			this.rebuildWidgets();
			return true;
		}
		if (isInside(mouseX, mouseY, buttonDoneX(), bottomButtonY(), bottomButtonWidth(), BUTTON_HEIGHT)) {
			onClose();
			return true;
		}
		if (ChestMemory.get().tileView) {
			// In tile view the eye sits inside the tile, so it is tested before a take. Only the
			// left button (0) and right button (1) take items, and other buttons fall through to
			// super.
			int tileIndex = tileIndexAt(mouseX, mouseY);
			ItemGroup group = tileIndex >= 0 && tileIndex < this.groups.size() ? this.groups.get(tileIndex) : null;
			if (group != null && isTileEyeClick(tileIndex, mouseX, mouseY)) {
				highlightGroupChests(group);
				return true;
			}
			if (group != null && (button == 0 || button == 1) && this.minecraft != null) {
				takeGroup(group, button);
				return true;
			}
			return super.mouseClicked(mouseX, mouseY, button);
		}
		// In list view the eye area lies inside the row, so it is checked before a take.
		int rowIndex = rowIndexAt(mouseX, mouseY);
		if (rowIndex >= 0 && rowIndex < this.groups.size() && isEyeClick(rowIndex, mouseX, mouseY) && this.minecraft != null) {
			highlightGroupChests(this.groups.get(rowIndex));
			return true;
		}
		ItemGroup group = rowIndex >= 0 && rowIndex < this.groups.size() ? this.groups.get(rowIndex) : null;
		if (group != null && (button == 0 || button == 1) && this.minecraft != null) {
			takeGroup(group, button);
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (this.settingsOpen) {
			return true;
		}
		if (isShiftDown()) {
			int delta = verticalAmount > 0.0 ? 1 : -1;
			rightClickAmount = Math.max(MIN_RIGHT_CLICK_AMOUNT, Math.min(MAX_RIGHT_CLICK_AMOUNT, rightClickAmount + delta));
			return true;
		}
		if (mouseX >= this.listLeft && mouseX <= this.listRight && mouseY >= this.listTop && mouseY <= this.listBottom) {
			int step = ChestMemory.get().tileView ? tileLayout().verticalStep : ROW_HEIGHT;
			this.scroll -= (int) (verticalAmount * step);
			clampScroll();
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (this.settingsOpen) {
			// With settings open Escape only closes the panel, and every other key is swallowed.
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
				this.settingsOpen = false;
			}
			return true;
		}
		// Escape leaves the whole screen, not just unfocusing the search box.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		// The open-menu key and the inventory key close the screen only when the search box is not
		// focused. Letters typed into the search box therefore never close it.
		boolean typingInSearch = this.searchBox != null && this.searchBox.isFocused();
		if (!typingInSearch && (
				ChestHelperClient.openMenuKey != null && ChestHelperClient.openMenuKey.matches(keyCode, scanCode)
						|| this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)
		)) {
			onClose();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// Characters are swallowed while settings are open, so the search box behind the overlay
		// gets nothing.
		if (this.settingsOpen) {
			return true;
		}
		return super.charTyped(codePoint, modifiers);
	}

	@Override
	public void onClose() {
		// The pass flag is set before setScreen so that this screen's own navigation gets through
		// the guard. Without a client nothing happens.
		if (this.minecraft != null) {
			allowNextScreenChange();
			this.minecraft.setScreen(this.parent);
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void renderRows(GuiGraphics context, int mouseX, int mouseY) {
		// Список — это фиксированная "таблица" с заголовками столбцов. Каждая
		// строка — группа предметов одного типа (см. ItemGroup).
		int headerTop = this.listTop - 22;
		drawPanel(context, this.listLeft, headerTop, this.listRight, this.listBottom, PANEL_BG, PANEL_EDGE);
		context.fill(this.listLeft + 1, headerTop + 1, this.listRight - 1, this.listTop - 1, HEADER_BG);
		context.fill(this.listLeft + 1, this.listTop - 1, this.listRight - 1, this.listTop, PANEL_EDGE_BRIGHT);

		// Column anchors: the name starts at listLeft+48, which is also eyeX, so the eye sits
		// under the name. The total is right-aligned at listRight-92 and the nearby count at
		// listRight-16.
		int nameX = this.listLeft + 48;
		int totalRight = this.listRight - 92;
		int availableRight = this.listRight - 16;

		context.drawString(this.font, Component.translatable("chesthelper.column.item"), nameX, headerTop + 8, MUTED);
		drawRightAligned(context, Component.translatable("chesthelper.column.total").getString(), totalRight, headerTop + 8, COUNT_TEXT);
		drawRightAligned(context, Component.translatable("chesthelper.column.nearby").getString(), availableRight, headerTop + 8, AVAILABLE_TEXT);

		if (this.groups.isEmpty()) {
			context.drawCenteredString(this.font, Component.translatable("chesthelper.screen.empty"), this.width / 2, (this.listTop + this.listBottom) / 2 - 4, EMPTY_TEXT);
			return;
		}

		// The scissor clips rows that are only partly inside the list band at the top or bottom.
		context.enableScissor(this.listLeft, this.listTop, this.listRight, this.listBottom);

		for (int index = 0; index < this.groups.size(); index++) {
			// A row's top is listTop + index*30 - scroll. With scroll 45, index 2 lands at
			// listTop+15.
			int y = this.listTop + index * ROW_HEIGHT - this.scroll;

			// Only rows that overlap the visible band are drawn; the rest are skipped.
			if (y + ROW_HEIGHT >= this.listTop && y <= this.listBottom) {
				ItemGroup group = this.groups.get(index);
				boolean hovered = mouseX >= this.listLeft && mouseX <= this.listRight && mouseY >= y && mouseY < y + ROW_HEIGHT;
				boolean available = group.availableCount > 0;
				int rowTop = y + 2;
				int rowBottom = y + ROW_HEIGHT - 2;
				// Hover wins. Otherwise groups with nothing nearby get the dim colour, and
				// available groups alternate stripes by index.
				int rowColor = hovered ? ROW_HOVER : available ? (index % 2 == 0 ? ROW_BG : ROW_BG_ALT) : ROW_DISABLED;

				context.fill(this.listLeft + 2, rowTop, this.listRight - 2, rowBottom, rowColor);
				context.fill(this.listLeft + 2, rowTop, this.listLeft + 4, rowBottom, available ? ACCENT : ACCENT_DIM);

				// A single-count copy is the icon. The overlay text passed to
				// renderItemDecorations shows the group total instead of the stack's own count.
				ItemStack stack = group.stack.copyWithCount(1);
				int itemX = this.listLeft + 14;
				int itemY = y + 7;
				context.renderItem(stack, itemX, itemY);
				context.renderItemDecorations(this.font, stack, itemX, itemY, formatCount(group.totalCount));

				String name = group.displayName;
				String totalCount = "x" + formatCount(group.totalCount);
				String availableCount = formatCount(group.availableCount);
				// The name may run up to 18 pixels before the total column, with at least 30
				// pixels. The location line below uses the same rule.
				int nameWidth = totalRight - nameX - 18;

				context.drawString(this.font, this.font.plainSubstrByWidth(name, Math.max(30, nameWidth)), nameX, y + 5, available ? WHITE : MUTED);
				drawRightAligned(context, totalCount, totalRight, y + 5, COUNT_TEXT);
				drawRightAligned(context, availableCount, availableRight, y + 5, available ? AVAILABLE_TEXT : UNAVAILABLE_TEXT);
				// The location text is worked out from the same entry a right click would take
				// from.
				String location = group.locationText(this.minecraft);
				int eyeX = eyeX();
				int eyeY = eyeY(y);
				drawEyeButton(context, eyeX, eyeY, mouseX >= eyeX && mouseX < eyeX + EYE_SIZE && mouseY >= eyeY && mouseY < eyeY + EYE_SIZE);
				int locationX = eyeX + EYE_SIZE + 6;
				context.drawString(this.font, this.font.plainSubstrByWidth(location, Math.max(30, totalRight - locationX - 18)), locationX, y + 18, LOCATION_TEXT);
			}
		}

		context.disableScissor();
	}

	private void renderTiles(GuiGraphics context, int mouseX, int mouseY) {
		// Unlike list view, the whole panel, header strip included, gets one dark fill, since
		// tiles have no column titles.
		int headerTop = this.listTop - 22;
		drawPanel(context, this.listLeft, headerTop, this.listRight, this.listBottom, PANEL_BG, PANEL_EDGE);
		context.fill(this.listLeft + 1, headerTop + 1, this.listRight - 1, this.listBottom - 1, 0x8F0B1116);
		context.fill(this.listLeft + 1, this.listTop - 1, this.listRight - 1, this.listTop, PANEL_EDGE_BRIGHT);

		if (this.groups.isEmpty()) {
			context.drawCenteredString(this.font, Component.translatable("chesthelper.screen.empty"), this.width / 2, (this.listTop + this.listBottom) / 2 - 4, EMPTY_TEXT);
			return;
		}

		TileLayout layout = tileLayout();
		context.enableScissor(this.listLeft, this.listTop, this.listRight, this.listBottom);
		for (int index = 0; index < this.groups.size(); index++) {
			// Tiles fill left to right, then wrap. The origin formula here is repeated in
			// tileIndexAt and isTileEyeClick.
			int column = index % layout.columns;
			int row = index / layout.columns;
			int x = layout.startX + column * layout.horizontalStep;
			// TILE_PADDING leaves a top margin above the first row of tiles.
			int y = this.listTop + TILE_PADDING + row * layout.verticalStep - this.scroll;
			if (y + layout.size >= this.listTop && y <= this.listBottom) {
				ItemGroup group = this.groups.get(index);
				boolean hovered = mouseX >= x && mouseX < x + layout.size && mouseY >= y && mouseY < y + layout.size;
				boolean available = group.availableCount > 0;

				drawInventorySlot(context, x, y, layout.size, hovered, available);

				ItemStack stack = group.stack.copyWithCount(1);
				int itemX = x + (layout.size - 16) / 2;
				int itemY = y + (layout.size - 16) / 2;
				context.renderItem(stack, itemX, itemY);
				context.renderItemDecorations(this.font, stack, itemX, itemY, formatCount(group.totalCount));
				// Groups with nothing nearby get a dark overlay over the whole slot.
				if (!available) {
					context.fill(x + 1, y + 1, x + layout.size - 1, y + layout.size - 1, 0xAA000000);
				}
				int eyeX = tileEyeX(x, layout.size);
				int eyeY = tileEyeY(y, layout.size);
				drawEyeButton(context, eyeX, eyeY, mouseX >= eyeX && mouseX < eyeX + EYE_SIZE && mouseY >= eyeY && mouseY < eyeY + EYE_SIZE);
			}
		}
		context.disableScissor();
	}

	private void drawInventorySlot(GuiGraphics context, int x, int y, int size, boolean hovered, boolean available) {
		// Beveled slot: a 1-pixel outer edge, an inner fill, a light line on the top and left, and
		// a shadow line on the bottom and right.
		int edge = hovered ? 0xFFFFFFFF : available ? 0xFF7E8A90 : 0xFF3C454A;
		int light = hovered ? 0xFFAFC8D8 : 0xFF9A9A9A;
		int shadow = available ? 0xFF20262A : 0xFF101315;
		int fill = available ? 0xFF2E3438 : 0xFF171B1E;
		context.fill(x, y, x + size, y + size, edge);
		context.fill(x + 1, y + 1, x + size - 1, y + size - 1, fill);
		context.fill(x + 1, y + 1, x + size - 1, y + 2, light);
		context.fill(x + 1, y + 1, x + 2, y + size - 1, light);
		context.fill(x + size - 2, y + 2, x + size - 1, y + size - 1, shadow);
		context.fill(x + 2, y + size - 2, x + size - 1, y + size - 1, shadow);
	}

	private boolean renderTileTooltip(GuiGraphics context, int mouseX, int mouseY) {
		// Returns whether a tooltip was drawn, so render can skip the toolbar tooltip. The tooltip
		// lines are the name, the total, the nearby count and the location.
		int tileIndex = tileIndexAt(mouseX, mouseY);
		if (tileIndex < 0 || tileIndex >= this.groups.size()) {
			return false;
		}
		ItemGroup group = this.groups.get(tileIndex);
		context.renderComponentTooltip(
				this.font,
				List.of(
						Component.literal(group.displayName),
						Component.literal(Component.translatable("chesthelper.column.total").getString() + ": " + formatCount(group.totalCount)),
						Component.literal(Component.translatable("chesthelper.column.nearby").getString() + ": " + formatCount(group.availableCount)),
						Component.literal(group.locationText(this.minecraft))
				),
				mouseX,
				mouseY
		);
		return true;
	}

	private int rowIndexAt(double mouseX, double mouseY) {
		// The inverse of the renderRows position formula. With listTop 108, scroll 45 and mouseY
		// 170: (170-108+45)/30 = 3. Points past the last group give -1. The list edges themselves
		// count as inside here.
		if (mouseX < this.listLeft || mouseX > this.listRight || mouseY < this.listTop || mouseY > this.listBottom) {
			return -1;
		}
		int index = ((int) mouseY - this.listTop + this.scroll) / ROW_HEIGHT;
		return index >= 0 && index < this.groups.size() ? index : -1;
	}

	private int tileIndexAt(double mouseX, double mouseY) {
		// The inverse of the renderTiles placement, and points in the gaps between tiles return
		// -1. Example: with horizontalStep 44 and size 38, an x offset of 82 gives column 1, and
		// 82%44 = 38 is 38 or more, so it is a gap.
		if (mouseX < this.listLeft || mouseX > this.listRight || mouseY < this.listTop || mouseY > this.listBottom) {
			return -1;
		}
		TileLayout layout = tileLayout();
		int x = (int) mouseX - layout.startX;
		int y = (int) mouseY - this.listTop - TILE_PADDING + this.scroll;
		if (x < 0 || y < 0) {
			return -1;
		}
		int column = x / layout.horizontalStep;
		int row = y / layout.verticalStep;
		// column >= columns catches points right of the last column but still inside the panel.
		if (column < 0 || column >= layout.columns || x % layout.horizontalStep >= layout.size || y % layout.verticalStep >= layout.size) {
			return -1;
		}
		int index = row * layout.columns + column;
		return index >= 0 && index < this.groups.size() ? index : -1;
	}

	private boolean isTileEyeClick(int tileIndex, double mouseX, double mouseY) {
		if (tileIndex < 0 || tileIndex >= this.groups.size()) {
			return false;
		}
		// Rebuilds the tile origin exactly as renderTiles does, so the clickable eye matches the
		// drawn one.
		TileLayout layout = tileLayout();
		int column = tileIndex % layout.columns;
		int row = tileIndex / layout.columns;
		int x = layout.startX + column * layout.horizontalStep;
		int y = this.listTop + TILE_PADDING + row * layout.verticalStep - this.scroll;
		int eyeX = tileEyeX(x, layout.size);
		int eyeY = tileEyeY(y, layout.size);
		return mouseX >= eyeX && mouseX < eyeX + EYE_SIZE && mouseY >= eyeY && mouseY < eyeY + EYE_SIZE;
	}

	private int tileEyeX(int tileX, int tileSize) {
		// The eye sits in the tile's top-left corner, inset 2 pixels.
		return tileX + 2;
	}

	private int tileEyeY(int tileY, int tileSize) {
		return tileY + 2;
	}

	private TileLayout tileLayout() {
		// count is at least 1, so an empty list never divides by zero. The usable width and height
		// are the list size minus padding on both sides, never below 30.
		int count = Math.max(1, this.groups.size());
		int availableWidth = Math.max(ROW_HEIGHT, this.listRight - this.listLeft - TILE_PADDING * 2);
		int availableHeight = Math.max(ROW_HEIGHT, this.listBottom - this.listTop - TILE_PADDING * 2);
		if (count <= COMPACT_TILE_COUNT) {
			// Compact mode, used for 4 groups or fewer, puts all groups in one centred row with
			// doubled gaps. Example: availableWidth 348 and 3 groups give (348-24)/3 = 108,
			// clamped to 48. The step is 60, the row width 168, and startX listLeft+100.
			int sizeByWidth = (availableWidth - TILE_GAP * (count - 1) * 2) / count;
			int size = Math.max(MIN_TILE_SIZE, Math.min(MAX_TILE_SIZE, Math.min(sizeByWidth, availableHeight)));
			int horizontalStep = size + TILE_GAP * 2;
			int rowWidth = count * size + TILE_GAP * 2 * (count - 1);
			int startX = this.listLeft + (this.listRight - this.listLeft - rowWidth) / 2;
			return new TileLayout(count, size, horizontalStep, size + TILE_GAP, startX);
		}
		int targetSize = 36;
		// Grid mode aims for 36-pixel tiles. Example: availableWidth 348 gives 354/42 = 8 columns,
		// and size (348-42)/8 = 38.
		int columns = Math.max(1, (availableWidth + TILE_GAP) / (targetSize + TILE_GAP));
		columns = Math.min(count, columns);
		int size = (availableWidth - TILE_GAP * (columns - 1)) / columns;
		size = Math.max(MIN_TILE_SIZE, Math.min(MAX_TILE_SIZE, size));
		// The horizontal step spreads the columns so the last tile ends near the right padding.
		// Example: max(44, 310/7 = 44) = 44, and the last column starts at listLeft+318.
		int horizontalStep = columns <= 1 ? size + TILE_GAP : Math.max(size + TILE_GAP, (availableWidth - size) / (columns - 1));
		int verticalStep = size + TILE_GAP;
		// A single column is centred in the panel. Otherwise the grid starts after the left
		// padding.
		int startX = columns <= 1 ? this.listLeft + (this.listRight - this.listLeft - size) / 2 : this.listLeft + TILE_PADDING;
		return new TileLayout(columns, size, horizontalStep, verticalStep, startX);
	}

	// Проверяет, попал ли клик в иконку "подсветить сундуки" (пиктограмма глаза
	// в строке). Клик в глаз не берёт предмет, а подсвечивает сундуки.
	private boolean isEyeClick(int rowIndex, double mouseX, double mouseY) {
		// The row top uses the renderRows formula. The eye sits 17 pixels below it, on the
		// location line, at the name column's x.
		int rowY = this.listTop + rowIndex * ROW_HEIGHT - this.scroll;
		int eyeX = eyeX();
		int eyeY = eyeY(rowY);
		return mouseX >= eyeX && mouseX < eyeX + EYE_SIZE && mouseY >= eyeY && mouseY < eyeY + EYE_SIZE;
	}

	// Координаты глаза сгруппированы в helper-методы, чтобы render и mouseClicked
	// считали их одинаково (не дублировали магические числа).
	private int eyeX() {
		return this.listLeft + 48;
	}

	private int eyeY(int rowY) {
		// Puts the eye on the second text line of a row, next to the location text drawn at y+18.
		return rowY + 17;
	}

	private void highlightGroupChests(ItemGroup group) {
		// Собираем уникальные сундуки, где лежит этот предмет, и запускаем
		// единый маркер, так что все контейнеры выделяются одновременно.
		// Экран после клика закрывается.
		if (this.minecraft == null) {
			return;
		}
		List<ChestMemory.StoredChest> chests = new ArrayList<>();
		for (ChestMemory.ItemEntry entry : group.entries) {
			// List.contains compares with equals, so a chest holding several entries of this item
			// appears once, in first-seen order.
			if (!chests.contains(entry.chest())) {
				chests.add(entry.chest());
			}
		}
		// With no entries nothing happens and the screen stays open. The pass flag goes before
		// setScreen(null), because a null target would otherwise be vetoed while the search box
		// has focus.
		if (!chests.isEmpty()) {
			ChestHelperRuntime.highlightChests(this.minecraft, chests);
			allowNextScreenChange();
			this.minecraft.setScreen(null);
		}
	}

	private void drawEyeButton(GuiGraphics context, int x, int y, boolean hovered) {
		// A 12x12 pixel-art eye: a dark fill, an outline ring and a 2x2 centre dot. The colours
		// switch on hover.
		int bg = hovered ? 0xD7294651 : 0x8F142129;
		int edge = hovered ? 0xFFFFFFFF : 0xFF77A9B8;
		int dot = hovered ? 0xFF55FF77 : 0xFFFFE082;
		context.fill(x + 2, y + 5, x + 10, y + 7, bg);
		context.fill(x + 4, y + 4, x + 8, y + 5, bg);
		context.fill(x + 4, y + 7, x + 8, y + 8, bg);
		context.fill(x + 4, y + 3, x + 8, y + 4, edge);
		context.fill(x + 2, y + 4, x + 4, y + 5, edge);
		context.fill(x + 8, y + 4, x + 10, y + 5, edge);
		context.fill(x + 1, y + 5, x + 2, y + 7, edge);
		context.fill(x + 10, y + 5, x + 11, y + 7, edge);
		context.fill(x + 2, y + 7, x + 4, y + 8, edge);
		context.fill(x + 8, y + 7, x + 10, y + 8, edge);
		context.fill(x + 4, y + 8, x + 8, y + 9, edge);
		context.fill(x + 5, y + 5, x + 7, y + 7, dot);
	}

	private void drawPanel(GuiGraphics context, int left, int top, int right, int bottom, int fill, int edge) {
		// Fills the edge colour over the full rectangle, then the inner colour 1 pixel in, leaving
		// a 1-pixel border.
		context.fill(left, top, right, bottom, edge);
		context.fill(left + 1, top + 1, right - 1, bottom - 1, fill);
	}

	private void drawRightAligned(GuiGraphics context, String text, int right, int y, int color) {
		// Starts the text at right minus its width, so it ends exactly at right.
		context.drawString(this.font, text, right - this.font.width(text), y, color);
	}

	private void renderBottomControls(GuiGraphics context, int mouseX, int mouseY) {
		// The three buttons share one width and y: open-data sits at the list's left edge, reset
		// is centred on the screen, and done ends at the list's right edge.
		int width = bottomButtonWidth();
		int y = bottomButtonY();
		drawStyledButton(context, buttonOpenDataX(), y, width, Component.translatable("chesthelper.button.open_data").getString(), isInside(mouseX, mouseY, buttonOpenDataX(), y, width, BUTTON_HEIGHT), LOCATION_TEXT);
		drawStyledButton(context, buttonResetX(), y, width, Component.translatable("chesthelper.button.reset").getString(), isInside(mouseX, mouseY, buttonResetX(), y, width, BUTTON_HEIGHT), MUTED);
		drawStyledButton(context, buttonDoneX(), y, width, CommonComponents.GUI_DONE.getString(), isInside(mouseX, mouseY, buttonDoneX(), y, width, BUTTON_HEIGHT), AVAILABLE_TEXT);
	}

	private void drawStyledButton(GuiGraphics context, int x, int y, int width, String label, boolean hovered, int accentColor) {
		// A flat button with a 1-pixel accent stripe along the top and the label centred at y+6.
		// Hit testing happens separately, in mouseClicked.
		int edge = hovered ? 0xFFFFFFFF : PANEL_EDGE_BRIGHT;
		int fill = hovered ? 0xD7294651 : 0xA6142129;
		context.fill(x, y, x + width, y + BUTTON_HEIGHT, edge);
		context.fill(x + 1, y + 1, x + width - 1, y + BUTTON_HEIGHT - 1, fill);
		context.fill(x + 1, y + 1, x + width - 1, y + 2, accentColor);
		int labelX = x + (width - this.font.width(label)) / 2;
		context.drawString(this.font, label, labelX, y + 6, WHITE);
	}

	private void renderTopControls(GuiGraphics context, int mouseX, int mouseY) {
		// The toolbar is two 12-pixel toggles at iconY, then five 20-pixel buttons on controlY,
		// then the right-click amount text, cut to the width left before listRight.
		int y = controlY();
		boolean reopenHovered = isInside(mouseX, mouseY, reopenIconX(), iconY(), 12, 12);
		drawReopenIcon(context, reopenIconX(), iconY(), reopenHovered, ChestMemory.get().reopenAfterTake);
		boolean enderHovered = isInside(mouseX, mouseY, enderIconX(), iconY(), 12, 12);
		drawEnderChestIcon(context, enderIconX(), iconY(), enderHovered, ChestMemory.get().ignoreEnderChest);
		drawIconButton(context, depositX(), y, Component.translatable("chesthelper.button.deposit_matching").getString(), isInside(mouseX, mouseY, depositX(), y, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), AVAILABLE_TEXT);
		drawIconButton(context, withdrawX(), y, Component.translatable("chesthelper.button.withdraw_matching").getString(), isInside(mouseX, mouseY, withdrawX(), y, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), LOCATION_TEXT);
		drawIconButton(context, helpX(), y, Component.translatable("chesthelper.button.help").getString(), isInside(mouseX, mouseY, helpX(), y, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), COUNT_TEXT);
		drawViewModeButton(context, viewModeX(), y, isInside(mouseX, mouseY, viewModeX(), y, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), ChestMemory.get().tileView);
		drawGearButton(context, settingsX(), y, isInside(mouseX, mouseY, settingsX(), y, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE));
		String amount = Component.translatable("chesthelper.screen.amount", rightClickAmount).getString();
		int amountX = settingsX() + ICON_BUTTON_SIZE + 12;
		context.drawString(this.font, this.font.plainSubstrByWidth(amount, this.listRight - amountX), amountX, y + 6, COUNT_TEXT);
	}

	private void drawReopenIcon(GuiGraphics context, int x, int y, boolean hovered, boolean active) {
		// The active state uses brighter colours than the inactive one, and hover lightens either.
		int color = active ? (hovered ? WHITE : 0xFF2EA899) : (hovered ? 0xFF999999 : 0xFF555555);
		int bg = active ? 0xFF14101A : 0xFF0A080D;
		context.fill(x + 2, y + 2, x + 10, y + 10, color);
		context.fill(x + 3, y + 3, x + 9, y + 9, bg);
		context.fill(x + 3, y + 4, x + 9, y + 5, color);
		context.fill(x + 4, y + 6, x + 8, y + 7, color);
	}

	private void drawEnderChestIcon(GuiGraphics context, int x, int y, boolean hovered, boolean active) {
		// Active uses a coloured edge, lock and eye, while inactive is greyed out. It reflects the
		// ignoreEnderChest flag.
		int bodyColor = active ? 0xFF14101A : 0xFF0A080D;
		int edgeColor = active ? (hovered ? 0xFF47FFEB : 0xFF2EA899) : (hovered ? 0xFF888888 : 0xFF555555);
		int lockColor = active ? 0xFFF0D116 : 0xFF666666;
		int eyeColor = active ? 0xFF1BFF5E : 0xFF444444;
		context.fill(x + 2, y + 2, x + 10, y + 10, bodyColor);
		context.fill(x + 2, y + 2, x + 10, y + 3, edgeColor);
		context.fill(x + 2, y + 9, x + 10, y + 10, edgeColor);
		context.fill(x + 2, y + 3, x + 3, y + 9, edgeColor);
		context.fill(x + 9, y + 3, x + 10, y + 9, edgeColor);
		context.fill(x + 3, y + 5, x + 9, y + 6, edgeColor);
		context.fill(x + 5, y + 4, x + 7, y + 7, lockColor);
		context.fill(x + 5, y + 5, x + 6, y + 6, eyeColor);
	}

	private void drawIconButton(GuiGraphics context, int x, int y, String label, boolean hovered, int accentColor) {
		// The label is centred in the 20-pixel square. The view-mode and gear buttons pass an
		// empty label and draw their own glyph on top.
		int edge = hovered ? 0xFFFFFFFF : PANEL_EDGE_BRIGHT;
		int fill = hovered ? 0xD7294651 : 0xA6142129;
		context.fill(x, y, x + ICON_BUTTON_SIZE, y + ICON_BUTTON_SIZE, edge);
		context.fill(x + 1, y + 1, x + ICON_BUTTON_SIZE - 1, y + ICON_BUTTON_SIZE - 1, fill);
		context.fill(x + 1, y + 1, x + ICON_BUTTON_SIZE - 1, y + 2, accentColor);
		int labelX = x + (ICON_BUTTON_SIZE - this.font.width(label)) / 2;
		context.drawString(this.font, label, labelX, y + 6, WHITE);
	}

	private void drawViewModeButton(GuiGraphics context, int x, int y, boolean hovered, boolean tileView) {
		// The glyph shows the current mode: four squares in tile view, three bars in list view.
		drawIconButton(context, x, y, "", hovered, tileView ? LOCATION_TEXT : AVAILABLE_TEXT);
		int color = hovered ? WHITE : ACCENT;
		if (tileView) {
			context.fill(x + 5, y + 5, x + 9, y + 9, color);
			context.fill(x + 11, y + 5, x + 15, y + 9, color);
			context.fill(x + 5, y + 11, x + 9, y + 15, color);
			context.fill(x + 11, y + 11, x + 15, y + 15, color);
		} else {
			context.fill(x + 5, y + 5, x + 15, y + 7, color);
			context.fill(x + 5, y + 10, x + 15, y + 12, color);
			context.fill(x + 5, y + 15, x + 15, y + 17, color);
		}
	}

	private void drawGearButton(GuiGraphics context, int x, int y, boolean hovered) {
		// The gear is a filled square with four teeth. Its centre is punched out with the same
		// colour as the button fill.
		drawIconButton(context, x, y, "", hovered, MUTED);
		int color = hovered ? WHITE : MUTED;
		int fill = hovered ? 0xD7294651 : 0xA6142129;
		int cx = x + 10;
		int cy = y + 10;
		context.fill(cx - 1, y + 4, cx + 1, y + 6, color);
		context.fill(cx - 1, y + 14, cx + 1, y + 16, color);
		context.fill(x + 4, cy - 1, x + 6, cy + 1, color);
		context.fill(x + 14, cy - 1, x + 16, cy + 1, color);
		context.fill(x + 6, y + 6, x + 14, y + 14, color);
		context.fill(x + 8, y + 8, x + 12, y + 12, fill);
	}

	private void renderTopControlTooltip(GuiGraphics context, int mouseX, int mouseY) {
		// The tooltip regions match the mouseClicked hit areas and are tested in the same order,
		// so at most one tooltip shows.
		if (isInside(mouseX, mouseY, reopenIconX(), iconY(), 12, 12)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.reopen_after_take"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, enderIconX(), iconY(), 12, 12)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.ignore_ender_chest"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, depositX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.deposit_matching"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, withdrawX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.withdraw_matching"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, helpX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			context.renderComponentTooltip(
					this.font,
					List.of(
							Component.translatable("chesthelper.tooltip.hotkeys.title"),
							Component.translatable("chesthelper.tooltip.hotkeys.open"),
							Component.translatable("chesthelper.tooltip.hotkeys.left"),
							Component.translatable("chesthelper.tooltip.hotkeys.right"),
							Component.translatable("chesthelper.tooltip.hotkeys.shift_click"),
							Component.translatable("chesthelper.tooltip.hotkeys.wheel"),
							Component.translatable("chesthelper.tooltip.hotkeys.lock"),
							Component.translatable("chesthelper.tooltip.hotkeys.quick"),
							Component.translatable("chesthelper.tooltip.hotkeys.eye")
					),
					mouseX,
					mouseY
			);
		} else if (isInside(mouseX, mouseY, viewModeX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			context.renderTooltip(this.font, Component.translatable(ChestMemory.get().tileView ? "chesthelper.tooltip.view_tiles" : "chesthelper.tooltip.view_list"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, settingsX(), controlY(), ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.settings"), mouseX, mouseY);
		}
	}

	private int controlY() {
		// 26 pixels below the search box top, which leaves 6 pixels under the 20-pixel box.
		return SCREEN_TOP + 26;
	}

	private int reopenIconX() {
		return this.listLeft;
	}

	private int iconY() {
		// Moving down 4 pixels centres the 12-pixel toggles on the 20-pixel button row.
		return controlY() + 4;
	}

	private int enderIconX() {
		// The x positions chain from the list's left edge (L): ender at L+16, deposit at L+44,
		// then each next button 28 pixels on (20 + 24*4/3/3 = 8): withdraw at L+72, help at L+100,
		// view at L+128, settings at L+156.
		return reopenIconX() + ICON_BUTTON_SIZE - 4;
	}

	private int depositX() {
		return enderIconX() + ICON_BUTTON_SIZE - 4 + TILE_GAP * 2;
	}

	private int withdrawX() {
		return depositX() + ICON_BUTTON_SIZE + TILE_GAP * 4 / 3;
	}

	private int helpX() {
		return withdrawX() + ICON_BUTTON_SIZE + TILE_GAP * 4 / 3;
	}

	private int viewModeX() {
		return helpX() + ICON_BUTTON_SIZE + TILE_GAP * 4 / 3;
	}

	private int settingsX() {
		return viewModeX() + ICON_BUTTON_SIZE + TILE_GAP * 4 / 3;
	}

	private int bottomButtonWidth() {
		// A third of the panel minus margins, capped at 112. Example: a 368 panel gives 117, so
		// 112.
		return Math.min(112, (this.listRight - this.listLeft - 16) / 3);
	}

	private int bottomButtonY() {
		// 35 pixels above the screen bottom; the list ends at height-40, which leaves a 5-pixel
		// gap.
		return this.height - 35;
	}

	private int buttonOpenDataX() {
		return this.listLeft;
	}

	private int buttonResetX() {
		// The panel is centred on width/2, so this also centres the reset button within the panel,
		// up to rounding.
		return this.width / 2 - bottomButtonWidth() / 2;
	}

	private int buttonDoneX() {
		return this.listRight - bottomButtonWidth();
	}

	private void renderSettingsPanel(GuiGraphics context, int mouseX, int mouseY) {
		// The overlay dims the whole screen, then draws the panel. Its rows sit at fixed offsets:
		// the radius row at top+38, the coordinates checkbox at top+75 and the slot-lock checkbox
		// at top+101. handleSettingsClick and renderSettingsTooltip repeat these offsets, so all
		// three must change together.
		int left = settingsPanelLeft();
		int top = settingsPanelTop();
		int right = left + settingsPanelWidth();
		int bottom = top + settingsPanelHeight();
		context.fill(0, 0, this.width, this.height, 0x99000000);
		drawPanel(context, left, top, right, bottom, 0xF00C1419, PANEL_EDGE_BRIGHT);
		context.drawCenteredString(this.font, Component.translatable("chesthelper.settings.title"), (left + right) / 2, top + 10, WHITE);

		int radiusY = top + 38;
		context.drawString(this.font, Component.translatable("chesthelper.settings.list_radius"), left + 18, radiusY + 6, WHITE);
		// The radius value is right-aligned at right-72, 2 pixels left of the minus button, which
		// sits at right-70.
		drawRightAligned(context, Component.translatable("chesthelper.settings.blocks", ChestMemory.get().listRadiusBlocks).getString(), right - 72, radiusY + 6, COUNT_TEXT);
		drawIconButton(context, radiusMinusX(), radiusY, "-", isInside(mouseX, mouseY, radiusMinusX(), radiusY, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), LOCATION_TEXT);
		drawIconButton(context, radiusPlusX(), radiusY, "+", isInside(mouseX, mouseY, radiusPlusX(), radiusY, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE), AVAILABLE_TEXT);

		int coordinatesY = top + 72;
		drawCheckbox(context, settingsCheckboxX(), coordinatesY + 3, ChestMemory.get().showCoordinatesInList, isInside(mouseX, mouseY, settingsCheckboxX(), coordinatesY + 3, CHECKBOX_SIZE, CHECKBOX_SIZE));
		context.drawString(this.font, Component.translatable("chesthelper.settings.show_coordinates"), settingsCheckboxX() + CHECKBOX_SIZE + 8, coordinatesY + 6, WHITE);

		int slotLockY = top + 98;
		drawCheckbox(context, settingsCheckboxX(), slotLockY + 3, ChestMemory.get().slotLockingEnabled, isInside(mouseX, mouseY, settingsCheckboxX(), slotLockY + 3, CHECKBOX_SIZE, CHECKBOX_SIZE));
		context.drawString(this.font, Component.translatable("chesthelper.settings.slot_locking"), settingsCheckboxX() + CHECKBOX_SIZE + 8, slotLockY + 6, WHITE);

		drawStyledButton(context, settingsDoneX(), settingsDoneY(), settingsDoneWidth(), CommonComponents.GUI_DONE.getString(), isInside(mouseX, mouseY, settingsDoneX(), settingsDoneY(), settingsDoneWidth(), BUTTON_HEIGHT), AVAILABLE_TEXT);
		renderSettingsTooltip(context, mouseX, mouseY);
	}

	private void drawCheckbox(GuiGraphics context, int x, int y, boolean active, boolean hovered) {
		// The tick is built from four small rectangles in ACCENT, drawn only when active.
		int edge = hovered ? 0xFFFFFFFF : PANEL_EDGE_BRIGHT;
		int fill = hovered ? 0xD7294651 : 0xA6142129;
		context.fill(x, y, x + CHECKBOX_SIZE, y + CHECKBOX_SIZE, edge);
		context.fill(x + 1, y + 1, x + CHECKBOX_SIZE - 1, y + CHECKBOX_SIZE - 1, fill);
		if (active) {
			context.fill(x + 3, y + 7, x + 5, y + 10, ACCENT);
			context.fill(x + 5, y + 9, x + 7, y + 11, ACCENT);
			context.fill(x + 7, y + 5, x + 9, y + 9, ACCENT);
			context.fill(x + 9, y + 3, x + 11, y + 6, ACCENT);
		}
	}

	private void renderSettingsTooltip(GuiGraphics context, int mouseX, int mouseY) {
		// The radius tooltip covers the whole 20-pixel row. Each checkbox tooltip covers the box
		// plus its label, panel width minus 36.
		if (isInside(mouseX, mouseY, settingsPanelLeft(), settingsPanelTop() + 38, settingsPanelWidth(), 20)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.list_radius"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, settingsCheckboxX(), settingsPanelTop() + 75, settingsPanelWidth() - 36, CHECKBOX_SIZE)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.show_coordinates"), mouseX, mouseY);
		} else if (isInside(mouseX, mouseY, settingsCheckboxX(), settingsPanelTop() + 101, settingsPanelWidth() - 36, CHECKBOX_SIZE)) {
			context.renderTooltip(this.font, Component.translatable("chesthelper.tooltip.slot_locking"), mouseX, mouseY);
		}
	}

	private boolean handleSettingsClick(double mouseX, double mouseY) {
		// Every click is swallowed, including clicks outside the panel. Only Done here, or Escape
		// in keyPressed, closes the panel.
		if (isInside(mouseX, mouseY, radiusMinusX(), settingsPanelTop() + 38, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			changeListRadius(-LIST_RADIUS_STEP);
			return true;
		}
		if (isInside(mouseX, mouseY, radiusPlusX(), settingsPanelTop() + 38, ICON_BUTTON_SIZE, ICON_BUTTON_SIZE)) {
			changeListRadius(LIST_RADIUS_STEP);
			return true;
		}
		// The checkbox hit area includes the label text, not just the 14-pixel box.
		if (isInside(mouseX, mouseY, settingsCheckboxX(), settingsPanelTop() + 75, settingsPanelWidth() - 36, CHECKBOX_SIZE)) {
			ChestMemory.get().showCoordinatesInList = !ChestMemory.get().showCoordinatesInList;
			ChestMemory.get().save();
			return true;
		}
		if (isInside(mouseX, mouseY, settingsCheckboxX(), settingsPanelTop() + 101, settingsPanelWidth() - 36, CHECKBOX_SIZE)) {
			ChestMemory.get().slotLockingEnabled = !ChestMemory.get().slotLockingEnabled;
			ChestMemory.get().save();
			return true;
		}
		if (isInside(mouseX, mouseY, settingsDoneX(), settingsDoneY(), settingsDoneWidth(), BUTTON_HEIGHT)) {
			this.settingsOpen = false;
			return true;
		}
		return true;
	}

	private void changeListRadius(int delta) {
		// The step is clamped, then saved, then the groups rebuilt, since the radius decides which
		// entries are listed. Example: 16-16 stays 16, and 1020+16 becomes 1024.
		ChestMemory.get().listRadiusBlocks = Math.max(MIN_LIST_RADIUS, Math.min(MAX_LIST_RADIUS, ChestMemory.get().listRadiusBlocks + delta));
		ChestMemory.get().save();
		refreshGroups();
		clampScroll();
	}

	private int settingsPanelWidth() {
		// The panel is list width minus 40, kept within 260..320. Example: a 368 panel gives 328,
		// so 320.
		return Math.min(320, Math.max(260, this.listRight - this.listLeft - 40));
	}

	private int settingsPanelHeight() {
		return 158;
	}

	private int settingsPanelLeft() {
		return this.width / 2 - settingsPanelWidth() / 2;
	}

	private int settingsPanelTop() {
		// Vertically centred, but the top stays at 40 or more.
		return Math.max(40, this.height / 2 - settingsPanelHeight() / 2);
	}

	private int radiusPlusX() {
		// The plus button is 42 pixels in from the panel's right edge. The minus button is 28
		// pixels left of it: a 20-pixel button plus 8.
		return settingsPanelLeft() + settingsPanelWidth() - 42;
	}

	private int radiusMinusX() {
		return radiusPlusX() - ICON_BUTTON_SIZE - 8;
	}

	private int settingsCheckboxX() {
		return settingsPanelLeft() + 18;
	}

	private int settingsDoneWidth() {
		return 112;
	}

	private int settingsDoneX() {
		// Done is horizontally centred and sits 30 pixels above the panel bottom.
		return settingsPanelLeft() + (settingsPanelWidth() - settingsDoneWidth()) / 2;
	}

	private int settingsDoneY() {
		return settingsPanelTop() + settingsPanelHeight() - 30;
	}

	private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// Half-open test: the left and top edges count as inside, the right and bottom edges do
		// not.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private void refreshGroups() {
		// Entries for the current world are filtered by radius, grouped by itemKey in first-seen
		// order, and marked available or not by a live check. The search query is then applied per
		// group, not per entry. Without a client the list is emptied.
		if (this.minecraft == null) {
			this.groups = new ArrayList<>();
			return;
		}
		// The query is trimmed and lowercased with the root locale. An empty query keeps every
		// group.
		String query = this.searchText.trim().toLowerCase(Locale.ROOT);
		this.groups = new ArrayList<>();
		Map<String, ItemGroup> byItem = new LinkedHashMap<>();
		for (ChestMemory.ItemEntry entry : ChestMemory.get().entriesForCurrentWorld(this.minecraft)) {
			// Сундуки за пределами радиуса списка пропускаем; дальние сундуки
			// внутри радиуса остаются в списке с "рядом 0".
			if (!isInsideListRadius(entry.chest())) {
				continue;
			}

			// A new group takes its name and icon from the first entry seen for that key; later
			// entries only add counts.
			ItemGroup group = byItem.computeIfAbsent(entry.item().itemKey, ignored -> new ItemGroup(entry));
			group.add(entry, isCurrentlyAvailable(entry.chest()));
		}
		for (ItemGroup group : byItem.values()) {
			if (!query.isEmpty() && !group.matches(query)) {
				continue;
			}
			this.groups.add(group);
		}
		// Groups with something nearby sort first (false before true), then by larger total, then
		// larger nearby count, then name ignoring case, with the key as a final tie-break.
		// Example: A (total 10, nearby 0) and B (total 5, nearby 2) sort as B, then A.
		this.groups.sort(
				Comparator.comparing((ItemGroup group) -> group.availableCount <= 0)
						.thenComparing(Comparator.comparing((ItemGroup group) -> group.totalCount).reversed())
						.thenComparing(Comparator.comparing((ItemGroup group) -> group.availableCount).reversed())
						.thenComparing(group -> group.displayName.toLowerCase(Locale.ROOT))
						.thenComparing(group -> group.itemKey)
		);
	}

	private void clampScroll() {
		// List content is groups*30. Tile content is rows*verticalStep minus the trailing gap plus
		// both paddings. Example: 9 groups in 8 columns gives 2 rows; at step 44 that is 88-6+20 =
		// 102. The visible height is at least 30, and maxScroll is never negative.
		int visibleHeight = Math.max(ROW_HEIGHT, this.listBottom - this.listTop);
		int contentHeight;
		if (ChestMemory.get().tileView) {
			TileLayout layout = tileLayout();
			// Rounds up, so a partial last row still counts as a row.
			int rows = this.groups.isEmpty() ? 0 : (this.groups.size() + layout.columns - 1) / layout.columns;
			contentHeight = rows == 0 ? 0 : rows * layout.verticalStep - TILE_GAP + TILE_PADDING * 2;
		} else {
			contentHeight = this.groups.size() * ROW_HEIGHT;
		}
		int maxScroll = Math.max(0, contentHeight - visibleHeight);
		this.scroll = Math.max(0, Math.min(maxScroll, this.scroll));
	}

	private boolean isCurrentlyAvailable(ChestMemory.StoredChest chest) {
		if (this.minecraft == null || this.minecraft.level == null) {
			return false;
		}

		// The cheap distance check runs before any world lookup.
		if (chest.distanceTo(this.minecraft) > MAX_RANGE) {
			return false;
		}

		// Сохранённые данные могут устареть, поэтому сверяем живое состояние
		// мира: не Ender Chest ли это при включённой опции ignore, есть ли у
		// блока BlockEntity и дотягивается ли до него игрок.
		BlockState state = this.minecraft.level.getBlockState(chest.pos());

		if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
			return false;
		}

		// A block without a block entity no longer holds a container, so stale entries for broken
		// chests count as unavailable.
		return state.hasBlockEntity() && ChestHelperRuntime.canReachContainer(this.minecraft, chest.pos());
	}

	private boolean isInsideListRadius(ChestMemory.StoredChest chest) {
		// Inclusive: a chest exactly at the radius is listed. Without a client nothing is listed.
		return this.minecraft != null && chest.distanceTo(this.minecraft) <= ChestMemory.get().listRadiusBlocks;
	}

	private static String formatCount(int count) {
		// Values under 1000, negatives included, are printed as they are. Example: 999 gives
		// "999", 1000 gives "1k", 999999 gives "999k" and 1500000 gives "1.5m".
		if (count < 1000) {
			return Integer.toString(count);
		}

		if (count < 1_000_000) {
			return formatShort(count, 1000, "k");
		}

		return formatShort(count, 1_000_000, "m");
	}

	// Сокращение вида "1.5k"/"12m". Число режется вниз до десятых вместо
	// округления; от 10 и выше, а также для целых значений дробная часть
	// не выводится: 1250 даёт "1.2k", 2000 — "2k", 64100 — "64k".
	private static String formatShort(int count, int unit, String suffix) {
		// Multiplying by 10.0 in double keeps large counts from overflowing int before the floor.
		// Example: 99999 gives 99.9, which prints as "99k".
		double value = Math.floor(count * 10.0 / unit) / 10.0;
		if (value >= 10.0 || value == Math.rint(value)) {
			return Integer.toString((int) value) + suffix;
		}
		return String.format(Locale.ROOT, "%.1f%s", value, suffix);
	}

	private void takeGroup(ItemGroup group, int button) {
		// Shift takes every matching item. A left click takes one full stack of the item's max
		// stack size, such as 64 or 16. A right click takes rightClickAmount from a single chosen
		// entry, and does nothing when no entry exists.
		if (this.minecraft == null) {
			return;
		}

		if (isShiftDown()) {
			// Shift всегда равен "забрать всё этого типа".
			ChestHelperRuntime.requestTakeAllMatching(this.minecraft, group.itemKey);
		} else if (button == 0) {
			ChestHelperRuntime.requestTakeStackMatching(this.minecraft, group.itemKey, group.stack.getMaxStackSize());
		} else {
			// Для single-take выбираем конкретный сохранённый сундук: сначала
			// доступный сейчас, среди них — самый близкий.
			ChestMemory.ItemEntry entry = group.bestEntryForTake(this.minecraft);
			if (entry != null) {
				ChestHelperRuntime.requestTake(this.minecraft, entry.chest(), entry.item(), ChestHelperRuntime.TakeMode.SINGLE, rightClickAmount);
			}
		}
	}

	private void message(String translationKey) {
		// The message goes to the action bar above the hotbar, not to chat. It is skipped when
		// there is no player.
		if (this.minecraft != null && this.minecraft.player != null) {
			this.minecraft.player.displayClientMessage(Component.translatable(translationKey), true);
		}
	}

	private boolean isShiftDown() {
		// Reads live key state from GLFW, since mouseScrolled and takeGroup get no modifier flags.
		return this.minecraft != null && (
				GLFW.glfwGetKey(this.minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
						|| GLFW.glfwGetKey(this.minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS
		);
	}

	/**
	 * Sums all listed entries that share one itemKey. The entries list feeds take, location and
	 * highlight. The key, id, name and icon are fixed from the first entry.
	 */
	private static final class ItemGroup {
		private final String itemKey;
		private final String itemId;
		private final String displayName;
		private final ItemStack stack;
		private final List<ChestMemory.ItemEntry> entries = new ArrayList<>();
		private int totalCount;
		private int availableCount;

		private ItemGroup(ChestMemory.ItemEntry firstEntry) {
			this.itemKey = firstEntry.item().itemKey;
			this.itemId = firstEntry.item().itemId;
			this.displayName = displayNameFor(firstEntry);
			this.stack = firstEntry.stack().copyWithCount(1);
		}

		/**
		 * available reflects the live check made during refreshGroups. The counts are snapshots
		 * until the next rebuild.
		 */
		private void add(ChestMemory.ItemEntry entry, boolean available) {
			this.entries.add(entry);
			this.totalCount += entry.item().count;
			if (available) {
				this.availableCount += entry.item().count;
			}
		}

		private boolean matches(String query) {
			// The query is already lowercased. The group matches when its own name, any entry's
			// saved name, the item key or the item id contains it.
			return this.displayName.toLowerCase(Locale.ROOT).contains(query)
					|| this.entries.stream().anyMatch(entry -> entry.item().displayName.toLowerCase(Locale.ROOT).contains(query))
					|| this.itemKey.toLowerCase(Locale.ROOT).contains(query)
					|| this.itemId.toLowerCase(Locale.ROOT).contains(query);
		}

		private static String displayNameFor(ChestMemory.ItemEntry entry) {
			// Название берём из ItemStack, а сохранённое имя и id — только
			// запасные варианты, если название пустое.
			String translatedName = entry.stack().getHoverName().getString();
			if (translatedName != null && !translatedName.isBlank()) {
				return translatedName;
			}

			if (entry.item().displayName != null && !entry.item().displayName.isBlank()) {
				return entry.item().displayName;
			}

			return entry.item().itemId;
		}

		private ChestMemory.ItemEntry bestEntryForTake(Minecraft client) {
			// Сначала недоступные записи уходят вниз, затем побеждает самый близкий
			// сохранённый сундук. При равенстве решает порядок entries.
			return this.entries.stream()
					.min(
							Comparator.comparing((ChestMemory.ItemEntry entry) -> !isEntryAvailable(client, entry))
									.thenComparingDouble(entry -> entry.chest().distanceTo(client))
					)
					.orElse(null);
		}

		/**
		 * Reports the chest a right click would use. The distance is rounded (12.6 gives 13), and
		 * coordinates are added when showCoordinatesInList is on. Without a client or entry it
		 * returns an empty string.
		 */
		private String locationText(Minecraft client) {
			if (client == null) {
				return "";
			}
			ChestMemory.ItemEntry nearest = bestEntryForTake(client);
			if (nearest == null) {
				return "";
			}
			int distance = (int) Math.round(nearest.chest().distanceTo(client));
			if (!ChestMemory.get().showCoordinatesInList) {
				return Component.translatable("chesthelper.row.distance", String.format(Locale.ROOT, "%d", distance)).getString();
			}
			return Component.translatable("chesthelper.row.location", nearest.chest().x, nearest.chest().y, nearest.chest().z, String.format(Locale.ROOT, "%d", distance)).getString();
		}

		/**
		 * Repeats the isCurrentlyAvailable checks but takes the client as an argument, since
		 * ItemGroup is static and cannot read the screen's client. The two must change together.
		 */
		private static boolean isEntryAvailable(Minecraft client, ChestMemory.ItemEntry entry) {
			if (client == null || client.level == null) {
				return false;
			}

			if (entry.chest().distanceTo(client) > MAX_RANGE) {
				return false;
			}

			BlockState state = client.level.getBlockState(entry.chest().pos());

			if (ChestMemory.get().ignoreEnderChest && state.is(Blocks.ENDER_CHEST)) {
				return false;
			}

			return state.hasBlockEntity() && ChestHelperRuntime.canReachContainer(client, entry.chest().pos());
		}
	}
}
