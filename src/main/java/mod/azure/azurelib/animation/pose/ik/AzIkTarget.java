/*
 * Where an IK modifier aims, supplied by its caller: a player's eyes, a block, a point ahead of
 * the model. It is resolved once per run in model space, given the head's position there.
 */
package mod.azure.azurelib.animation.pose.ik;

import mod.azure.azurelib.animation.pose.AzPoseContext;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A target for a chain's tip.
 *
 * @param <T> the renderer-bound animatable type
 */
@FunctionalInterface
public interface AzIkTarget<T> {

    /**
     * Writes the target in model space into {@code out}.
     *
     * @return whether there is a target this run; nothing is aimed when there is none
     */
    boolean resolve(AzPoseContext<T> pose, Vector3fc head, Vector3f out);
}
