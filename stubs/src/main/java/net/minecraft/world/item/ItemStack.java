// Stand-in for Minecraft's ItemStack: an item, a count and a components patch.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final String CUSTOM_NAME = "minecraft:custom_name";

    private final Item item;
    private int count;
    private DataComponentPatch components = DataComponentPatch.EMPTY;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { count += amount; }

    public void shrink(int amount) { count -= amount; }

    /**
     * The limit comes from the item alone here. Minecraft reads it from the stack's components, so
     * it can differ per stack.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = new ItemStack(item, newCount);
        copy.components = components;
        return isEmpty() ? EMPTY : copy;
    }

    public ItemStack copy() { return copyWithCount(count); }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public DataComponentPatch getComponentsPatch() { return components; }

    /** A custom name, as an anvil gives it. */
    public ItemStack setHoverName(Component name) {
        // The name is stored as resolved text, so a translatable name keeps the wording it had
        // when set. Minecraft stores the component itself.
        components = components.with(CUSTOM_NAME, name.getString());
        return this;
    }

    public Component getHoverName() {
        String customName = components.get(CUSTOM_NAME);
        return customName != null ? Component.literal(customName) : getItem().getName();
    }

    @Override
    public String toString() { return getCount() + " " + getHoverName().getString(); }
}
