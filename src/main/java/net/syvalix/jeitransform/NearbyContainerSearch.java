package net.syvalix.jeitransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Finds the containers around a player. Client and server call it with the same player and
 * radius, so both see the same containers.
 */
public final class NearbyContainerSearch {
    private NearbyContainerSearch() {
    }

    /**
     * Every block entity that is a Container within Config.containerSearchRadius blocks of the
     * player's block on each axis.
     */
    public static List<LocatedContainer> find(Level level, Player player) {
        int radius = Config.containerSearchRadius;
        BlockPos center = player.blockPosition();
        List<LocatedContainer> containers = new ArrayList<>();
        for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
            for (int y = center.getY() - radius; y <= center.getY() + radius; y++) {
                for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockEntity(pos) instanceof Container container) {
                        containers.add(new LocatedContainer(pos, new ContainerInventory(container)));
                    }
                }
            }
        }
        return containers;
    }

    public record LocatedContainer(BlockPos pos, LocatedInventory inventory) {
    }

    /**
     * Slot access for the planner. Inventories with the same identity key are the same slots.
     */
    public interface LocatedInventory {
        int getSlots();

        ItemStack getStackInSlot(int slot);

        /**
         * Returns what was, or with simulate would be, taken.
         */
        ItemStack extractItem(int slot, int amount, boolean simulate);

        /**
         * Returns what did not, or with simulate would not, fit.
         */
        ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

        Object identityKey();
    }

    public static final class ContainerInventory implements LocatedInventory {
        private final Container container;

        public ContainerInventory(Container container) {
            this.container = container;
        }

        @Override
        public int getSlots() {
            return container.getContainerSize();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return container.getItem(slot);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack stack = container.getItem(slot);
            int taken = Math.min(amount, stack.getCount());
            if (taken <= 0) {
                return ItemStack.EMPTY;
            }
            if (!simulate) {
                container.setItem(slot, stack.getCount() == taken ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - taken));
                container.setChanged();
            }
            return stack.copyWithCount(taken);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack existing = container.getItem(slot);
            if (stack.isEmpty() || !container.canPlaceItem(slot, stack)
                    || (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack))) {
                return stack;
            }
            int inserted = Math.min(stack.getCount(), container.getMaxStackSize(stack) - existing.getCount());
            if (inserted <= 0) {
                return stack;
            }
            if (!simulate) {
                container.setItem(slot, stack.copyWithCount(existing.getCount() + inserted));
                container.setChanged();
            }
            return stack.getCount() == inserted ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - inserted);
        }

        /**
         * The container itself, so two wrappers of one container count as one source.
         */
        @Override
        public Object identityKey() {
            return container;
        }
    }
}
