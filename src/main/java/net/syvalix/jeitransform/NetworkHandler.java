/*
 * Registers the mod's three custom payloads under one protocol version, each with its codec and
 * handler. The transfer and availability request go from client to server, and the availability
 * response goes back to the client.
 */
package net.syvalix.jeitransform;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
    private static final String PROTOCOL_VERSION = "1";

    private NetworkHandler() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToServer(
                RecipeTransferMessage.TYPE,
                RecipeTransferMessage.STREAM_CODEC,
                RecipeTransferMessage::handle
        );
        registrar.playToServer(
                RecipeAvailabilityRequestMessage.TYPE,
                RecipeAvailabilityRequestMessage.STREAM_CODEC,
                RecipeAvailabilityRequestMessage::handle
        );
        // This is the only clientbound registration, and its handler forwards replies to
        // NearbyRecipeTransferClient.
        registrar.playToClient(
                RecipeAvailabilityResponseMessage.TYPE,
                RecipeAvailabilityResponseMessage.STREAM_CODEC,
                RecipeAvailabilityResponseMessage::handle
        );
    }
}
