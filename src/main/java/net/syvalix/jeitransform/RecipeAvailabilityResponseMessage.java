/*
 * Clientbound reply to an availability request, carrying the echoed request id, whether the
 * transfer is possible and the indices of inputs that could not be found. The constructor enforces
 * the payload's rules, and since the codec builds instances through it, received packets are
 * checked the same way as outgoing ones. handle passes the fields to NearbyRecipeTransferClient on
 * the client thread.
 */
package net.syvalix.jeitransform;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class RecipeAvailabilityResponseMessage implements CustomPacketPayload {
    public static final Type<RecipeAvailabilityResponseMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("jei_transform", "availability_response")
    );

    /**
     * Encoded in order as a varint id, a boolean flag and a varint-length list of varint indices.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeAvailabilityResponseMessage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            RecipeAvailabilityResponseMessage::requestId,
            ByteBufCodecs.BOOL,
            RecipeAvailabilityResponseMessage::available,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()),
            RecipeAvailabilityResponseMessage::missingIngredientIndices,
            RecipeAvailabilityResponseMessage::new
    );

    private final int requestId;
    private final boolean available;
    private final List<Integer> missingIngredientIndices;

    public RecipeAvailabilityResponseMessage(
            int requestId,
            boolean available,
            List<Integer> missingIngredientIndices
    ) {
        // Ids must be positive, at most MAX_RECIPE_SLOTS indices are allowed with each in the
        // range zero up to but excluding MAX_RECIPE_SLOTS, and an available result must list none.
        // The client separately checks each index against its actual input slot count.
        if (requestId <= 0) {
            throw new IllegalArgumentException("Invalid recipe availability response id");
        }
        if (missingIngredientIndices.size() > RecipeTransferMessage.MAX_RECIPE_SLOTS
                || missingIngredientIndices.stream().anyMatch(
                index -> index < 0 || index >= RecipeTransferMessage.MAX_RECIPE_SLOTS
        )) {
            throw new IllegalArgumentException("Invalid missing ingredient index");
        }
        if (available && !missingIngredientIndices.isEmpty()) {
            throw new IllegalArgumentException("Available recipe cannot have missing ingredients");
        }
        this.requestId = requestId;
        this.available = available;
        // List.copyOf detaches the stored list from the caller's, so later changes to it do not
        // reach the message.
        this.missingIngredientIndices = List.copyOf(missingIngredientIndices);
    }

    public static void handle(RecipeAvailabilityResponseMessage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The call is made only in the client distribution, since NearbyRecipeTransferClient
            // is marked client-only.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                NearbyRecipeTransferClient.handleAvailabilityResponse(
                        message.requestId,
                        message.available,
                        message.missingIngredientIndices
                );
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public int requestId() {
        return requestId;
    }

    public boolean available() {
        return available;
    }

    public List<Integer> missingIngredientIndices() {
        return missingIngredientIndices;
    }
}
