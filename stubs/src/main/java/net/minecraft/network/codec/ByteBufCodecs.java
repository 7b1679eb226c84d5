// Stand-in for Minecraft's ByteBufCodecs, written for this project's callers.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

/**
 * An overlong VarInt throws IllegalArgumentException in this stub, unlike Minecraft, which throws
 * a plain RuntimeException with the same message.
 */
public interface ByteBufCodecs {
    /**
     * Seven bits a byte, low bits first; the high bit marks that another byte follows.
     */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte(rest);
    }, buffer -> {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = buffer.readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    });

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buffer, values) -> {
            VAR_INT.encode(buffer, values.size());
            for (V value : values) {
                codec.encode(buffer, value);
            }
        }, buffer -> {
            int count = VAR_INT.decode(buffer);
            List<V> values = new ArrayList<>(Math.min(count, 65536));
            for (int i = 0; i < count; i++) {
                values.add(codec.decode(buffer));
            }
            return values;
        });
    }
}
