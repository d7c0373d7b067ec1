/*
 * The pose layer as a renderer drives it: modifier order, masks, weights,
 * commit and restore, per-modifier state, continuity and fades.
 */
package mod.azure.azurelib.animation.pose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import mod.azure.azurelib.animation.AzAnimationContext;
import mod.azure.azurelib.animation.AzAnimationTimer;
import mod.azure.azurelib.animation.AzBoneCache;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;

import org.junit.jupiter.api.Test;

/**
 * Runs the layer on a three-bone chain with no animation writing, so every rotation a test reads
 * comes from modifiers, and restore brings bones back to zero.
 */
class AzPoseLayerTest {

    /**
     * Chain body, neck, head with pivots at heights 0, 1 and 2; every rotation starts at zero.
     */
    private final AzBone body = new AzBone("body", null, 0, 0, 0);
    private final AzBone neck = new AzBone("neck", body, 0, 1, 0);
    private final AzBone head = new AzBone("head", neck, 0, 2, 0);
    private final AzBoneCache<Object> boneCache = new AzBoneCache<>();
    private final AzAnimationTimer timer = new AzAnimationTimer();
    private final AzPoseLayer<Object> layer;
    private final AzPoseModifierRegistry<Object> registry = new AzPoseModifierRegistry<>();

    AzPoseLayerTest() {
        // The layer finds pose.bone names in the model held by this bone cache; setting a
        // different model instance later counts as a rebind.
        boneCache.setBakedModel(new AzBakedModel(body, neck, head));
        layer = new AzPoseLayer<>(new AzAnimationContext<>(boneCache, timer, "animatable"));
    }

    /** One frame as a renderer runs it: restore, the animation's pose, then the layer. */
    private void frame(long tick, float partialTick) {
        // Restore first, so the last frame's modifier writes are undone before the next run and a
        // relative write such as the +1 below starts from the animation's pose each frame.
        layer.restore();
        timer.update(tick, partialTick);
        layer.apply(registry, "animatable", partialTick);
    }

    /**
     * Entries take id, priority, modifier, mask, weight in that order; adding an id already
     * registered replaces its modifier.
     */
    private void add(String id, int priority, AzBoneMask mask, double weight, AzPoseModifier<Object> modifier) {
        registry.register(new AzPoseModifierEntry<>(id, priority, modifier, mask, weight));
    }

    @Test
    void aRunWritesInPriorityOrderWithinMasksAndIsUndoneOnRestore() {
        // Trace: priority 1 sets head X to 1, its body write falls outside the head-only mask and
        // is not kept, and the missing bone tail must not throw; priority 2 reads 1 and writes 2;
        // priority 3 sets neck Y to 1 at weight 0.5, giving 0.5.
        add("second", 2, AzBoneMask.ALL, 1.0, pose -> pose.bone("head").setRotation(pose.bone("head").getRotX() + 1, 0, 0));
        add("first", 1, AzBoneMask.of("head"), 1.0, pose -> {
            pose.bone("head").setRotation(1, 0, 0);
            pose.bone("body").setRotation(1, 0, 0);
            pose.bone("tail").setRotation(1, 0, 0);
        });
        add("half", 3, AzBoneMask.ALL, 0.5, pose -> pose.bone("neck").setRotation(0, 1, 0));
        frame(10, 0.0F);
        assertEquals(2.0F, head.getRotX());
        assertEquals(0.0F, body.getRotX());
        assertEquals(0.5F, neck.getRotY());

        // Restore alone, with no new run, returns head and neck to their values before the layer
        // ran.
        layer.restore();
        assertEquals(0.0F, head.getRotX());
        assertEquals(0.0F, neck.getRotY());
    }

