// Stand-in for Cloth Config's AutoConfig ConfigSerializer, written for this project.
package me.shedaniel.autoconfig.serializer;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/** Reads and writes one config class. */
public interface ConfigSerializer<T extends ConfigData> {
    void serialize(T config) throws SerializationException;

    /** The stored config, or a default one when nothing is stored yet. */
    T deserialize() throws SerializationException;

    T createDefault();

    @FunctionalInterface
    interface Factory<T extends ConfigData> {
        ConfigSerializer<T> create(Config definition, Class<T> configClass);
    }

    class SerializationException extends Exception {
        public SerializationException(Throwable cause) {
            super(cause);
        }
    }
}
