// Stand-in for Minecraft's Items: the few items a stand-in world uses, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);

    public static void bootstrap() { }

    private static Item register(String name, int maxStackSize) {
        // Every id gets an item.minecraft key, so stone and oak planks differ from Minecraft,
        // which gives block items block.minecraft keys.
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), new Item("item.minecraft." + name, maxStackSize));
    }
}
