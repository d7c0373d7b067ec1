/*
 * Runs a registry's sorted pose modifiers once per render call over the animated bones of the
 * current baked model, and commits their writes. Those writes are undone at the start of the next
 * run, so modifiers never build on their own output. Per-modifier weight, fade and user state are
 * kept by modifier id, so they carry over registry reorders; model rebinds reset only user state
 * and continuity. A run stays continuous only while animation time moves forward by at most 10 and
 * the modifier also ran on the frame before.
 */
package mod.azure.azurelib.animation.pose;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;
import java.util.function.Supplier;

import mod.azure.azurelib.animation.AzAnimationContext;
import mod.azure.azurelib.animation.controller.AzWeightFade;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates an entity's procedural pose modifiers on top of the animated model and undoes the
 * previous frame's writes before the next run.
 *
 * @param <T> the renderer-bound animatable type (same T as the boneCache and registry)
 */
public final class AzPoseLayer<T> {

    /**
     * Shared empty array, so alignedStates is never null before the first alignment.
     */
    private static final ModifierState[] NO_STATES = new ModifierState[0];

    private final AzAnimationContext<T> animationContext;
    private final AzPoseContext<T> poseContext;

    /**
     * Caches name lookups, including misses as AzPoseBone.MISSING; cleared whenever the model is
     * rebound.
     */
    private final Map<String, AzPoseBone> bonesByName = new Object2ObjectOpenHashMap<>();
    /**
     * Bones written during the current run; they are committed at its end and restored at the
     * start of the next run.
     */
    private final ObjectArrayList<AzPoseBone> touched = new ObjectArrayList<>();

    /**
     * Keyed by modifier id rather than registry position, so weights survive reorders and registry
     * version changes.
     */
    private final Map<String, ModifierState> statesById = new Object2ObjectOpenHashMap<>();

    private @Nullable AzBakedModel boundModel;
    private @Nullable AzPoseModifierRegistry<T> boundRegistry;
    /**
     * Together with a null boundRegistry, this makes the first alignStates call always build the
     * array.
     */
    private int boundRegistryVersion = -1;
    /**
     * Parallel to registry.sorted(): index i holds the state for entries[i].
     */
    private ModifierState[] alignedStates = NO_STATES;

    /**
     * Counts runs that had at least one entry; used with lastRunFrame to detect skipped frames.
     */
    private long frame;
    /**
     * NaN makes the first gap NaN, so the first run is always discontinuous.
     */
    private double lastAnimTime = Double.NaN;
    private boolean committed;

    private @Nullable AzPoseModifierEntry<T> currentEntry;
    private @Nullable ModifierState currentState;
    /**
     * Always in (0, 1] while a modifier runs; it is not reset after the run.
     */
    private float currentWeight;

    public AzPoseLayer(AzAnimationContext<T> animationContext) {
        this.animationContext = animationContext;
        this.poseContext = new AzPoseContext<>(this);
    }

    /**
     * Sets the modifier's weight at once. Cancels any fade in flight and clamps to [0, 1].
     */
    public void setWeight(String modifierId, double weight) {
        // Creates the state if absent, so a weight set for a not-yet-registered id is kept and
        // used once it registers.
        ModifierState state = stateFor(modifierId);
        // Without cancelling, an active fade would overwrite this weight on the next run.
        state.fade.cancel();
        state.weight = Math.clamp(weight, 0.0, 1.0);
        state.weightInitialized = true;
    }

    /**
     * Starts a fade from the modifier's current weight to {@code target} over
     * {@code lengthTicks}. A zero or negative length snaps through {@link #setWeight}.
     */
    public void fadeWeight(String modifierId, double target, double lengthTicks) {
        if (lengthTicks <= 0.0) {
            setWeight(modifierId, target);
            return;
        }
        ModifierState state = stateFor(modifierId);
        // An untouched modifier fades from its default, which is only known once a registry has
        // been bound by apply; before that it falls back to 1.0.
        double from = state.weightInitialized ? state.weight : defaultWeightOf(modifierId);
        state.weight = from; // anchor the fade at the weight currently on screen
        state.weightInitialized = true;
        state.fade.start(from, Math.clamp(target, 0.0, 1.0), lengthTicks);
    }

