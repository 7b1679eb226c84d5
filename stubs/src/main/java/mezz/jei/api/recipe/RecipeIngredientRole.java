// Stand-in for JEI's RecipeIngredientRole, written for this project's callers.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
