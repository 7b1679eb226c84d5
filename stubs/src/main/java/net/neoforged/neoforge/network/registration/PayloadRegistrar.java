// Stand-in for NeoForge's PayloadRegistrar, written for this project's callers: it records each
// payload type with its codec, handler and direction for the stand-in network.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    /**
     * One static map is shared by every registrar and keyed by type alone, so registering a type
     * again replaces its earlier entry, direction included; NeoForge's registrar offers no static
     * registration lookup like the one below.
     */
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTRATIONS = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader,
            IPayloadHandler<T> handler
    ) {
        REGISTRATIONS.put(type, new Registration<>(PacketFlow.SERVERBOUND, reader, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader,
            IPayloadHandler<T> handler
    ) {
        REGISTRATIONS.put(type, new Registration<>(PacketFlow.CLIENTBOUND, reader, handler));
        return this;
    }

    /**
     * Throws when the type was never registered for that direction.
     */
    public static Registration<?> registration(CustomPacketPayload.Type<?> type, PacketFlow flow) {
        Registration<?> registration = REGISTRATIONS.get(type);
        if (registration == null || registration.flow() != flow) {
            throw new IllegalStateException("Payload " + type.id() + " is not registered " + flow);
        }
        return registration;
    }

    public record Registration<T extends CustomPacketPayload>(
            PacketFlow flow,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
    }
}