    /**
     * The modifier's current weight; its default (1.0 without a registry entry) while untouched.
     */
    public double getWeight(String modifierId) {
        ModifierState state = statesById.get(modifierId);
        // Reading does not create a state, unlike the setters.
        return state == null || !state.weightInitialized ? defaultWeightOf(modifierId) : state.weight;
    }

    /**
     * Drops the modifier's state object and continuity, so its next run starts fresh and is
     * treated as discontinuous.
     */
    public void resetState(String modifierId) {
        ModifierState state = statesById.get(modifierId);
        if (state != null) {
            state.userState = null;
            // Long.MIN_VALUE never equals frame - 1, so the next run reads as discontinuous;
            // weight and fade are kept.
            state.lastRunFrame = Long.MIN_VALUE;
        }
    }

    /**
     * Resets the state of every modifier. Called when the model is rebound so no modifier inherits another
     * model's state.
     */
    public void resetAllState() {
        for (ModifierState state : statesById.values()) {
            state.userState = null;
            state.lastRunFrame = Long.MIN_VALUE;
        }
    }

    public AzAnimationContext<T> animationContext() {
        return animationContext;
    }

    /**
     * Undoes the previous frame's committed pose writes, as long as the bound model is still the current one.
     */
    public void restore() {
        if (!committed) {
            return;
        }
        committed = false;
        // If the model changed, the touched bones belong to the old model and are not written
        // back, but the list is still dropped.
        if (boundModel == animationContext.boneCache().getBakedModel()) {
            int n = touched.size();
            for (int i = 0; i < n; i++) {
                touched.get(i).restore();
            }
        }
        touched.clear();
    }

    /**
     * Runs the registered modifier stack at {@code partialTick} and commits the result. Restores the previous
     * writes first, so calling it again within a frame does not stack writes.
     */
    public void apply(AzPoseModifierRegistry<T> registry, T animatable, float partialTick) {
        // Must run before bindModel, which clears touched and would lose the bones to restore.
        restore();
        // Also drops bones left over from a run that threw before commit, when committed stayed
        // false.
        touched.clear();
        bindModel();

        AzPoseModifierEntry<T>[] entries = registry.sorted();
        if (entries.length == 0) {
            // Returns before frame and lastAnimTime advance, so an empty registry leaves
            // continuity untouched.
            return; // no modifiers registered
        }
        alignStates(registry, entries);

        double animTime = animationContext.timer().getAnimTime();
        double gap = animTime - lastAnimTime;
        // Example: last 4.5, now 5.0 gives gap 0.5, continuous; a jump to 16.0 (gap 11.0) or back
        // to 4.0 is discontinuous.
        boolean layerDiscontinuous = Double.isNaN(gap) || gap < 0.0 || gap > 10.0;
        lastAnimTime = animTime;
        frame++;
        // A discontinuous run passes a delta of 0 rather than the raw gap.
        poseContext.begin(animatable, partialTick, animTime, layerDiscontinuous ? 0.0 : gap);

        AzPoseDebug.Tracker debug = AzPoseDebug.isEnabled()
                ? AzPoseDebug.begin(animatable, partialTick, animTime, gap, layerDiscontinuous)
                : null;
        try {
            for (int i = 0; i < entries.length; i++) {
                AzPoseModifierEntry<T> entry = entries[i];
                ModifierState state = alignedStates[i];
                // Also advances any active fade to animTime.
                float weight = (float) state.weight(animTime, entry);
                if (weight <= 0.0F) {
                    continue; // zero weight: not run
                }
                currentEntry = entry;
                currentState = state;
                currentWeight = Math.min(weight, 1.0F);
                // Example: at frame 7, a modifier last run at frame 6 is continuous; one skipped
                // at frame 6 by zero weight still holds 5 and reads as discontinuous.
                boolean modifierDiscontinuous = layerDiscontinuous || state.lastRunFrame != frame - 1L;
                poseContext.enter(modifierDiscontinuous);
                state.lastRunFrame = frame;
                if (debug != null) {
                    debug.modifier(entry.id(), currentWeight, modifierDiscontinuous);
                }
                entry.modifier().apply(poseContext);
            }
        } finally {
            // Cleared in finally, so canWrite is false and state() throws outside a run, even when
            // a modifier throws.
            currentEntry = null;
            currentState = null;
            poseContext.end();
            if (debug != null) {
                AzPoseDebug.clearCurrent();
            }
        }

        int n = touched.size();
        for (int i = 0; i < n; i++) {
            touched.get(i).commit();
        }
        // Left false when nothing was written, so the next restore does nothing.
        committed = !touched.isEmpty();
        if (debug != null) {
            AzPoseDebug.end(debug, touched);
        }
    }

