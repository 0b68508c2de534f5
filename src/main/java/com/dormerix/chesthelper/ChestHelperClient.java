/*
 * Client-side entry point that loads the saved chest memory, starts the runtime and registers a
 * config screen factory so the mod list opens the same screen. Three key mappings are created when
 * the mod-bus registration event fires. After each client tick the runtime is ticked, and then any
 * queued key presses are turned into opening the screen or into deposit and withdraw requests.
 */
package com.dormerix.chesthelper;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.lwjgl.glfw.GLFW;

@Mod("chesthelper")
public final class ChestHelperClient {
    public static final String MOD_ID = "chesthelper";

    public static KeyMapping openMenuKey;
    public static KeyMapping depositMatchingKey;
    public static KeyMapping withdrawMatchingKey;

    public ChestHelperClient(ModContainer container) {
        // `load` replaces the shared `ChestMemory` instance, so it runs before anything else reads
        // `ChestMemory.get()`; a reference taken earlier would still point at the discarded
        // default object.
        ChestMemory.load();
        ChestHelperRuntime.init();
        // The factory passes the calling screen in as the parent, so the mod list's config button
        // and the hotkey both open `ChestHelperScreen` with a screen to return to.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (containerInstance, parentScreen) -> new ChestHelperScreen(parentScreen));
    }

    @EventBusSubscriber(modid = MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModClientEvents {
        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            openMenuKey = new KeyMapping("key.chesthelper.open_menu",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_B,
                    "key.categories.chesthelper");
            event.register(openMenuKey);

            // `GLFW_KEY_UNKNOWN` leaves these two actions unbound by default, so they do nothing
            // until the player assigns a key in the controls menu.
            depositMatchingKey = new KeyMapping("key.chesthelper.deposit_matching",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_UNKNOWN,
                    "key.categories.chesthelper");
            withdrawMatchingKey = new KeyMapping("key.chesthelper.withdraw_matching",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_UNKNOWN,
                    "key.categories.chesthelper");
            event.register(depositMatchingKey);
            event.register(withdrawMatchingKey);
        }
    }

    @EventBusSubscriber(modid = MOD_ID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class ClientEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft client = Minecraft.getInstance();
            // The runtime is ticked on every client tick, before key presses are handled and
            // whether or not any key was pressed.
            ChestHelperRuntime.tick(client);

            // The key fields stay null until the registration event has run, hence the null check;
            // the `while` loop drains every click queued since the last tick, and any press made
            // while no player or level exists is consumed and dropped.
            while (openMenuKey != null && openMenuKey.consumeClick()) {
                if (client.player != null && client.level != null) {
                    client.setScreen(new ChestHelperScreen(client.screen));
                }
            }

            while (depositMatchingKey != null && depositMatchingKey.consumeClick()) {
                // These presses only act in the world with no screen open; a press made while a
                // GUI is showing is consumed and discarded, not deferred.
                if (client.player != null && client.level != null && client.screen == null) {
                    ChestHelperRuntime.requestDepositMatching(client);
                }
            }

            while (withdrawMatchingKey != null && withdrawMatchingKey.consumeClick()) {
                if (client.player != null && client.level != null && client.screen == null) {
                    ChestHelperRuntime.requestWithdrawMatching(client);
                }
            }
        }
    }
}
