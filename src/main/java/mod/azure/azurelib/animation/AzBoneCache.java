/*
 * Holds the baked model that an animatable is currently drawn with. The caller sets it when the
 * model is loaded or swapped; the pose layer compares instances to notice a rebind.
 */
package mod.azure.azurelib.animation;

import mod.azure.azurelib.model.AzBakedModel;

import org.jetbrains.annotations.Nullable;

/**
 * The current baked model of one animatable.
 *
 * @param <T> the animatable type
 */
public final class AzBoneCache<T> {

    private @Nullable AzBakedModel bakedModel;

    public @Nullable AzBakedModel getBakedModel() {
        return bakedModel;
    }

    /** Binds another model; the pose layer's next run sees the change as a rebind. */
    public void setBakedModel(@Nullable AzBakedModel bakedModel) {
        this.bakedModel = bakedModel;
    }
}
