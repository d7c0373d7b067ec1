/*
 * A modifier as it is registered: its id, which keys its weight and state in the layer, the
 * priority the registry sorts on (lower runs first), the modifier, its bone mask, and the weight
 * it runs at until the layer is told otherwise.
 */
package mod.azure.azurelib.animation.pose;

/**
 * A registered pose modifier.
 *
 * @param <T> the renderer-bound animatable type
 */
public record AzPoseModifierEntry<T>(String id, int priority, AzPoseModifier<T> modifier, AzBoneMask mask,
        double defaultWeight) {
}
