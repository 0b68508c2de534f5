// Stand-in for Minecraft's Player: position and eyes, inventory, ender chest, open menu and the messages shown to it.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player {
    private final Level level;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public final List<String> messages = new ArrayList<>();
    private double x;
    private double y;
    private double z;

    public Player(Level level) { this.level = level; }

    public Level level() { return level; }

    public Inventory getInventory() { return inventory; }

    public SimpleContainer getEnderChestInventory() { return enderChestInventory; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }

    public Vec3 getEyePosition() { return new Vec3(x, y + 1.62, z); }

    public double distanceToSqr(double otherX, double otherY, double otherZ) {
        double dx = otherX - x;
        double dy = otherY - y;
        double dz = otherZ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The actionBar flag is ignored, and every message is kept in messages as its resolved plain
     * text.
     */
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message.getString()); }

    /** Back to the inventory menu; what the cursor held goes back into the inventory. */
    public void closeContainer() {
        if (!containerMenu.getCarried().isEmpty()) {
            // When add finds no empty main slot, the carried stack is discarded here, where
            // Minecraft drops it into the world.
            inventory.add(containerMenu.getCarried());
            containerMenu.setCarried(ItemStack.EMPTY);
        }
        containerMenu = inventoryMenu;
    }
}
