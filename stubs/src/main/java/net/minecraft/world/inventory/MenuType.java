// Stand-in for Minecraft's MenuType: names a kind of menu.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>("crafting");

    private final String name;

    private MenuType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
