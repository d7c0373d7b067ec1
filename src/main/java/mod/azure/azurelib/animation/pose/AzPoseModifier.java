/*
 * A procedural step that the pose layer runs over the animated bones each frame, such as a
 * look-at or a spring chain. It reads and writes bones through the pose context it is handed.
 */
package mod.azure.azurelib.animation.pose;

/**
 * One procedural modifier of the pose.
 *
 * @param <T> the renderer-bound animatable type
 */
@FunctionalInterface
public interface AzPoseModifier<T> {

    void apply(AzPoseContext<T> pose);
}
