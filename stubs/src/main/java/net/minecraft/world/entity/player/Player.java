// Stand-in for Minecraft's Player, written for this project's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    public AbstractContainerMenu containerMenu;
    /**
     * The stand-in's record of the stacks thrown into the world.
     */
    public final List<ItemStack> droppedItems = new ArrayList<>();

    private final Inventory inventory = new Inventory();
    private final Level level;
    private final BlockPos position;

    protected Player(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Level level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    /**
     * Spawns nothing into the level, unlike Minecraft's, which spawns and returns an item entity.
     */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        droppedItems.add(stack.copy());
        stack.setCount(0);
    }
}
