/*
 * Hooks into Mod Menu so that opening this mod's settings from its list builds a new
 * ChestHelperScreen.
 */
package com.dormerix.chesthelper.integration;

import com.dormerix.chesthelper.gui.ChestHelperScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ChestHelperModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen to this factory, so ChestHelperScreen needs a
        // constructor taking that one screen.
        return ChestHelperScreen::new;
    }
}
