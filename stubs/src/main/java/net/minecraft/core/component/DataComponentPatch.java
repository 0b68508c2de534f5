// Stand-in for Minecraft's DataComponentPatch: the components a stack adds to its item, such as a custom name.
package net.minecraft.core.component;

import java.util.Map;
import java.util.TreeMap;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /**
     * Components are plain text keyed by name here; Minecraft's patch maps component types to
     * typed values and can mark a component as removed.
     */
    private final Map<String, String> components;

    public DataComponentPatch(Map<String, String> components) { this.components = new TreeMap<>(components); }

    public DataComponentPatch with(String component, String value) {
        Map<String, String> changed = new TreeMap<>(components);
        changed.put(component, value);
        return new DataComponentPatch(changed);
    }

    public String get(String component) { return components.get(component); }

    public boolean isEmpty() { return components.isEmpty(); }

    @Override
    public boolean equals(Object other) { return other instanceof DataComponentPatch patch && patch.components.equals(components); }

    @Override
    public int hashCode() { return components.hashCode(); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        components.forEach((component, value) -> text.append(text.length() > 1 ? ", " : "").append(component).append("=>").append(value));
        return text.append('}').toString();
    }
}
