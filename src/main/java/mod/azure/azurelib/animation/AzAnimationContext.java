/*
 * Bundles what the pose layer is built on for one animatable: its bone cache, its animation timer
 * and the animatable itself.
 */
package mod.azure.azurelib.animation;

/**
 * One animatable's bone cache, timer and identity.
 *
 * @param <T> the animatable type
 */
public final class AzAnimationContext<T> {

    private final AzBoneCache<T> boneCache;
    private final AzAnimationTimer timer;
    private final T animatable;

    public AzAnimationContext(AzBoneCache<T> boneCache, AzAnimationTimer timer, T animatable) {
        this.boneCache = boneCache;
        this.timer = timer;
        this.animatable = animatable;
    }

    public AzBoneCache<T> boneCache() {
        return boneCache;
    }

    public AzAnimationTimer timer() {
        return timer;
    }

    public T animatable() {
        return animatable;
    }
}
