/*
 * The view a pose modifier gets of the current run. The layer drives it: begin sets the frame's
 * inputs, enter marks each modifier's own run as continuous or not, and end clears it. A modifier
 * reads the animatable, the partial tick, the animation time, the delta in ticks since the last
 * run (0 when its run is discontinuous), its weight and id, and reaches bones and its own state
 * object through it.
 */
package mod.azure.azurelib.animation.pose;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * What a running pose modifier sees.
 *
 * @param <T> the renderer-bound animatable type
 */
public final class AzPoseContext<T> {

    private final AzPoseLayer<T> layer;
    private @Nullable T animatable;
    private float partialTick;
    private double animTime;
    private double deltaTicks;
    private boolean discontinuous;

    AzPoseContext(AzPoseLayer<T> layer) {
        this.layer = layer;
    }

    void begin(T animatable, float partialTick, double animTime, double deltaTicks) {
        this.animatable = animatable;
        this.partialTick = partialTick;
        this.animTime = animTime;
        this.deltaTicks = deltaTicks;
    }

    void enter(boolean discontinuous) {
        this.discontinuous = discontinuous;
    }

    void end() {
        this.animatable = null;
    }

    public T animatable() {
        if (animatable == null) {
            throw new IllegalStateException("No pose run in progress");
        }
        return animatable;
    }

    public float partialTick() {
        return partialTick;
    }

    public double animTime() {
        return animTime;
    }

    /** Ticks since the previous run, or 0 when this modifier's run is discontinuous. */
    public double deltaTicks() {
        return discontinuous ? 0.0 : deltaTicks;
    }

    /** True when the layer jumped in time or this modifier did not run on the previous frame. */
    public boolean discontinuous() {
        return discontinuous;
    }

    /** The running modifier's weight, in (0, 1]. */
    public float weight() {
        return layer.weight();
    }

    public String modifierId() {
        return layer.currentEntry().id();
    }

    /** The bone of that name, or {@link AzPoseBone#MISSING} when the model has none. */
    public AzPoseBone bone(String name) {
        return layer.bone(name);
    }

    /** The running modifier's state object, made by {@code factory} on first use after a reset. */
    public <S> S state(Supplier<S> factory) {
        return layer.state(factory);
    }
}
