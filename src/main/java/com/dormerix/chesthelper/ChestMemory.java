/*
 * Keeps the player's settings and a snapshot of remembered chest contents in one static instance,
 * persisted as pretty-printed JSON under the config directory. `load` swaps in the parsed file,
 * and `save` normalizes the whole object before writing it back. Chests are keyed by a server key,
 * a dimension id and a block position, and each one holds per-slot item records captured when a
 * container is opened. `entriesForCurrentWorld` flattens the chests matching the current server
 * and dimension into a sorted list of items. Item keys join the registry id with the stack's
 * component patch so that stacks with identical ids can still be told apart.
 */
package com.dormerix.chesthelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

public final class ChestMemory {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DATA_DIR = FMLPaths.CONFIGDIR.get().resolve("chesthelper");
    private static final Path DATA_FILE = DATA_DIR.resolve("chests.json");

    /**
     * `load` reassigns this field, so callers should go through `get()` each time instead of
     * keeping their own reference.
     */
    private static ChestMemory instance = new ChestMemory();

    public boolean reopenAfterTake = true;
    public boolean ignoreEnderChest = false;
    /**
     * `sanitize` clamps this value to the range 16..1024 on every save and load.
     */
    public int listRadiusBlocks = 160;
    public boolean showCoordinatesInList = true;
    public boolean tileView = false;
    public boolean groupItems = true;
    public boolean slotLockingEnabled = true;
    /**
     * Only indices 0..40 are kept; the toggle rejects any others and `sanitize` strips them from
     * loaded data.
     */
    public Set<Integer> lockedInventorySlots = new HashSet<>();
    public List<StoredChest> chests = new ArrayList<>();

    public static ChestMemory get() {
        return instance;
    }

    /**
     * When locking is turned off, no slot reports as locked, but the stored set is kept so the
     * locks return when locking is turned back on.
     */
    public boolean isInventorySlotLocked(int slotIndex) {
        return slotLockingEnabled && lockedInventorySlots.contains(slotIndex);
    }

    public boolean hasLockedInventorySlots() {
        return slotLockingEnabled && !lockedInventorySlots.isEmpty();
    }

    public void toggleInventorySlotLock(int slotIndex) {
        // There are 41 valid indices, 0..40; for example, 41 or -1 is ignored without saving.
        if (slotIndex < 0 || slotIndex >= 41) {
            return;
        }

        // `remove` returns false when the index was absent, so one call toggles it: slot 5 is
        // added if missing and removed if present. Each toggle writes the file.
        if (!lockedInventorySlots.remove(slotIndex)) {
            lockedInventorySlots.add(slotIndex);
        }
        save();
    }

    public static Path dataDir() {
        return DATA_DIR;
    }

    /**
     * A missing file keeps the current instance, and a file that parses to null also keeps it. An
     * I/O or parse failure falls back to fresh defaults, which means a malformed file is then
     * overwritten by the save below.
     */
    public static void load() {
        if (Files.exists(DATA_FILE)) {
            try (Reader reader = Files.newBufferedReader(DATA_FILE)) {
                ChestMemory loaded = GSON.fromJson(reader, ChestMemory.class);
                if (loaded != null) {
                    instance = loaded;
                }
            } catch (IOException | JsonParseException ignored) {
                // Gson reports a malformed file as a JsonParseException, not an IOException.
                instance = new ChestMemory();
            }
        }

        instance.sanitize();
        // Saving right after loading creates the file on first run and rewrites an existing file
        // in its sanitized form.
        instance.save();
    }

