/*
 * Checks startup through the game's client: a chests.json written before the first launch, holding
 * a radius above the limit, is loaded, capped and written back. The mod's config screen factory
 * yields a ChestHelperScreen that Escape leaves for the screen it was opened from. Three key
 * mappings are registered under the mod's category, in that order.
 */
package com.dormerix.chesthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

// Jobs 1 and 2: the mod as NeoForge starts it. This JVM starts the game here, on a memory file made beforehand.
class StartTest {
    /**
     * The file has to exist before the first launch, since startup loads it; each later launch
     * call in this class gets the same running client.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(TestWorld.FILE.getParent());
        Files.writeString(TestWorld.FILE, "{\"listRadiusBlocks\": 4000, \"tileView\": true}");
        Launcher.launch();
    }

    @Test
    void startLoadsAndNormalisesTheMemoryAndRegistersTheConfigScreen() throws Exception {
        Minecraft client = Launcher.launch();

        // 4000 comes back as 1024, so loading caps the radius, and the file on disk now holds the
        // capped value too.
        assertEquals(1024, ChestMemory.get().listRadiusBlocks);
        assertTrue(ChestMemory.get().tileView);
        assertTrue(Files.readString(TestWorld.FILE).contains("\"listRadiusBlocks\": 1024"));

        ModContainer container = Launcher.MODS.get("chesthelper");
        Screen modsList = new Screen(Component.literal("Mods")) { };
        client.setScreen(modsList);
        // The factory is handed the screen it was opened from, and Escape on the new screen
        // returns to exactly that object.
        Screen config = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, modsList);
        client.setScreen(config);
        assertInstanceOf(ChestHelperScreen.class, client.screen);
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertSame(modsList, client.screen);
    }

    @Test
    void keyMappingsAreRegisteredUnderTheModsCategory() throws Exception {
        Minecraft client = Launcher.launch();
        List<String> registered = client.options.keyMappings.stream()
                .filter(mapping -> mapping.getCategory().equals("key.categories.chesthelper"))
                .map(mapping -> mapping.getName() + "=" + mapping.getKey())
                .toList();
        // 66 is GLFW_KEY_B; -1 leaves the deposit and withdraw keys unbound until a player binds
        // them.
        assertEquals(List.of("key.chesthelper.open_menu=66", "key.chesthelper.deposit_matching=-1", "key.chesthelper.withdraw_matching=-1"), registered);
        KeyMapping open = ChestHelperClient.openMenuKey;
        assertTrue(open.matches(GLFW.GLFW_KEY_B, 0));
    }
}
