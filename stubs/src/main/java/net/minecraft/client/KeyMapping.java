// Stand-in for Minecraft's KeyMapping: a named key binding that counts its presses until they are consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** A press of a key clicks every mapping bound to it; -1 is no key. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (key != -1 && mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) { return keyCode != -1 && keyCode == key; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getKey() { return key; }

    /** Binds another key, as the controls screen does. */
    public void setKey(int key) { this.key = key; }
}
