// Stand-in for Minecraft's CraftingMenu, written for this project's callers: slot 0 is the
// result, 1-9 the grid, 10-36 the player's main inventory and 37-45 the hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory playerInventory) {
        super(containerId);
        addSlot(new Slot(new SimpleContainer(1), 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        SimpleContainer craftSlots = new SimpleContainer(9);
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(craftSlots, slot));
        }
        for (int slot = 9; slot < 36; slot++) {
            addSlot(new Slot(playerInventory, slot));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(playerInventory, slot));
        }
    }
}
