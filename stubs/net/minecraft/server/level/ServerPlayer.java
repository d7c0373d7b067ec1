/*
 * Stand-in for the game's server-side player, not the game's own class: the game, its server and
 * its sign-in are not rebuilt. A player here is a plain entity of a player type in a server level.
 */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A connected player, as the server sees it.
 */
public class ServerPlayer extends Entity {

    private static final EntityType PLAYER = new EntityType(new ResourceLocation("minecraft", "player"), 0.6F, 1.8F, 32);

    public ServerPlayer(Level level) {
        super(PLAYER, level);
    }
}
