/*
 * A linear fade of a weight between two values over a length in animation ticks. The fade starts
 * counting at the first update after start, because start is called outside a pose run and does
 * not know the animation time: start(1, 0, 10) and updates at 20, 25 and 30 give 1, 0.5 and 0,
 * and after the last the fade is no longer active.
 */
package mod.azure.azurelib.animation.controller;

/**
 * A weight moving linearly from one value to another.
 */
public final class AzWeightFade {

    private double from;
    private double to;
    private double lengthTicks;
    /** NaN until the first update after start anchors the fade. */
    private double startTime = Double.NaN;
    private boolean active;

    public void start(double from, double to, double lengthTicks) {
        this.from = from;
        this.to = to;
        this.lengthTicks = lengthTicks;
        this.startTime = Double.NaN;
        this.active = true;
    }

    /** The weight at animTime; ends the fade once its length has passed. */
    public double update(double animTime) {
        if (Double.isNaN(startTime)) {
            startTime = animTime;
        }
        double progress = (animTime - startTime) / lengthTicks;
        if (progress >= 1.0) {
            active = false;
            return to;
        }
        return from + (to - from) * Math.max(0.0, progress);
    }

    public boolean isActive() {
        return active;
    }

    public void cancel() {
        active = false;
    }
}
