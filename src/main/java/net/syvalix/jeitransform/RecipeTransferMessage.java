/*
 * Carries a client's recipe-transfer request across the network as a custom payload: a menu id,
 * the recipe slot ids, a list of alternative item stacks for each slot, and a max-transfer flag.
 * STREAM_CODEC writes these fields in a fixed order, and the ingredients use a nested counted
 * format. The constructor and the ingredient decoder both enforce the same size limits. On
 * receipt, handle queues the work and forwards only serverbound messages from a server player to
 * NearbyRecipeTransfer.handleServer.
 */
package net.syvalix.jeitransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class RecipeTransferMessage implements CustomPacketPayload {
    /**
     * These limits are shared by the constructor and the ingredient decoder, so a request over
     * either limit is rejected on both sides.
     */
    public static final int MAX_RECIPE_SLOTS = 64;
    public static final int MAX_ALTERNATIVES_PER_SLOT = 256;
    public static final Type<RecipeTransferMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("jei_transform", "transfer_recipe")
    );

    /**
     * Wire format is a varint slot count, then for each slot a varint count of alternatives
     * followed by that many ItemStack encodings.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<List<ItemStack>>> INGREDIENTS_STREAM_CODEC =
            StreamCodec.of(
                    RecipeTransferMessage::encodeIngredients,
                    RecipeTransferMessage::decodeIngredients
            );

    /**
     * Fields are written and read in this order: menuId, slot ids, ingredients, flag. The decoded
     * values then go through the constructor, so a decoded slot-id list longer than 64 or unequal
     * in length to the ingredients is rejected there.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeTransferMessage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RecipeTransferMessage::menuId,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()),
            RecipeTransferMessage::recipeSlotIds,
            INGREDIENTS_STREAM_CODEC,
            RecipeTransferMessage::ingredients,
            ByteBufCodecs.BOOL,
            RecipeTransferMessage::maxTransfer,
            RecipeTransferMessage::new
    );

    private final int menuId;
    private final List<Integer> recipeSlotIds;
    private final List<List<ItemStack>> ingredients;
    private final boolean maxTransfer;

    public RecipeTransferMessage(int menuId, List<Integer> recipeSlotIds, List<List<ItemStack>> ingredients, boolean maxTransfer) {
        // Equal sizes keep slot id i paired with ingredient list i; for example, 3 ids with 2
        // ingredient lists throw.
        if (recipeSlotIds.size() != ingredients.size()
                || recipeSlotIds.size() > MAX_RECIPE_SLOTS
                || ingredients.stream().anyMatch(stacks -> stacks.size() > MAX_ALTERNATIVES_PER_SLOT)) {
            throw new IllegalArgumentException("Invalid recipe transfer slot count");
        }
        this.menuId = menuId;
        // Both lists and each stack are copied, so later changes to the caller's lists or stacks
        // do not alter the message.
        this.recipeSlotIds = List.copyOf(recipeSlotIds);
        this.ingredients = ingredients.stream()
                .map(stacks -> stacks.stream().map(ItemStack::copy).toList())
                .toList();
        this.maxTransfer = maxTransfer;
    }

    private static void encodeIngredients(RegistryFriendlyByteBuf buffer, List<List<ItemStack>> ingredients) {
        buffer.writeVarInt(ingredients.size());
        for (List<ItemStack> alternatives : ingredients) {
            buffer.writeVarInt(alternatives.size());
            for (ItemStack stack : alternatives) {
                ItemStack.STREAM_CODEC.encode(buffer, stack);
            }
        }
    }

    private static List<List<ItemStack>> decodeIngredients(RegistryFriendlyByteBuf buffer) {
        // Counts are validated before the ArrayList is sized, so a malformed count such as two
        // billion fails instead of preallocating.
        int slotCount = readBoundedCount(buffer, MAX_RECIPE_SLOTS, "recipe slots");
        List<List<ItemStack>> ingredients = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            int alternativeCount = readBoundedCount(buffer, MAX_ALTERNATIVES_PER_SLOT, "ingredient alternatives");
            List<ItemStack> alternatives = new ArrayList<>(alternativeCount);
            for (int j = 0; j < alternativeCount; j++) {
                alternatives.add(ItemStack.STREAM_CODEC.decode(buffer));
            }
            ingredients.add(alternatives);
        }
        return ingredients;
    }

    // Rejects negative or oversized counts before any allocation happens.
    private static int readBoundedCount(RegistryFriendlyByteBuf buffer, int max, String name) {
        int count = buffer.readVarInt();
        // A malformed varint can decode to a negative number, which is why the lower bound is
        // checked too.
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Invalid " + name + " count: " + count);
        }
        return count;
    }

    public static void handle(RecipeTransferMessage message, IPayloadContext context) {
        // The handler runs later through enqueueWork; the direction and player checks drop the
        // message if it arrives clientbound or without a server player.
        context.enqueueWork(() -> {
            if (context.flow().isServerbound() && context.player() instanceof ServerPlayer player) {
                NearbyRecipeTransfer.handleServer(message, player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public int menuId() {
        return menuId;
    }

    public List<Integer> recipeSlotIds() {
        return recipeSlotIds;
    }

    public List<List<ItemStack>> ingredients() {
        return ingredients;
    }

    public boolean maxTransfer() {
        return maxTransfer;
    }
}
