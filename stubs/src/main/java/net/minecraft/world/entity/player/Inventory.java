// Stand-in for Minecraft's Inventory: 36 main slots (0..8 the hotbar), 4 armour slots (36..39) and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    @Override
    public int getContainerSize() { return 41; }

    @Override
    public ItemStack getItem(int slot) { return list(slot).get(index(slot)); }

    @Override
    public void setItem(int slot, ItemStack stack) { list(slot).set(index(slot), stack); }

    /** Puts a stack into the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        // Unlike Minecraft's add, which first tops up matching stacks, this never merges. Adding 3
        // stone beside a stack of 10 stone takes a new empty slot.
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack);
                return true;
            }
        }
        return false;
    }

    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : 0; }

    private List<ItemStack> list(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
}
