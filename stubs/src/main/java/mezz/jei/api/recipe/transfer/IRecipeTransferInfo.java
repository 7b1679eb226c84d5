// Stand-in for JEI's IRecipeTransferInfo, written for this project's callers.
package mezz.jei.api.recipe.transfer;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public interface IRecipeTransferInfo<C extends AbstractContainerMenu, R> {
    boolean canHandle(C container, R recipe);

    List<Slot> getRecipeSlots(C container, R recipe);

    List<Slot> getInventorySlots(C container, R recipe);
}
