// Stand-in for Cloth Config's AutoConfig, written for this project: only what the mod calls.
package me.shedaniel.autoconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.gui.ConfigFieldsScreen;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import net.minecraft.client.gui.screens.Screen;

/** Registered config classes and their holders. */
public final class AutoConfig {
    private static final Map<Class<?>, ConfigManager<?>> HOLDERS = new ConcurrentHashMap<>();

    private AutoConfig() {}

    /**
     * Loads the config through the serializer the factory makes (a default instance when nothing
     * is stored), validates it and saves it back.
     *
     * @throws IllegalArgumentException when the class lacks {@link Config} or is already registered
     */
    public static <C extends ConfigData> ConfigHolder<C> register(Class<C> configClass,
            ConfigSerializer.Factory<C> factory) {
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) {
            throw new IllegalArgumentException(configClass + " is not annotated with @Config");
        }
        ConfigManager<C> manager = new ConfigManager<>(definition.name(), factory.create(definition, configClass));
        if (HOLDERS.putIfAbsent(configClass, manager) != null) {
            throw new IllegalArgumentException(configClass + " is already registered");
        }
        if (manager.load()) {
            manager.save();
        }
        return manager;
    }

    /** @throws IllegalArgumentException when the class was not registered */
    @SuppressWarnings("unchecked")
    public static <C extends ConfigData> ConfigHolder<C> getConfigHolder(Class<C> configClass) {
        ConfigHolder<C> holder = (ConfigHolder<C>) HOLDERS.get(configClass);
        if (holder == null) {
            throw new IllegalArgumentException(configClass + " is not registered");
        }
        return holder;
    }

    /** A screen listing each field of the registered config with its current value, to edit and save. */
    public static <C extends ConfigData> Supplier<Screen> getConfigScreen(Class<C> configClass, Screen parent) {
        ConfigHolder<C> holder = getConfigHolder(configClass);
        String name = ((ConfigManager<C>) holder).name();
        return () -> new ConfigFieldsScreen(parent, name, holder);
    }
}
