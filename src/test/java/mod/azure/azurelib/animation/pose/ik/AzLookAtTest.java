/*
 * The look-at run by the pose layer: the tip aims at the target, constraints
 * hold, and nothing is written without a chain, a target or an aim.
 */
package mod.azure.azurelib.animation.pose.ik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mod.azure.azurelib.animation.AzAnimationContext;
import mod.azure.azurelib.animation.AzAnimationTimer;
import mod.azure.azurelib.animation.AzBoneCache;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzBoneMask;
import mod.azure.azurelib.animation.pose.AzPoseLayer;
import mod.azure.azurelib.animation.pose.AzPoseModifierEntry;
import mod.azure.azurelib.animation.pose.AzPoseModifierRegistry;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Each test drives a look-at through the layer on the same three-bone chain and checks the
 * committed bone rotations.
 */
class AzLookAtTest {

    private final AzBone body = new AzBone("body", null, 0, 0, 0);
    private final AzBone neck = new AzBone("neck", body, 0, 1, 0);
    private final AzBone head = new AzBone("head", neck, 0, 2, 0);
    private final AzBoneCache<Object> boneCache = new AzBoneCache<>();
    private final AzPoseLayer<Object> layer;

    AzLookAtTest() {
        boneCache.setBakedModel(new AzBakedModel(body, neck, head));
        layer = new AzPoseLayer<>(new AzAnimationContext<>(boneCache, new AzAnimationTimer(), "animatable"));
        // Head starts pitched 0.3, so a run that aims must change it and a run that writes nothing
        // must leave 0.3.
        head.setRotation(0.3F, 0, 0);
    }

    /**
     * A fresh registry each time, but the same id and layer, so the layer's state for look carries
     * from run to run.
     */
    private void run(AzLookAt<Object> lookAt) {
        AzPoseModifierRegistry<Object> registry = new AzPoseModifierRegistry<>();
        registry.register(new AzPoseModifierEntry<>("look", 0, lookAt, AzBoneMask.ALL, 1.0));
        layer.apply(registry, "animatable", 0.0F);
    }

    /**
     * Fixed target that always reports one.
     */
    private static AzLookAt.Builder<Object> at(float x, float y, float z, String... bones) {
        return AzLookAt.builder(bones).target((pose, headPos, out) -> {
            out.set(x, y, z);
            return true;
        });
    }

    /** The angle between the head's -Z axis, as the committed bones place it, and the direction to the target. */
    private float aimError(Vector3f target) {
        // Rebuilds the head's model transform root to tip: each bone turns about its pivot, in ZYX
        // order as the layer applies it.
        Matrix4f model = new Matrix4f();
        for (AzBone bone : List.of(body, neck, head)) {
            model.translate(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ())
                    .rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX())
                    .translate(-bone.getPivotX(), -bone.getPivotY(), -bone.getPivotZ());
        }
        // The head's pivot (0, 2, 0) serves as its position and -Z as its facing; the result is in
        // radians.
        Vector3f headPos = model.transformPosition(new Vector3f(0, 2, 0));
        return model.transformDirection(new Vector3f(0, 0, -1)).angle(target.sub(headPos, new Vector3f()));
    }

    @Test
    void theTipPointsAtTheTarget() {
        // From the head at (0, 2, 0), the target (2, 4, -3) needs both pitch and yaw, and the root
        // is expected to take part of the yaw.
        run(at(2, 4, -3, "body", "neck", "head").build());
        assertEquals(0.0F, aimError(new Vector3f(2, 4, -3)), 1.0e-3F);
        assertTrue(body.getRotY() != 0.0F, "the root takes a share of the turn");
    }

    @Test
    void aRebindLooksTheChainUpInTheNewModel() {
        AzLookAt<Object> lookAt = at(2, 4, -3, "body", "neck", "head").build();
        run(lookAt);
        // The new bones have no parents, so only a lookup by name in the new model can reach
        // newHead; the target above it needs a pitch change.
        AzBone newHead = new AzBone("head", null, 0, 2, 0);
        boneCache.setBakedModel(new AzBakedModel(new AzBone("body", null, 0, 0, 0), new AzBone("neck", null, 0, 1, 0), newHead));
        run(lookAt);
        assertTrue(newHead.getRotX() != 0.0F);
    }

    @Test
    void aConstrainedJointIsMadeUpForByTheLaterOnes() {
        // The target (3, 2, 0) lies along +X at head height, so the chain must turn about a
        // quarter turn away from its -Z facing; body is held to 0.1 radian each way.
        run(at(3, 2, 0, "body", "neck", "head")
                .constraint(new AzBoneConstraint("body", -0.1F, 0.1F, -0.1F, 0.1F, -0.1F, 0.1F))
                .build());
        // Body stops at its -0.1 limit and the neck and head make up the rest, still aiming within
        // 1e-3.
        assertEquals(-0.1F, body.getRotY(), 1.0e-6F);
        assertEquals(0.0F, aimError(new Vector3f(3, 2, 0)), 1.0e-3F);
    }

    /** Each run goes under the same id, so the missing-bone run follows one that found a chain. */
    @Test
    void nothingIsWrittenWithoutATargetAChainOrAnAim() {
        // Three cases: the target reports none, the chain names a missing jaw, and the target sits
        // on the head itself, giving no direction to aim.
        for (AzLookAt<Object> lookAt : List.of(
                AzLookAt.builder("body", "neck", "head").target((pose, headPos, out) -> false).build(),
                at(2, 4, -3, "body", "neck", "jaw").build(),
                AzLookAt.builder("body", "neck", "head").target((pose, headPos, out) -> {
                    out.set(headPos);
                    return true;
                }).build())) {
            run(lookAt);
            assertEquals(0.3F, head.getRotX());
            assertEquals(0.0F, body.getRotY());
        }
    }

    @Test
    void buildingNeedsATargetAndBones() {
        // With no target set, build throws NullPointerException; with no bones, builder throws
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> AzLookAt.builder("head").build());
        assertThrows(IllegalArgumentException.class, AzLookAt::builder);
    }
}
