/*
 * Hooks the start of JEI's BasicRecipeTransferHandler.transferRecipe and first offers the request
 * to NearbyRecipeTransferClient.tryTransfer. It passes along the call's arguments plus the
 * handler's own transfer info and helper. When the attempt reports that it handled the request,
 * its error becomes the method's result and JEI's body is skipped; otherwise JEI continues
 * unchanged.
 */
package net.syvalix.jeitransform.mixin;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.syvalix.jeitransform.NearbyRecipeTransferClient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BasicRecipeTransferHandler.class, remap = false)
public abstract class BasicRecipeTransferHandlerMixin {
    /**
     * Shadowed so the mixin can read the target handler's private final transfer info and pass it
     * on.
     */
    @Shadow(remap = false)
    @Final
    private IRecipeTransferInfo<AbstractContainerMenu, Object> transferInfo;

    /**
     * Shadowed so the mixin can read the target handler's private final helper and pass it on.
     */
    @Shadow(remap = false)
    @Final
    private IRecipeTransferHandlerHelper handlerHelper;

    // Gives the nearby-container transfer a chance to handle the recipe before JEI's default logic runs.
    @Inject(method = "transferRecipe", at = @At("HEAD"), cancellable = true, remap = false)
    private void jei_transform$useNearbyContainers(
            AbstractContainerMenu menu,
            Object recipe,
            IRecipeSlotsView recipeSlotsView,
            Player player,
            boolean maxTransfer,
            boolean doTransfer,
            CallbackInfoReturnable<IRecipeTransferError> callback
    ) {
        NearbyRecipeTransferClient.TransferAttempt attempt = NearbyRecipeTransferClient.tryTransfer(
                menu,
                recipe,
                recipeSlotsView,
                player,
                maxTransfer,
                doTransfer,
                this.transferInfo,
                this.handlerHelper
        );
        // Setting a return value on this cancellable callback ends transferRecipe early; when the
        // attempt was not handled, nothing is set and JEI's own logic runs.
        if (attempt.handled()) {
            callback.setReturnValue(attempt.error());
        }
    }
}
