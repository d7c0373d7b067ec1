/*
 * One bone of a baked model: its name, its parent (null at the root), its pivot in model space
 * and its rotation in radians. The rotation turns the bone and everything under it about the
 * pivot, in the order rotationZYX(rotZ, rotY, rotX): X first, then Y, then Z. The animation
 * writes the rotation each frame, and the pose layer writes on top of it.
 */
package mod.azure.azurelib.model;

import org.jetbrains.annotations.Nullable;

/**
 * A named, rotatable bone in a bone hierarchy.
 */
public final class AzBone {

    private final String name;
    private final @Nullable AzBone parent;
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    public AzBone(String name, @Nullable AzBone parent, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.parent = parent;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public String getName() {
        return name;
    }

    public @Nullable AzBone getParent() {
        return parent;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotation(float x, float y, float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
    }
}
