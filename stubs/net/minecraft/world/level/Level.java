/*
 * Stand-in for the game's level, not the game's own class: the game is a host program that no
 * registry serves. A level is either the server's or a client's, keeps its game time and finds
 * its entities by id, which is all this project asks of it.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * A world on the server or on a client.
 */
public class Level {

    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Called by the entity's constructor. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The entity with this id, or null; ids are read at lookup, so a client copy's new id counts. */
    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }
}
