/*
 * Hooks the client's container screen in three places: it skips rendering while
 * ChestHelperRuntime.shouldHideHandledScreen() is true, toggles a lock on a player-inventory slot
 * on shift plus middle click, and draws a small padlock over locked slots. Both slot hooks first
 * map the screen slot to a player inventory index in 0..40 through inventorySlotIndex. Creative's
 * inventory tab is remapped from its menu order. Lock state is read and changed through
 * ChestMemory.get().
 */
package com.dormerix.chesthelper.mixin;

import com.dormerix.chesthelper.ChestHelperRuntime;
import com.dormerix.chesthelper.ChestMemory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class HandledScreenMixin {
    @Shadow
    protected Slot hoveredSlot;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void chesthelper$hideAutoTakeScreen(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (ChestHelperRuntime.shouldHideHandledScreen()) {
            // Cancelling at HEAD skips the whole screen render for that frame.
            ci.cancel();
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void chesthelper$toggleSlotLock(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Button 2 is the middle mouse button; all three conditions must hold or the click passes
        // through untouched.
        if (button != 2 || !Screen.hasShiftDown() || !ChestMemory.get().slotLockingEnabled) {
            return;
        }

        int inventorySlot = inventorySlotIndex(hoveredSlot);
        if (inventorySlot < 0) {
            return;
        }

        ChestMemory.get().toggleInventorySlotLock(inventorySlot);
        // Returning true ends mouseClicked here, so the screen's own click handling for this click
        // never runs.
        cir.setReturnValue(true);
    }

    @Inject(method = "renderSlot", at = @At("TAIL"))
    private void chesthelper$renderSlotLock(GuiGraphics context, Slot slot, CallbackInfo ci) {
        int inventorySlot = inventorySlotIndex(slot);
        if (inventorySlot < 0 || !ChestMemory.get().isInventorySlotLocked(inventorySlot)) {
            return;
        }

        // The one-pixel offset keeps the 5x6 icon inside the slot's top-left corner.
        drawLockIcon(context, slot.x + 1, slot.y + 1);
    }

    private static int inventorySlotIndex(Slot slot) {
        Minecraft client = Minecraft.getInstance();
        // Slots backed by any other container, such as a chest, give -1 and can never be locked.
        if (slot == null || client.player == null || slot.container != client.player.getInventory()) {
            return -1;
        }

        int slotIndex = slot.getContainerSlot();
        // Item tabs show the hotbar under its plain indices 0..8; only the inventory tab uses menu order.
        if (client.screen instanceof CreativeModeInventoryScreen creativeScreen && creativeScreen.isInventoryOpen()) {
            slotIndex = creativeInventorySlotIndex(slotIndex);
        }

        // Only 0..40 are accepted: hotbar 0..8, main 9..35, armor 36..39 and offhand 40.
        if (slotIndex < 0 || slotIndex >= 41) {
            return -1;
        }
        return slotIndex;
    }

    // Creative's player inventory tab uses menu order: armor head->feet, then 9..35, then hotbar 0..8.
    private static int creativeInventorySlotIndex(int menuSlotIndex) {
        if (menuSlotIndex >= 5 && menuSlotIndex <= 8) {
            // Armor is reversed: menu 5 (head) gives 39, and menu 8 (feet) gives 36.
            return 44 - menuSlotIndex;
        }
        if (menuSlotIndex >= 9 && menuSlotIndex <= 35) {
            return menuSlotIndex;
        }
        if (menuSlotIndex >= 36 && menuSlotIndex <= 44) {
            return menuSlotIndex - 36;
        }
        if (menuSlotIndex == 45) {
            // Menu 45 is the offhand. Indices 0..4 and anything above 45 fall through to -1.
            return 40;
        }
        return -1;
    }

    private static void drawLockIcon(GuiGraphics context, int x, int y) {
        context.pose().pushPose();
        // Pushing forward along z draws the icon over the slot's item, and popPose restores the
        // transform.
        context.pose().translate(0.0F, 0.0F, 400.0F);
        // A dark 5x3 body, then gold shackle rows above it and a one-pixel gold keyhole.
        context.fill(x, y + 3, x + 5, y + 6, 0xE0000000);
        context.fill(x + 1, y, x + 4, y + 1, 0xFFFFD34D);
        context.fill(x + 1, y + 1, x + 2, y + 3, 0xFFFFD34D);
        context.fill(x + 3, y + 1, x + 4, y + 3, 0xFFFFD34D);
        context.fill(x + 1, y + 2, x + 4, y + 3, 0xFFFFD34D);
        context.fill(x + 2, y + 4, x + 3, y + 5, 0xFFFFD34D);
        context.pose().popPose();
    }
}
