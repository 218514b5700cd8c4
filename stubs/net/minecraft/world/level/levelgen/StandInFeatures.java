// Part of the stand-in game, not a Minecraft class: the data pack's biome modifiers, as NeoForge
// applies them to the biomes at server start.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads every {@code data/<namespace>/neoforge/biome_modifier/*.json} on the class path. A
 * {@code neoforge:add_features} modifier adds its placed features (read from
 * {@code worldgen/placed_feature}, whose configured feature is read from
 * {@code worldgen/configured_feature}, whose type names a {@link Feature} in
 * {@link BuiltInRegistries#FEATURE}) to its biomes, in its decoration step. Placement modifiers
 * are not served: a placed feature runs once per chunk, at the chunk's lowest corner.
 */
public final class StandInFeatures {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandInFeatures.class);
    private static final String ADD_FEATURES = "neoforge:add_features";

    /** A placed feature: its id, its feature and the settings it was configured with. */
    public record Placed(ResourceLocation id, Feature<?> feature, FeatureConfiguration config) {

        /** Places the feature at {@code origin} in {@code level}; true if anything was placed. */
        @SuppressWarnings("unchecked")
        public boolean place(WorldGenLevel level, BlockPos origin) {
            return ((Feature<FeatureConfiguration>) feature).place(new FeaturePlaceContext<>(level, origin, config));
        }
    }

    private final ClassLoader loader;
    private final Map<ResourceLocation, Placed> placed = new HashMap<>();

    private StandInFeatures(ClassLoader loader) {
        this.loader = loader;
    }

    /** Applies every biome modifier found through {@code loader} to the biomes of {@code biomes}. */
    public static void apply(ClassLoader loader, Registry<Biome> biomes) {
        StandInFeatures reader = new StandInFeatures(loader);
        for (Map.Entry<ResourceLocation, JsonObject> modifier : reader.modifiers().entrySet()) {
            JsonObject json = modifier.getValue();
            String type = json.get("type").getAsString();
            // Only add_features is applied here; other types are skipped with a warning. NeoForge
            // also applies its other built-in modifier types, such as remove_features and
            // add_spawns.
            if (!type.equals(ADD_FEATURES)) {
                LOGGER.warn("Biome modifier {}: type {} is not served by the stand-in; skipped", modifier.getKey(), type);
                continue;
            }
            GenerationStep.Decoration step = step(json.get("step").getAsString());
            List<Placed> features = new ArrayList<>();
            // Here features must be one id or a list of ids, while NeoForge reads this field as a
            // holder set, so it also accepts a placed-feature tag.
            for (ResourceLocation id : ids(json.get("features"))) features.add(reader.placedFeature(id));
            List<Holder<Biome>> targets = biomes(biomes, json.get("biomes"));
            for (Holder<Biome> biome : targets) {
                for (Placed feature : features) biome.value().addFeature(step, feature);
            }
            LOGGER.info("Biome modifier {}: {} feature(s) added to {} biome(s) at {}", modifier.getKey(),
                    features.size(), targets.size(), step.getSerializedName());
        }
    }

    /** Every biome modifier on the class path, by id. */
    private Map<ResourceLocation, JsonObject> modifiers() {
        Map<ResourceLocation, JsonObject> found = new HashMap<>();
        try {
            // Modifiers are found here only as files on the class path, unlike NeoForge, which
            // reads them from the biome modifier registry built from every loaded data pack.
            for (URL url : Collections.list(loader.getResources("data"))) {
                walk(url, data -> {
                    try (Stream<Path> namespaces = Files.list(data)) {
                        for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                            Path folder = namespace.resolve("neoforge/biome_modifier");
                            if (!Files.isDirectory(folder)) continue;
                            try (Stream<Path> files = Files.list(folder)) {
                                for (Path file : (Iterable<Path>) files::iterator) {
                                    String name = file.getFileName().toString();
                                    if (!name.endsWith(".json")) continue;
                                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                            namespace.getFileName().toString().replace("/", ""),
                                            name.substring(0, name.length() - ".json".length()));
                                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                        found.put(id, JsonParser.parseReader(reader).getAsJsonObject());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read the biome modifiers", e);
        }
        return found;
    }

    private interface FolderAction {
        void run(Path folder) throws IOException;
    }

    /** Runs {@code action} on the folder {@code url} names, in a directory or inside a jar. */
    private static void walk(URL url, FolderAction action) throws IOException {
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (!"jar".equals(uri.getScheme())) {
            action.run(Path.of(uri));
            return;
        }
        FileSystem jar;
        boolean opened = false;
        try {
            jar = FileSystems.newFileSystem(uri, Map.of());
            opened = true;
        } catch (FileSystemAlreadyExistsException e) {
            jar = FileSystems.getFileSystem(uri);
        }
        try {
            action.run(jar.provider().getPath(uri));
        } finally {
            if (opened) jar.close();
        }
    }

    /** The placed feature {@code id}, read once. */
    private Placed placedFeature(ResourceLocation id) {
        Placed known = placed.get(id);
        if (known != null) return known;
        JsonObject json = read(id, "worldgen/placed_feature");
        if (json.has("placement") && !json.getAsJsonArray("placement").isEmpty()) {
            throw new IllegalArgumentException("placed feature " + id + ": placement modifiers are not served by the stand-in");
        }
        ResourceLocation configuredId = ResourceLocation.parse(json.get("feature").getAsString());
        JsonObject configured = read(configuredId, "worldgen/configured_feature");
        ResourceLocation type = ResourceLocation.parse(configured.get("type").getAsString());
        Feature<?> feature = BuiltInRegistries.FEATURE.get(type);
        if (feature == null) throw new IllegalArgumentException("configured feature " + configuredId + ": no feature " + type);
        FeatureConfiguration config = feature.configurationCodec()
                .parse(JsonOps.INSTANCE, configured.get("config")).getOrThrow();
        Placed made = new Placed(id, feature, config);
        placed.put(id, made);
        return made;
    }

    /** The JSON file {@code data/<namespace>/<folder>/<path>.json}. */
    private JsonObject read(ResourceLocation id, String folder) {
        String path = "data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("no " + path + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("could not read " + path, e);
        }
    }

    private static GenerationStep.Decoration step(String name) {
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            if (step.getSerializedName().equals(name)) return step;
        }
        throw new IllegalArgumentException("unknown decoration step " + name);
    }

    /** One id or a list of ids. */
    private static List<ResourceLocation> ids(JsonElement element) {
        List<ResourceLocation> out = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) out.add(ResourceLocation.parse(e.getAsString()));
        } else {
            out.add(ResourceLocation.parse(element.getAsString()));
        }
        return out;
    }

    /** A biome tag ({@code #namespace:path}), one biome id, or a list of biome ids. */
    private static List<Holder<Biome>> biomes(Registry<Biome> registry, JsonElement element) {
        List<Holder<Biome>> out = new ArrayList<>();
        if (element.isJsonPrimitive() && element.getAsString().startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(element.getAsString().substring(1)));
            registry.getTag(tag).ifPresent(set -> set.forEach(out::add));
            return out;
        }
        for (ResourceLocation id : ids(element)) {
            registry.getHolder(ResourceKey.create(Registries.BIOME, id)).ifPresent(out::add);
        }
        return out;
    }
}
