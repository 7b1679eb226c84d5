/*
 * Serverbound payload asking whether a recipe transfer could be carried out with nearby
 * containers, without performing it. It carries a positive request id and a wrapped
 * RecipeTransferMessage holding the menu id, slot ids, ingredients and max flag. On the server,
 * handle computes the answer with NearbyRecipeTransfer.getServerAvailability and replies with a
 * RecipeAvailabilityResponseMessage that echoes the id, so the client can match it to its pending
 * request.
 */
package net.syvalix.jeitransform;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class RecipeAvailabilityRequestMessage implements CustomPacketPayload {
    public static final Type<RecipeAvailabilityRequestMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("jei_transform", "availability_request")
    );

    /**
     * Wire format is a varint id followed by the transfer message in its own format; decoding goes
     * through the private constructor, so a packet with an id of 0 or below fails with an
     * exception.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeAvailabilityRequestMessage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RecipeAvailabilityRequestMessage::requestId,
            RecipeTransferMessage.STREAM_CODEC,
            RecipeAvailabilityRequestMessage::transferRequest,
            RecipeAvailabilityRequestMessage::new
    );

    private final int requestId;
    private final RecipeTransferMessage transferRequest;

    public RecipeAvailabilityRequestMessage(
            int requestId,
            int menuId,
            List<Integer> recipeSlotIds,
            List<List<ItemStack>> ingredients,
            boolean maxTransfer
    ) {
        this(requestId, new RecipeTransferMessage(menuId, recipeSlotIds, ingredients, maxTransfer));
    }

    private RecipeAvailabilityRequestMessage(int requestId, RecipeTransferMessage transferRequest) {
        // Only positive ids are accepted, matching the client's counter and the response
        // constructor.
        if (requestId <= 0) {
            throw new IllegalArgumentException("Invalid recipe availability request id");
        }
        this.requestId = requestId;
        this.transferRequest = transferRequest;
    }

    public static void handle(RecipeAvailabilityRequestMessage message, IPayloadContext context) {
        // enqueueWork runs the body on the main server thread, where player and menu state can be
        // read. Packets that are not serverbound or have no ServerPlayer are dropped without a
        // reply.
        context.enqueueWork(() -> {
            if (!context.flow().isServerbound()
                    || !(context.player() instanceof ServerPlayer player)) {
                return;
            }

            NearbyRecipeTransfer.ServerAvailability availability =
                    NearbyRecipeTransfer.getServerAvailability(message.transferRequest, player);
            PacketDistributor.sendToPlayer(
                    player,
                    new RecipeAvailabilityResponseMessage(
                            message.requestId,
                            availability.available(),
                            availability.missingIngredientIndices()
                    )
            );
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public int requestId() {
        return requestId;
    }

    public RecipeTransferMessage transferRequest() {
        return transferRequest;
    }
}
