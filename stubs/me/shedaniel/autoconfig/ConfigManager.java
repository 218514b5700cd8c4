// Stand-in for Cloth Config's AutoConfig ConfigManager, written for this project: the holder behind AutoConfig.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the live instance of one config and loads and saves it through its serializer. */
final class ConfigManager<T extends ConfigData> implements ConfigHolder<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoConfig");

    private final String name;
    private final ConfigSerializer<T> serializer;
    private T config;

    ConfigManager(String name, ConfigSerializer<T> serializer) {
        this.name = name;
        this.serializer = serializer;
    }

    String name() {
        return name;
    }

    /**
     * Reads the stored config and validates it. When reading or validation fails, the live
     * instance is a validated default and false is returned (the stored file is left alone).
     */
    boolean load() {
        try {
            T loaded = serializer.deserialize();
            loaded.validatePostLoad();
            config = loaded;
            return true;
        } catch (ConfigSerializer.SerializationException | ConfigData.ValidationException e) {
            LOGGER.error("Config {} could not be loaded; using defaults", name, e);
            T fallback = serializer.createDefault();
            try {
                fallback.validatePostLoad();
            } catch (ConfigData.ValidationException invalid) {
                throw new IllegalStateException("the default " + name + " config is invalid", invalid);
            }
            config = fallback;
            return false;
        }
    }

    @Override
    public T getConfig() {
        return config;
    }

    @Override
    public void save() {
        try {
            serializer.serialize(config);
        } catch (ConfigSerializer.SerializationException e) {
            LOGGER.error("Config {} could not be saved", name, e);
        }
    }
}
