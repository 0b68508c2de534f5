// Stand-in for Minecraft's AbstractContainerMenu: the container's slots first, then the player's main inventory and hotbar; PICKUP and QUICK_MOVE clicks move items between them.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Lays out the player's main inventory, then the hotbar, below the given top. */
    protected void addPlayerSlots(Inventory inventory, int top) {
        for (int slot = 9; slot < 36; slot++) {
            addSlot(new Slot(inventory, slot, 8 + slot % 9 * 18, top + (slot / 9 - 1) * 18));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(inventory, slot, 8 + slot * 18, top + 58));
        }
    }

    /** The number of slots before the player's; QUICK_MOVE moves across this border. */
    protected abstract int containerSlotCount();

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Clicks outside the slots, such as Minecraft's -999 click outside the window, do nothing
        // here, where Minecraft throws out the carried stack.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        // Only QUICK_MOVE and PICKUP act here. Other click types, such as SWAP with a hotbar key,
        // leave everything as it is.
        if (type == ClickType.QUICK_MOVE) {
            ItemStack stack = slot.getItem();
            boolean fromContainer = slotId < containerSlotCount();
            moveItemStackTo(stack, fromContainer ? containerSlotCount() : 0, fromContainer ? slots.size() : containerSlotCount(), fromContainer);
        } else if (type == ClickType.PICKUP) {
            pickup(slot, button);
        }
    }

    private void pickup(Slot slot, int button) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            // With an empty cursor, only button 0 picks anything up, and it takes the whole stack.
            // Minecraft's right click takes the larger half, but here button 1 takes nothing.
            if (button == 0 && !inSlot.isEmpty()) {
                carried = inSlot.split(inSlot.getCount());
                slot.set(ItemStack.EMPTY);
            }
        } else if (!slot.mayPlace(carried)) {
            return;
        } else if (inSlot.isEmpty()) {
            slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int moved = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
            inSlot.grow(Math.max(0, moved));
            carried.shrink(Math.max(0, moved));
        } else if (button == 0 && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            carried = inSlot;
        }
    }

    /** Merges into matching stacks first, then fills empty slots, as a shift-click does. */
    private void moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot target = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack current = target.getItem();
                if (!target.mayPlace(stack)) {
                    continue;
                }
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int moved = Math.min(stack.getCount(), target.getMaxStackSize(current) - current.getCount());
                    current.grow(Math.max(0, moved));
                    stack.shrink(Math.max(0, moved));
                } else if (pass == 1 && current.isEmpty()) {
                    target.set(stack.split(target.getMaxStackSize(stack)));
                }
            }
        }
    }
}
