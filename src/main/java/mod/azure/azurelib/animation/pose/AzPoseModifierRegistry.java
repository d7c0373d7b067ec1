/*
 * The pose modifiers of one renderer, kept by id. sorted() gives them by priority, ties in
 * registration order, and hands out the same array until the next change; version() moves on with
 * every change, so the layer knows when to realign its per-modifier state. Registering an id that
 * is already present replaces that entry in its place.
 */
package mod.azure.azurelib.animation.pose;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The registered modifiers of one renderer.
 *
 * @param <T> the renderer-bound animatable type
 */
public final class AzPoseModifierRegistry<T> {

    /** Insertion-ordered, so a stable sort keeps ties in registration order. */
    private final Map<String, AzPoseModifierEntry<T>> entries = new LinkedHashMap<>();
    private @Nullable AzPoseModifierEntry<T>[] sorted;
    private int version;

    public AzPoseModifierRegistry<T> register(AzPoseModifierEntry<T> entry) {
        entries.put(entry.id(), entry);
        changed();
        return this;
    }

    public void remove(String id) {
        if (entries.remove(id) != null) {
            changed();
        }
    }

    public @Nullable AzPoseModifierEntry<T> get(String id) {
        return entries.get(id);
    }

    @SuppressWarnings("unchecked")
    public AzPoseModifierEntry<T>[] sorted() {
        if (sorted == null) {
            sorted = entries.values().stream()
                    .sorted(Comparator.comparingInt(AzPoseModifierEntry::priority))
                    .toArray(AzPoseModifierEntry[]::new);
        }
        return sorted;
    }

    public int version() {
        return version;
    }

    private void changed() {
        sorted = null;
        version++;
    }
}
