/*
 * Entity-to-model-space helpers. renderYaw gives the yaw an entity is drawn at between two ticks,
 * taken the short way across the ±180 seam: from 170 to -170 at partial tick 0.5 it is 180, not
 * 0.
 */
package mod.azure.azurelib.animation.pose;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Helpers between an entity and its model.
 */
public final class AzEntityModelSpace {

    private AzEntityModelSpace() {
        throw new UnsupportedOperationException();
    }

    /** The yaw in degrees at {@code partialTick} between the previous tick's and this tick's. */
    public static float renderYaw(Entity entity, float partialTick) {
        float previous = entity.getPreviousYaw();
        return previous + partialTick * Mth.wrapDegrees(entity.getYaw() - previous);
    }
}
