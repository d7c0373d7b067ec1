/*
 * Static pass-throughs that let client render-capture code read and write an AzHitboxState. Each
 * box is staged with setBox or setInactive, and the staged set is applied by commit with the game
 * time and reference yaw. The state also keeps a per-box fit cache keyed by model UUID and the
 * game time of the latest capture.
 */
package mod.azure.azurelib.hitbox;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client-side accessor for the hitbox state used during render capture.
 *
 * <p>Annotated {@link ApiStatus.Internal}: class and member access remain public, but third-party developers should
 * avoid using these methods directly. The client capture API is unstable and subject to breakage.</p>
 */
@ApiStatus.Internal
public final class AzHitboxClientAccess {

    /**
     * Throwing here keeps the holder uninstantiable even through reflection.
     */
    private AzHitboxClientAccess() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the per-box fit cache, reallocated to {@link AzHitboxState#size()} entries whenever the model UUID
     * differs from the one the cache was built for.
     */
    public static float[][] fitCache(AzHitboxState state, UUID modelUUID) {
        // Rebuilding on a UUID change drops every fitted entry, so a model swap never reuses fits
        // computed for another model. Objects.equals treats two null UUIDs as equal, so the cache
        // is kept in that case.
        if (state.fitCache == null || !Objects.equals(state.fitModel, modelUUID)) {
            // Only the outer array is allocated here, so every per-box entry starts null.
            state.fitCache = new float[state.size()][];
            state.fitModel = modelUUID;
        }
        return state.fitCache;
    }

    /**
     * Stages one box:
     *
     * <pre>
     * (cx, cy, cz)     = center
     * (hx, hy, hz)     = half extents
     * (qx, qy, qz, qw) = orientation quaternion
     * </pre>
     */
    public static void setBox(AzHitboxState state, int index, float cx, float cy, float cz, float hx, float hy, float hz, float qx, float qy, float qz, float qw) {
        state.setBox(index, cx, cy, cz, hx, hy, hz, qx, qy, qz, qw);
    }

    /**
     * Marks one box inactive.
     */
    public static void setInactive(AzHitboxState state, int index) {
        state.setInactive(index);
    }

    /**
     * Commits the staged boxes for the entity at the given game time and reference yaw.
     */
    public static void commit(AzHitboxState state, Entity entity, long gameTime, float referenceYaw) {
        state.commit(entity, gameTime, referenceYaw);
    }

    /**
     * Records the game time of the latest render capture.
     */
    public static void markRendered(AzHitboxState state, long gameTime) {
        state.lastRenderCaptureTime = gameTime;
    }

    /**
     * Long.MIN_VALUE is treated as no capture recorded, as wasRenderedSince shows.
     */
    public static long lastRenderCaptureTime(AzHitboxState state) {
        return state.lastRenderCaptureTime;
    }

    /**
     * Whether a render capture has been recorded at or after the given game time.
     */
    public static boolean wasRenderedSince(AzHitboxState state, long gameTime) {
        // The sentinel is checked first so that a never-rendered state does not pass when gameTime
        // is itself Long.MIN_VALUE.
        return state.lastRenderCaptureTime != Long.MIN_VALUE && state.lastRenderCaptureTime >= gameTime;
    }

    /** One component (0-2 center, 3-5 half extent, 6-9 quaternion) of a box's local capture. */
    public static float localData(AzHitboxState state, int index, int component) {
        return state.localData(index, component);
    }
}
