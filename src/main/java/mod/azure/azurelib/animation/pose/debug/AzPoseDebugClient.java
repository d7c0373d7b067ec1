/*
 * Reports whether the client runs an integrated server or is connected to a remote one, for debug
 * output.
 */
package mod.azure.azurelib.animation.pose.debug;

import net.minecraft.client.Minecraft;

/**
 * Client-side environment label for the debug tracker.
 */
final class AzPoseDebugClient {

    private AzPoseDebugClient() {
        throw new UnsupportedOperationException();
    }

    static String environment() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to a plain label when no client instance is available.
        if (minecraft == null) {
            return "client";
        }
        return minecraft.hasSingleplayerServer() ? "client/integrated" : "client/remote";
    }
}
