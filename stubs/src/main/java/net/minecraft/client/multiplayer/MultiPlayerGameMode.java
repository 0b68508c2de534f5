// Stand-in for Minecraft's MultiPlayerGameMode: using a block posts the right-click event and opens its menu as the server's open-screen packet does; inventory clicks act on the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int lastContainerId;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        // Cancelling the event changes nothing here, whereas NeoForge's game mode returns the
        // event's cancellation result and skips the block.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        BlockState state = player.level().getBlockState(pos);
        lastContainerId = lastContainerId % 100 + 1;
        AbstractContainerMenu menu = state.getBlock().createMenu(lastContainerId, player.getInventory(), player.level().getContainer(pos), pos);
        if (menu == null) {
            return InteractionResult.PASS;
        }
        Component title = menu instanceof ChestMenu chest && chest.getRowCount() == 6
                ? Component.translatable("container.chestDouble")
                : state.getBlock().getName();
        // The menu is open before its screen is shown, and stays open if the screen is refused.
        player.containerMenu = menu;
        minecraft.setScreen(menu instanceof CraftingMenu crafting
                ? new CraftingScreen(crafting, player.getInventory(), title)
                : new ContainerScreen(menu, player.getInventory(), title));
        return InteractionResult.SUCCESS;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        // No packet is sent here, whereas the game applies the click locally and also sends it to
        // the server.
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, type, player);
        }
    }
}
