// Stand-in for NeoForge's PacketDistributor, written for this project's callers. Client and server
// share one world and one connected player; each payload still crosses as bytes through its
// registered codec before its handler runs.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static ServerPlayer connectedPlayer;

    private PacketDistributor() {
    }

    /**
     * Sets the player whose client sends to the server.
     */
    public static void connect(ServerPlayer player) {
        connectedPlayer = player;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(payload, PacketFlow.SERVERBOUND, connectedPlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(payload, PacketFlow.CLIENTBOUND, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, PacketFlow flow, Player player) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type(), flow);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
        }
        registration.handler().handle(received, new Context(flow, player));
    }

    /**
     * Work runs at once: the caller is already on the game thread.
     */
    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
