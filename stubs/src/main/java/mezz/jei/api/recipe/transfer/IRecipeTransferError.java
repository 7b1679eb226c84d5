// Stand-in for JEI's IRecipeTransferError, written for this project's callers.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    enum Type {
        INTERNAL,
        USER_FACING
    }
}
