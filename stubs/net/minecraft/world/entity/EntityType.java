/*
 * Stand-in for the game's entity type, not the game's own class: the game is a host program that
 * no registry serves. A type has its namespaced id, the size its entities get and the client
 * tracking range in chunks, which is all this project reads of it.
 */
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

/**
 * One kind of entity.
 */
public class EntityType {

    private final ResourceLocation id;
    private final float width;
    private final float height;
    private final int clientTrackingRange;

    public EntityType(ResourceLocation id, float width, float height, int clientTrackingRange) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
    }

    public static ResourceLocation getKey(EntityType type) {
        return type.id;
    }

    /** How far clients track entities of this type, in chunks of 16 blocks. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
