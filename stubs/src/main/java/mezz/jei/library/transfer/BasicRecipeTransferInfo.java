// Stand-in for JEI's BasicRecipeTransferInfo, written for this project's callers: recipe and
// inventory slots are two runs of the menu's slots.
package mezz.jei.library.transfer;

import java.util.List;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Slots come back as subList views of the menu's slot list in this stub, unlike JEI, which copies
 * them into a new list.
 */
public class BasicRecipeTransferInfo<C extends AbstractContainerMenu, R> implements IRecipeTransferInfo<C, R> {
    private final Class<? extends C> containerClass;
    private final int recipeSlotStart;
    private final int recipeSlotCount;
    private final int inventorySlotStart;
    private final int inventorySlotCount;

    public BasicRecipeTransferInfo(
            Class<? extends C> containerClass,
            int recipeSlotStart,
            int recipeSlotCount,
            int inventorySlotStart,
            int inventorySlotCount
    ) {
        this.containerClass = containerClass;
        this.recipeSlotStart = recipeSlotStart;
        this.recipeSlotCount = recipeSlotCount;
        this.inventorySlotStart = inventorySlotStart;
        this.inventorySlotCount = inventorySlotCount;
    }

    @Override
    public boolean canHandle(C container, R recipe) {
        return containerClass.isInstance(container);
    }

    @Override
    public List<Slot> getRecipeSlots(C container, R recipe) {
        return container.slots.subList(recipeSlotStart, recipeSlotStart + recipeSlotCount);
    }

    @Override
    public List<Slot> getInventorySlots(C container, R recipe) {
        return container.slots.subList(inventorySlotStart, inventorySlotStart + inventorySlotCount);
    }
}
