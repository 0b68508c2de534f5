/*
 * Checks how ChestMemory loads, sanitizes and writes back its JSON file, how item keys match
 * stacks, and how inventory slot locks are bounded. Each test writes or deletes chests.json
 * through loadFrom, calls ChestMemory.load, and then reads the shared instance that
 * ChestMemory.get returns, so every assertion sees what that load built. Checks cover both the
 * in-memory fields and the text that load wrote back to the same file.
 */
package com.dormerix.chesthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

// The rules the memory file rests on, through ChestMemory itself; the file lives under target/.
class ChestMemoryTest {
    /**
     * The one file these tests touch, resolved once from dataDir. It is the file that load reads
     * and save writes.
     */
    private static final Path FILE = ChestMemory.dataDir().resolve("chests.json");

    /**
     * A null argument deletes the file so the missing-file case can be tested. Any other text is
     * written verbatim, so malformed JSON reaches load unchanged.
     */
    private static ChestMemory loadFrom(String json) throws Exception {
        // The directory may not exist yet, and writeString would fail without it.
        Files.createDirectories(FILE.getParent());
        if (json == null) {
            Files.deleteIfExists(FILE);
        } else {
            Files.writeString(FILE, json);
        }
        // Load must follow the write. get then returns the memory built from the file as it stands
        // now.
        ChestMemory.load();
        return ChestMemory.get();
    }

    @Test
    void missingEmptyOrBrokenFilesGiveDefaultsAndAreWrittenBack() throws Exception {
        // Three cases: no file at all, an empty object, and text that does not parse.
        for (String json : new String[]{null, "{}", "{ not json"}) {
            // Loading "{}" first makes sure a file exists and a fresh memory is in place, so the
            // null case really deletes a file rather than finding none.
            loadFrom("{}");
            ChestMemory memory = loadFrom(json);
            // The case's JSON is passed as the failure message, so a failing assertion names its
            // input.
            assertEquals(160, memory.listRadiusBlocks, String.valueOf(json));
            assertTrue(memory.chests.isEmpty());
            // Defaults are written back even when nothing was read. The expected text also fixes
            // the printed format of ": " with a space.
            assertTrue(Files.readString(FILE).contains("\"listRadiusBlocks\": 160"));
        }
    }

    @Test
    void outOfRangeValuesAreSanitizedAndTheWrittenFileReadsBackTheSame() throws Exception {
        // Each value breaks a rule: radius 5 is too small, slots -1, 41 and null are invalid, the
        // name is blank, there are 9 rows, a slot is negative, one count is 0, one entry is null,
        // one itemId is null, one chest has a null server and one a null dimension.
        ChestMemory memory = loadFrom("""
                {"listRadiusBlocks": 5, "lockedInventorySlots": [-1, 3, 41, null],
                 "chests": [
                   {"server": "singleplayer:W", "dimension": "minecraft:overworld", "x": 1, "name": " ", "rows": 9,
                    "items": [{"slot": -2, "itemId": "minecraft:stone", "count": 5, "itemKey": "", "displayName": ""},
                              {"itemId": "minecraft:dirt", "count": 0}, null, {"itemId": null, "count": 3}]},
                   {"server": null, "dimension": "minecraft:overworld"},
                   {"server": "s", "dimension": null},
                   {"server": "s", "dimension": "d", "rows": 0}
                 ]}""");
        // 5 is raised to the lower bound of 16. The upper bound of 1024 is shown below.
        assertEquals(16, memory.listRadiusBlocks);
        // Only 3 survives. -1 and 41 fall outside 0..40 (40 itself is accepted in the last test),
        // and null is dropped.
        assertEquals(java.util.Set.of(3), memory.lockedInventorySlots);
        // The chests with a null server or null dimension are dropped. The "s"/"d" chest with rows
        // 0 is kept.
        assertEquals(2, memory.chests.size());
        ChestMemory.StoredChest chest = memory.chests.get(0);
        // A blank name falls back to "Chest". Rows are clamped to 1..6, so 9 becomes 6 and the
        // other chest's 0 becomes 1.
        assertEquals("Chest", chest.name);
        assertEquals(6, chest.rows);
        assertEquals(1, memory.chests.get(1).rows);
        // Only stone survives. The dirt with count 0, the null entry and the item with a null
        // itemId are all removed.
        assertEquals(1, chest.items.size());
        ChestMemory.StoredItem item = chest.items.get(0);
        // Slot -2 becomes 0, and the empty itemKey and displayName both fall back to the itemId.
        assertEquals(0, item.slot);
        assertEquals("minecraft:stone", item.itemKey);
        assertEquals("minecraft:stone", item.displayName);

        // Keeps the text load produced from the sanitized data, for comparison after a save and
        // reload.
        String written = Files.readString(FILE);
        // Setting 2000 directly skips sanitizing, so save writes 2000 and the next load clamps it
        // to 1024.
        memory.listRadiusBlocks = 2000;
        memory.save();
        assertEquals(1024, loadFrom(Files.readString(FILE)).listRadiusBlocks);
        // Apart from the radius, the file after the round trip equals the first write, so
        // sanitized data survives unchanged. The trailing comma in each replace assumes the radius
        // is not the last field.
        assertEquals(written.replace("\"listRadiusBlocks\": 16,", ""), Files.readString(FILE).replace("\"listRadiusBlocks\": 1024,", ""));
    }

    @Test
    void itemKeysMatchExactlyWithComponentsAndByIdWithout() {
        // plain has no components. The custom hover name gives named a data component.
        ItemStack plain = new ItemStack(Items.STICK, 3);
        ItemStack named = new ItemStack(Items.STICK).setHoverName(Component.literal("Wand"));
        String namedKey = ChestMemory.itemKeyForStack(named);
        // A key for a stack with components carries them after "|components=" following the item
        // id.
        assertTrue(namedKey.startsWith("minecraft:stick|components="));
        assertTrue(ChestMemory.matchesItemKey(named, namedKey));
        // A full key with components matches only a stack with the same components, in both
        // directions.
        assertFalse(ChestMemory.matchesItemKey(plain, namedKey));
        assertFalse(ChestMemory.matchesItemKey(named, ChestMemory.itemKeyForStack(plain)));
        // A bare item id matches any stack of that item, whatever its components.
        assertTrue(ChestMemory.matchesItemKey(named, "minecraft:stick"));
        assertTrue(ChestMemory.matchesItemKey(plain, "minecraft:stick"));
        // An empty stack never matches, not even air's id, and a null key matches nothing.
        assertFalse(ChestMemory.matchesItemKey(ItemStack.EMPTY, "minecraft:air"));
        assertFalse(ChestMemory.matchesItemKey(plain, null));
    }

    @Test
    void lockingASlotOutOfRangeDoesNothing() throws Exception {
        ChestMemory memory = loadFrom("{}");
        // Both indices lie outside 0..40, so toggling them changes nothing.
        memory.toggleInventorySlotLock(41);
        memory.toggleInventorySlotLock(-1);
        assertTrue(memory.lockedInventorySlots.isEmpty());
        memory.toggleInventorySlotLock(40);
        assertTrue(memory.isInventorySlotLocked(40));
        // The toggle saves at once. The check is loose and only looks for "40" in the file.
        assertTrue(Files.readString(FILE).contains("40"));
    }
}
