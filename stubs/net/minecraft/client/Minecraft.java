/*
 * Stand-in for the game's client instance, not the game's own class: the game client is a host
 * program that is not rebuilt. getInstance is null until a client is created, and a client knows
 * whether it runs an integrated server.
 */
package net.minecraft.client;

import org.jetbrains.annotations.Nullable;

/**
 * The running game client.
 */
public class Minecraft {

    @Nullable private static Minecraft instance;

    private final boolean singleplayerServer;

    /** Creates the client, which getInstance returns from then on. */
    public Minecraft(boolean singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
        instance = this;
    }

    @Nullable
    public static Minecraft getInstance() {
        return instance;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }
}
