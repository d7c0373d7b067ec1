/*
 * The registry of hitbox sets by entity type, and of each entity's one hitbox state. States are
 * held weakly by entity, so an entity that leaves the world takes its state with it.
 */
package mod.azure.azurelib.hitbox;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Hitbox sets by entity type and hitbox states by entity.
 */
public final class AzHitboxes {

    private static final Map<EntityType, AzHitboxSet> SETS = new ConcurrentHashMap<>();
    private static final Map<Entity, AzHitboxState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private AzHitboxes() {
        throw new UnsupportedOperationException();
    }

    /** Gives every entity of this type the set's hitboxes. */
    public static void register(EntityType type, AzHitboxSet set) {
        SETS.put(type, set);
    }

    /** The entity's state, created on first use, or null when its type has no hitbox set. */
    public static @Nullable AzHitboxState getOrCreateState(Entity entity) {
        AzHitboxSet set = SETS.get(entity.getType());
        return set == null ? null : STATES.computeIfAbsent(entity, ignored -> new AzHitboxState(set));
    }
}
