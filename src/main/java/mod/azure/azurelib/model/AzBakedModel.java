/*
 * The bones of one baked model, looked up by name. A model is bound to an animatable through its
 * bone cache; the pose layer treats a different model instance as a rebind.
 */
package mod.azure.azurelib.model;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A baked model's bones by name.
 */
public final class AzBakedModel {

    private final Map<String, AzBone> bonesByName = new Object2ObjectOpenHashMap<>();

    public AzBakedModel(AzBone... bones) {
        for (AzBone bone : bones) {
            bonesByName.put(bone.getName(), bone);
        }
    }

    public @Nullable AzBone getBoneOrNull(String name) {
        return bonesByName.get(name);
    }
}
