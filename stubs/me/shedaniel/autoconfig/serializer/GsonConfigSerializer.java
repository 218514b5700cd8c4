// Stand-in for Cloth Config's AutoConfig GsonConfigSerializer, written for this project.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import dev.architectury.platform.Platform;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/** Stores a config as pretty-printed JSON in {@code <config folder>/<name>.json}. */
public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Class<T> configClass;
    private final String name;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.configClass = configClass;
        this.name = definition.name();
    }

    private Path path() {
        return Platform.getConfigFolder().resolve(name + ".json");
    }

    @Override
    public void serialize(T config) throws SerializationException {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                gson.toJson(config, out);
            }
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public T deserialize() throws SerializationException {
        Path path = path();
        if (!Files.exists(path)) {
            return createDefault();
        }
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T config = gson.fromJson(in, configClass);
            // An empty file reads as null.
            return config != null ? config : createDefault();
        } catch (IOException | JsonParseException e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public T createDefault() {
        try {
            // Unlike AutoConfig, which makes the no-argument constructor accessible before calling
            // it, this stub calls it as it is, so a config class whose constructor is not
            // accessible from here ends in the IllegalStateException below.
            return configClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new IllegalStateException(configClass + " needs a public no-argument constructor", e);
        }
    }
}
