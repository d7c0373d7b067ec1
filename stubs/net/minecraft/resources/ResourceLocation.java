/*
 * Stand-in for the game's namespaced id, not the game's own class: the game is a host program
 * that no registry serves, so only what this project and its example use is here. It prints as
 * namespace:path, the form the pose-debug filter matches.
 */
package net.minecraft.resources;

/**
 * A namespaced id such as {@code example:walker}.
 */
public record ResourceLocation(String namespace, String path) {

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