    /**
     * The data is sanitized before it is written, so out-of-range values never reach the file.
     * Write failures are swallowed, so the caller cannot tell whether the data persisted.
     */
    public void save() {
        sanitize();
        try {
            Files.createDirectories(DATA_DIR);
            try (Writer writer = Files.newBufferedWriter(DATA_FILE)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Only the chest records are cleared; settings and slot locks are kept.
     */
    public void reset() {
        chests.clear();
        save();
    }

    /**
     * Returns false only when an `IOException` is thrown; creating the folder first means the
     * platform opener always gets a path that exists.
     */
    public boolean openDataFolder() {
        try {
            Files.createDirectories(DATA_DIR);
            Util.getPlatform().openUri(DATA_DIR.toUri());
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Finds or creates the record for this server, dimension and position, then snapshots the
     * non-empty stacks in slot indices below both `containerSlots` and the menu's slot count. For
     * example, with `containerSlots` 27 on a 63-slot menu, only slots 0..26 are read. A null or
     * blank title is stored as "Chest".
     */
    public void rememberOpenChest(Minecraft client, BlockPos pos, String title, AbstractContainerMenu handler, int containerSlots, int rows) {
        if (client.level == null) {
            return;
        }

        String server = currentServerKey(client);
        String dimension = currentDimensionKey(client);

        StoredChest chest = findChest(server, dimension, pos);
        boolean created = false;
        if (chest == null) {
            chest = new StoredChest();
            chest.server = server;
            chest.dimension = dimension;
            chest.x = pos.getX();
            chest.y = pos.getY();
            chest.z = pos.getZ();
            chests.add(chest);
            created = true;
        }

        String newName = title == null || title.isBlank() ? "Chest" : title;
        List<StoredItem> newItems = new ArrayList<>();
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < handler.slots.size(); slotIndex++) {
            Slot slot = handler.getSlot(slotIndex);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                newItems.add(StoredItem.fromStack(slotIndex, stack));
            }
        }

        // `lastSeen` is always updated, but the file is written only when the record is new or its
        // name, rows or items differ. A visit that changes only the timestamp stays in memory
        // until some later save.
        boolean changed = created
                || !Objects.equals(chest.name, newName)
                || chest.rows != rows
                || !storedItemsEqual(chest.items, newItems);

        chest.name = newName;
        chest.rows = rows;
        chest.lastSeen = System.currentTimeMillis();
        if (changed) {
            chest.items = newItems;
            save();
        }
    }

    /**
     * A linear scan that returns the first match; `rememberOpenChest` only adds a record after
     * this lookup returns null.
     */
    public StoredChest findChest(String server, String dimension, BlockPos pos) {
        for (StoredChest chest : chests) {
            if (Objects.equals(chest.server, server)
                    && Objects.equals(chest.dimension, dimension)
                    && chest.x == pos.getX()
                    && chest.y == pos.getY()
                    && chest.z == pos.getZ()) {
                return chest;
            }
        }
        return null;
    }

    /**
     * Chests from other servers or dimensions are skipped, and so are items whose id does not
     * rebuild into a non-empty stack. No radius filter is applied here.
     */
    public List<ItemEntry> entriesForCurrentWorld(Minecraft client) {
        String server = currentServerKey(client);
        String dimension = currentDimensionKey(client);

        List<ItemEntry> entries = new ArrayList<>();
        for (StoredChest chest : chests) {
            if (!chest.matches(server, dimension)) {
                continue;
            }
            for (StoredItem item : chest.items) {
                ItemStack stack = item.toStack();
                if (!stack.isEmpty()) {
                    entries.add(new ItemEntry(chest, item, stack));
                }
            }
        }

        // Sorts by display name using `Locale.ROOT` lowercasing, so the order does not depend on
        // the user's locale. Ties are broken by chest x, then y, then z, then slot index.
        entries.sort(Comparator.comparing((ItemEntry entry) -> entry.item.displayName.toLowerCase(Locale.ROOT))
                .thenComparingInt(entry -> entry.chest.x)
                .thenComparingInt(entry -> entry.chest.y)
                .thenComparingInt(entry -> entry.chest.z)
                .thenComparingInt(entry -> entry.item.slot));
        return entries;
    }

    public int chestCountForCurrentWorld(Minecraft client) {
        String server = currentServerKey(client);
        String dimension = currentDimensionKey(client);
        int count = 0;
        for (StoredChest chest : chests) {
            if (chest.matches(server, dimension)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Multiplayer records are keyed by the address typed for the server, singleplayer records by
     * the world's level name, and anything else falls under "unknown". Two singleplayer worlds
     * with the same level name therefore share one set of records.
     */
    public static String currentServerKey(Minecraft client) {
        ServerData server = client.getCurrentServer();
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return "server:" + server.ip;
        }
        if (client.isSingleplayer() && client.getSingleplayerServer() != null) {
            return "singleplayer:" + client.getSingleplayerServer().getWorldData().getLevelName();
        }
        return "unknown";
    }

    public static String currentDimensionKey(Minecraft client) {
        if (client.level == null) {
            return "unknown";
        }
        return client.level.dimension().location().toString();
    }

    /**
     * An exact id-plus-components key match wins. A key that carries a components part but differs
     * fails outright. A bare id key, such as one filled in by `StoredItem.sanitize`, matches any
     * stack of that item whatever its components; for example, "minecraft:stone" matches renamed
     * stone.
     */
    public static boolean matchesItemKey(ItemStack stack, String itemKey) {
        if (itemKey == null || stack.isEmpty()) {
            return false;
        }

        if (itemKey.equals(itemKeyForStack(stack))) {
            return true;
        }

        if (itemKey.contains("|components=")) {
            return false;
        }

        return itemKey.equals(itemIdForStack(stack));
    }

    public static String itemIdForStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }

        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "" : id.toString();
    }

    public static String itemKeyForStack(ItemStack stack) {
        String itemId = itemIdForStack(stack);
        if (itemId.isEmpty()) {
            return "";
        }
        // The separator and patch are appended even when the patch is empty, so a plain stack's
        // key never equals its bare item id.
        return itemId + "|components=" + stack.getComponentsPatch();
    }

    /**
     * The comparison depends on list order, but both lists are built in ascending slot order, so
     * equal contents line up index by index.
     */
    private static boolean storedItemsEqual(List<StoredItem> left, List<StoredItem> right) {
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }

        for (int index = 0; index < left.size(); index++) {
            StoredItem a = left.get(index);
            StoredItem b = right.get(index);
            if (a == null || b == null
                    || a.slot != b.slot
                    || a.count != b.count
                    || !Objects.equals(a.itemId, b.itemId)
                    || !Objects.equals(a.itemKey, b.itemKey)
                    || !Objects.equals(a.displayName, b.displayName)) {
                return false;
            }
        }
        return true;
    }

    private void sanitize() {
        // For example, 5 becomes 16, 2000 becomes 1024, and 160 is unchanged.
        listRadiusBlocks = Math.max(16, Math.min(1024, listRadiusBlocks));

        if (lockedInventorySlots == null) {
            lockedInventorySlots = new HashSet<>();
        }
        lockedInventorySlots.removeIf(slot -> slot == null || slot < 0 || slot >= 41);

        if (chests == null) {
            chests = new ArrayList<>();
        }

        // Records without a server or dimension are dropped, since no lookup could ever match
        // them.
        chests.removeIf(chest -> chest == null || chest.server == null || chest.dimension == null);
        for (StoredChest chest : chests) {
            chest.sanitize();
        }
    }

    public static final class StoredChest {
        public String server = "unknown";
        public String dimension = "unknown";
        public int x;
        public int y;
        public int z;
        public String name = "Chest";
        public int rows = 3;
        public long lastSeen;
        public List<StoredItem> items = new ArrayList<>();

        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        public boolean matches(String server, String dimension) {
            return Objects.equals(this.server, server) && Objects.equals(this.dimension, dimension);
        }

        /**
         * Measures from the block's centre, hence the +0.5 offsets. With no player present it
         * returns `Double.MAX_VALUE`, which is larger than any real distance.
         */
        public double distanceTo(Minecraft client) {
            if (client.player == null) {
                return Double.MAX_VALUE;
            }
            return Math.sqrt(client.player.distanceToSqr(x + 0.5, y + 0.5, z + 0.5));
        }

        private void sanitize() {
            if (name == null || name.isBlank()) {
                name = "Chest";
            }
            // Rows are clamped to 1..6; for example, 0 becomes 1 and 9 becomes 6.
            rows = Math.max(1, Math.min(6, rows));
            if (items == null) {
                items = new ArrayList<>();
            }
            // Null entries, entries without an id and entries with a zero or negative count are
            // removed before each surviving item is sanitized.
            items.removeIf(item -> item == null || item.itemId == null || item.count <= 0);
            for (StoredItem item : items) {
                item.sanitize();
            }
        }
    }

    public static final class StoredItem {
        public int slot;
        public String itemId = "minecraft:air";
        public String itemKey = "";
        public int count;
        public String displayName = "";

        /**
         * An item with no registry key is recorded as "minecraft:air". The display name is the
         * stack's hover name at capture time, so a custom name is preserved there.
         */
        public static StoredItem fromStack(int slot, ItemStack stack) {
            StoredItem item = new StoredItem();
            item.slot = slot;
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            item.itemId = id == null ? "minecraft:air" : id.toString();
            item.itemKey = ChestMemory.itemKeyForStack(stack);
            item.count = stack.getCount();
            item.displayName = stack.getHoverName().getString();
            return item;
        }

        /**
         * Only the id and count are restored, not the components. The count is raised to at least
         * 1, and an unparseable id, or one that yields an empty stack such as air, returns
         * `ItemStack.EMPTY`.
         */
        public ItemStack toStack() {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            if (id == null) {
                return ItemStack.EMPTY;
            }

            var item = BuiltInRegistries.ITEM.get(id);
            ItemStack stack = new ItemStack(item, Math.max(1, count));
            return stack.isEmpty() ? ItemStack.EMPTY : stack;
        }

        /**
         * Blank names and keys fall back to the bare item id. A bare-id key then matches any stack
         * of that item through the fallback in `matchesItemKey`.
         */
        private void sanitize() {
            slot = Math.max(0, slot);
            count = Math.max(0, count);
            if (displayName == null || displayName.isBlank()) {
                displayName = itemId;
            }
            if (itemKey == null || itemKey.isBlank()) {
                itemKey = itemId;
            }
        }
    }

    /**
     * Pairs each stored record with its chest and with the stack rebuilt from it, so one entry
     * carries both the location and a renderable item.
     */
    public record ItemEntry(StoredChest chest, StoredItem item, ItemStack stack) {
    }
}
