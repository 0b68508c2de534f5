// Stand-in for Minecraft's client: the world, player and screen, a window with a key state and a mouse, ticks that post ClientTickEvent.Post, key presses, clicks and frames as the game makes them.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private double mouseX;
    private double mouseY;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ServerData getCurrentServer() { return currentServer; }

    public boolean isSingleplayer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    /** Closes the old screen and initialises the new one at the window's size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.guiWidth, window.guiHeight);
        }
    }

    /** Enters a new, empty overworld: a singleplayer world by that name, or, with a server address, that server. */
    public void joinWorld(String worldName, String serverAddress) {
        leaveWorld();
        currentServer = serverAddress == null ? null : new ServerData(worldName, serverAddress);
        singleplayerServer = serverAddress == null ? new IntegratedServer(new WorldData(worldName)) : null;
        level = new ClientLevel(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
        player = new LocalPlayer(this, level);
        gameMode = new MultiPlayerGameMode(this);
    }

    /** Drops the world and whatever screen was open, as disconnecting does. */
    public void leaveWorld() {
        if (screen != null) {
            screen.removed();
        }
        screen = null;
        player = null;
        level = null;
        gameMode = null;
        currentServer = null;
        singleplayerServer = null;
    }

    public void tick() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    /** A key goes to the open screen, or else clicks the key mappings bound to it. */
    public void pressKey(int key) {
        if (screen != null) {
            screen.keyPressed(key, 0, 0);
        } else {
            KeyMapping.click(key);
        }
    }

    public void typeText(String text) {
        for (char character : text.toCharArray()) {
            if (screen != null) {
                screen.charTyped(character, 0);
            }
        }
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Moves the mouse there, draws a frame, then clicks. */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        frame();
        return screen != null && screen.mouseClicked(x, y, button);
    }

    public boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        return screen != null && screen.mouseScrolled(x, y, 0.0, amount);
    }

    /** Renders the level (posting the AFTER_LEVEL stage, seen from the player's eyes), then the open screen. */
    public GuiGraphics frame() {
        if (level != null && player != null) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new Camera(player.getEyePosition()), new Matrix4f()));
        }
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) {
            screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        return graphics;
    }

    public static final class Window {
        private final Set<Integer> keysDown = new HashSet<>();
        public int guiWidth = 480;
        public int guiHeight = 320;

        public long getWindow() { return 1L; }

        public boolean isKeyDown(int key) { return keysDown.contains(key); }

        public void setKeyDown(int key, boolean down) {
            if (down) {
                keysDown.add(key);
            } else {
                keysDown.remove(key);
            }
        }
    }

    public static final class RenderBuffers {
        private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

        public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    }

    public record IntegratedServer(WorldData getWorldData) { }

    public record WorldData(String getLevelName) { }
}
