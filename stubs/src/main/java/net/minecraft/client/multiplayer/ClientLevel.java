// Stand-in for Minecraft's ClientLevel: the world as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceLocation dimension) { super(dimension); }

    @Override
    public boolean isClientSide() { return true; }
}
