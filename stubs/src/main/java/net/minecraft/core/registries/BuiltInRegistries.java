// Stand-in for Minecraft's BuiltInRegistries: the item registry, defaulting to air for unknown ids.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));

    static {
        // The items register themselves when Items is first used.
        Items.bootstrap();
    }

    public static final class DefaultedRegistry<T> {
        private final Map<ResourceLocation, T> byKey = new HashMap<>();
        private final Map<T, ResourceLocation> keys = new HashMap<>();
        private final ResourceLocation defaultKey;

        DefaultedRegistry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

        /**
         * A key registered twice silently replaces the earlier value here, where Minecraft's
         * registries reject duplicate keys and refuse entries once frozen.
         */
        public T register(ResourceLocation key, T value) {
            byKey.put(key, value);
            keys.put(value, key);
            return value;
        }

        public ResourceLocation getKey(T value) { return keys.getOrDefault(value, defaultKey); }

        public T get(ResourceLocation key) { return byKey.getOrDefault(key, byKey.get(defaultKey)); }
    }
}
