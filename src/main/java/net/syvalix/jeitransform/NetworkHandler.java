package net.syvalix.jeitransform;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
    private static final String PROTOCOL_VERSION = "1";

    private NetworkHandler() {
    }

    /**
     * Two serverbound payloads (transfer and availability request) and one clientbound
     * availability response share this protocol version. Changing any payload layout warrants a
     * new version string.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToServer(
                RecipeTransferMessage.TYPE,
                RecipeTransferMessage.STREAM_CODEC,
                (payload, context) -> RecipeTransferMessage.handle(payload, context)
        );
        registrar.playToServer(
                RecipeAvailabilityRequestMessage.TYPE,
                RecipeAvailabilityRequestMessage.STREAM_CODEC,
                (payload, context) -> RecipeAvailabilityRequestMessage.handle(payload, context)
        );
        registrar.playToClient(
                RecipeAvailabilityResponseMessage.TYPE,
                RecipeAvailabilityResponseMessage.STREAM_CODEC,
                (payload, context) -> RecipeAvailabilityResponseMessage.handle(payload, context)
        );
    }
}
