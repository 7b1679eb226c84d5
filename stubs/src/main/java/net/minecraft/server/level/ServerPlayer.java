// Stand-in for Minecraft's ServerPlayer, written for this project's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerPlayer(Level level, BlockPos position) {
        super(level, position);
    }
}
