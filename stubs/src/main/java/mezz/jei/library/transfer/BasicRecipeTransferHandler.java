// Stand-in for JEI's BasicRecipeTransferHandler, written for this project's callers. Its
// transferRecipe stands for JEI's default transfer, which fills the grid from the inventory slots
// alone.
package mezz.jei.library.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class BasicRecipeTransferHandler<C extends AbstractContainerMenu, R> {
    private final IRecipeTransferInfo<C, R> transferInfo;
    private final IRecipeTransferHandlerHelper handlerHelper;

    public BasicRecipeTransferHandler(IRecipeTransferHandlerHelper handlerHelper, IRecipeTransferInfo<C, R> transferInfo) {
        this.handlerHelper = handlerHelper;
        this.transferInfo = transferInfo;
    }

    /**
     * Each input takes one item from the first inventory slot that holds one of its alternatives;
     * what sat in the grid goes to the player's inventory.
     */
    public IRecipeTransferError transferRecipe(
            C container,
            R recipe,
            IRecipeSlotsView recipeSlotsView,
            Player player,
            boolean maxTransfer,
            boolean doTransfer
    ) {
        if (!transferInfo.canHandle(container, recipe)) {
            return handlerHelper.createInternalError();
        }
        List<Slot> recipeSlots = transferInfo.getRecipeSlots(container, recipe);
        List<Slot> inventorySlots = transferInfo.getInventorySlots(container, recipe);
        List<IRecipeSlotView> inputSlots = recipeSlotsView.getSlotViews(RecipeIngredientRole.INPUT);
        if (!validateTransferInfo(transferInfo, container, recipeSlots, inventorySlots)
                || !validateRecipeView(transferInfo, container, recipeSlots, inputSlots)) {
            return handlerHelper.createInternalError();
        }

        Map<Slot, Integer> taken = new HashMap<>();
        Slot[] sources = new Slot[recipeSlots.size()];
        List<IRecipeSlotView> missing = new ArrayList<>();
        for (int i = 0; i < inputSlots.size(); i++) {
            List<ItemStack> alternatives = inputSlots.get(i).getItemStacks().toList();
            for (Slot slot : inventorySlots) {
                if (slot.getItem().getCount() > taken.getOrDefault(slot, 0)
                        && alternatives.stream().anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, slot.getItem()))) {
                    sources[i] = slot;
                    taken.merge(slot, 1, Integer::sum);
                    break;
                }
            }
            if (sources[i] == null && !alternatives.isEmpty()) {
                missing.add(inputSlots.get(i));
            }
        }
        if (!missing.isEmpty()) {
            return handlerHelper.createUserErrorForMissingSlots(
                    Component.translatable("jei.tooltip.error.recipe.transfer.missing"),
                    missing
            );
        }

        // maxTransfer is never read, so each call moves one set of inputs, unlike JEI, where it
        // moves as many sets as the stacks allow; the slots also change here directly, where JEI
        // sends the transfer to the server in a packet.
        if (doTransfer) {
            for (int i = 0; i < recipeSlots.size(); i++) {
                ItemStack old = recipeSlots.get(i).getItem();
                ItemStack placed = ItemStack.EMPTY;
                if (sources[i] != null) {
                    ItemStack source = sources[i].getItem();
                    sources[i].set(source.copyWithCount(source.getCount() - 1));
                    placed = source.copyWithCount(1);
                }
                recipeSlots.get(i).set(placed);
                if (!player.getInventory().add(old)) {
                    player.drop(old, false);
                }
            }
        }
        return null;
    }

    /**
     * Every slot must stand at its own index in the menu, and no recipe slot may be an inventory
     * slot.
     */
    public static <C extends AbstractContainerMenu, R> boolean validateTransferInfo(
            IRecipeTransferInfo<C, R> transferInfo,
            C container,
            List<Slot> craftingSlots,
            List<Slot> inventorySlots
    ) {
        List<Slot> slots = new ArrayList<>(craftingSlots);
        slots.addAll(inventorySlots);
        for (Slot slot : slots) {
            if (slot.index < 0 || slot.index >= container.slots.size() || container.getSlot(slot.index) != slot) {
                return false;
            }
        }
        return Collections.disjoint(craftingSlots, inventorySlots);
    }

    /**
     * The recipe may not have more inputs than the menu has recipe slots.
     */
    public static <C extends AbstractContainerMenu, R> boolean validateRecipeView(
            IRecipeTransferInfo<C, R> transferInfo,
            C container,
            List<Slot> craftingSlots,
            List<IRecipeSlotView> inputSlots
    ) {
        return inputSlots.size() <= craftingSlots.size();
    }
}