    // === current run ===

    long frame() {
        return frame;
    }

    float weight() {
        return currentWeight;
    }

    AzPoseModifierEntry<T> currentEntry() {
        if (currentEntry == null) {
            throw new IllegalStateException("No pose modifier is running");
        }
        return currentEntry;
    }

    boolean canWrite(AzBone bone) {
        // Writes are allowed only while a modifier runs, and only to bones inside its mask.
        return currentEntry != null && currentEntry.mask().includes(bone);
    }

    void markTouched(AzPoseBone bone) {
        touched.add(bone);
    }

    // === bones and modifier state ===

    AzPoseBone bone(String name) {
        AzPoseBone poseBone = bonesByName.get(name);
        if (poseBone == null) {
            // With no model bound yet, every name resolves to MISSING.
            AzBone bone = boundModel == null ? null : boundModel.getBoneOrNull(name);
            poseBone = bone == null ? AzPoseBone.MISSING : new AzPoseBone(this, bone);
            bonesByName.put(name, poseBone);
        }
        return poseBone;
    }

    <S> S state(Supplier<S> factory) {
        ModifierState state = currentState;
        if (state == null) {
            throw new IllegalStateException("No pose modifier is running");
        }
        if (state.userState == null) {
            state.userState = factory.get();
        }
        // The cast is unchecked: a modifier must ask for the same type every time, or its caller
        // fails on the returned object.
        return (S) state.userState;
    }

    // === binding ===

    private void bindModel() {
        AzBakedModel model = animationContext.boneCache().getBakedModel();
        // Identity check, so only a different model instance rebinds.
        if (model != boundModel) {
            if (boundModel != null && AzPoseDebug.isEnabled()) {
                AzPoseDebug.modelRebound(animationContext.animatable(), boundModel, model);
            }
            boundModel = model;
            bonesByName.clear();
            touched.clear();
            // Bone wrappers, pending writes and user state all belong to the old model and are
            // dropped.
            resetAllState();
        }
    }

    private void alignStates(AzPoseModifierRegistry<T> registry, AzPoseModifierEntry<T>[] entries) {
        int version = registry.version();
        // Fast path: same registry instance, unchanged version and matching length keep the
        // existing array.
        if (registry == boundRegistry && version == boundRegistryVersion && alignedStates.length == entries.length) {
            return;
        }
        ModifierState[] states = new ModifierState[entries.length];
        for (int i = 0; i < entries.length; i++) {
            states[i] = stateFor(entries[i].id());
        }
        alignedStates = states;
        boundRegistry = registry;
        boundRegistryVersion = version;
    }

    private ModifierState stateFor(String modifierId) {
        return statesById.computeIfAbsent(modifierId, ignored -> new ModifierState());
    }

    private double defaultWeightOf(String modifierId) {
        AzPoseModifierEntry<T> entry = boundRegistry == null ? null : boundRegistry.get(modifierId);
        // Unknown ids and an unbound registry both fall back to 1.0.
        return entry == null ? 1.0 : entry.defaultWeight();
    }

    private static final class ModifierState {

        private final AzWeightFade fade = new AzWeightFade();
        private double weight;
        /** False until first touched, so the entry's default weight is in force by default. */
        private boolean weightInitialized;

        /** The frame this modifier last ran, for the continuity check; anything not last-frame reads as a gap. */
        private long lastRunFrame = Long.MIN_VALUE;

        /** This modifier's state object, created through {@code state(Supplier)}. */
        private @Nullable Object userState;

        /**
         * The first call seeds the weight from the entry's default; an active fade then replaces
         * it with the fade value at animTime.
         */
        double weight(double animTime, AzPoseModifierEntry<?> entry) {
            if (!weightInitialized) {
                weight = entry.defaultWeight();
                weightInitialized = true;
            }
            if (fade.isActive()) {
                weight = fade.update(animTime);
            }
            return weight;
        }
    }
}