    @Test
    void registryChangesReachTheNextRun() {
        // Frame 0 writes head 1 and neck 1; the re-added swap writes 2 instead, the removed id
        // writes nothing, and restore clears neck to zero.
        add("swap", 0, AzBoneMask.ALL, 1.0, pose -> pose.bone("head").setRotation(1, 0, 0));
        add("gone", 1, AzBoneMask.ALL, 1.0, pose -> pose.bone("neck").setRotation(1, 0, 0));
        frame(0, 0.0F);
        add("swap", 0, AzBoneMask.ALL, 1.0, pose -> pose.bone("head").setRotation(2, 0, 0));
        registry.remove("gone");
        frame(1, 0.0F);
        assertEquals(2.0F, head.getRotX());
        assertEquals(0.0F, neck.getRotX());
    }

    @Test
    void stateAndContinuityFollowRunsGapsAndRebinds() {
        List<Object> states = new ArrayList<>();
        List<Boolean> discontinuous = new ArrayList<>();
        List<Double> deltas = new ArrayList<>();
        add("probe", 0, AzBoneMask.ALL, 1.0, pose -> {
            states.add(pose.state(Object::new));
            discontinuous.add(pose.discontinuous());
            deltas.add(pose.deltaTicks());
        });
        // Run times 10.0, 10.5, 21.0, 21.5, then 22.0 on a new model: the first run, the 10.5-tick
        // gap and the rebind each report discontinuous with delta 0. State outlives the gap, so
        // runs 0 and 3 share one object, but the rebind makes a new one.
        frame(10, 0.0F);
        frame(10, 0.5F);
        frame(21, 0.0F);
        frame(21, 0.5F);
        boneCache.setBakedModel(new AzBakedModel(new AzBone("body", null, 0, 0, 0)));
        frame(22, 0.0F);

        assertEquals(List.of(true, false, true, false, true), discontinuous);
        assertEquals(List.of(0.0, 0.5, 0.0, 0.5, 0.0), deltas);
        assertSame(states.get(0), states.get(3));
        assertNotSame(states.get(3), states.get(4));
    }

    @Test
    void weightsClampFadeAndOutliveResetState() {
        // An unregistered id reads 1.0, and set weights are clamped to 0 to 1: 1.5 gives 1.0, -1.0
        // gives 0.0.
        assertEquals(1.0, layer.getWeight("unregistered"));
        layer.setWeight("unregistered", 1.5);
        assertEquals(1.0, layer.getWeight("unregistered"));
        layer.setWeight("unregistered", -1.0);
        assertEquals(0.0, layer.getWeight("unregistered"));

        List<Object> states = new ArrayList<>();
        // The entry's weight 0.25 becomes the layer weight, so the neck X of 1 lands as 0.25.
        add("fade", 0, AzBoneMask.ALL, 0.25, pose -> {
            states.add(pose.state(Object::new));
            pose.bone("neck").setRotation(1, 0, 0);
        });
        frame(0, 0.0F);
        assertEquals(0.25, layer.getWeight("fade"));
        assertEquals(0.25F, neck.getRotX());

        // The fade from 0 to 1 over 10 ticks counts from the run at tick 1, which gives 0; tick 6
        // is 5 of 10 ticks so 0.5, tick 11 gives 1.
        layer.setWeight("fade", 0.0);
        layer.fadeWeight("fade", 1.0, 10.0);
        frame(1, 0.0F);
        assertEquals(0.0F, neck.getRotX());
        frame(6, 0.0F);
        assertEquals(0.5F, neck.getRotX());
        frame(11, 0.0F);
        assertEquals(1.0F, neck.getRotX());

        // A zero-tick fade sets the weight at once; resetState drops only the modifier's state, so
        // the next run makes a new object while the weight stays 0.2.
        layer.fadeWeight("fade", 0.2, 0.0);
        assertEquals(0.2, layer.getWeight("fade"), 1.0e-9);
        layer.resetState("fade");
        frame(12, 0.0F);
        assertEquals(0.2, layer.getWeight("fade"), 1.0e-9);
        assertNotSame(states.get(states.size() - 2), states.get(states.size() - 1));
    }
}
