/*
 * The animation time of one animatable, in ticks. Its caller updates it from the game time and
 * the partial tick before each pose, so a render halfway through tick 40 reads 40.5.
 */
package mod.azure.azurelib.animation;

/**
 * Animation time in ticks, updated by the caller each frame.
 */
public final class AzAnimationTimer {

    private double animTime;

    public double getAnimTime() {
        return animTime;
    }

    public void update(long gameTime, float partialTick) {
        this.animTime = gameTime + (double) partialTick;
    }
}
