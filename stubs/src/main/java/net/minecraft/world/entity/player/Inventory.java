// Stand-in for Minecraft's Inventory, written for this project's callers: 36 main slots (the
// hotbar first), then four armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public Inventory() {
        super(41);
    }

    /**
     * Tops up stacks of the same item in the main slots, then fills empty ones; the stack shrinks
     * by what went in. True when all of it went in.
     */
    public boolean add(ItemStack stack) {
        for (boolean emptySlots : new boolean[] {false, true}) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                ItemStack existing = getItem(slot);
                if (existing.isEmpty() == emptySlots
                        && (emptySlots || ItemStack.isSameItemSameComponents(existing, stack))) {
                    int moved = Math.min(stack.getCount(), getMaxStackSize(stack) - existing.getCount());
                    if (moved > 0) {
                        setItem(slot, stack.copyWithCount(existing.getCount() + moved));
                        stack.shrink(moved);
                    }
                }
            }
        }
        return stack.isEmpty();
    }
}
