// Stand-in for JEI's transfer handler helper, written for this project's callers.
package mezz.jei.library.transfer;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import net.minecraft.network.chat.Component;

public class RecipeTransferHandlerHelper implements IRecipeTransferHandlerHelper {
    @Override
    public IRecipeTransferError createInternalError() {
        return () -> IRecipeTransferError.Type.INTERNAL;
    }

    @Override
    public IRecipeTransferError createUserErrorForMissingSlots(Component tooltipMessage, Collection<IRecipeSlotView> missingItemSlots) {
        return new MissingSlotsError(tooltipMessage, List.copyOf(missingItemSlots));
    }

    /**
     * Marks the missing slots of the recipe and shows the message.
     */
    public record MissingSlotsError(Component message, List<IRecipeSlotView> missingItemSlots) implements IRecipeTransferError {
        @Override
        public Type getType() {
            return Type.USER_FACING;
        }
    }
}
