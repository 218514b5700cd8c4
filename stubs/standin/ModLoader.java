// Stand-in for NeoForge's mod loader, written for this project: reads the mod's
// META-INF/neoforge.mods.toml and constructs its @Mod class, as the real loader does.
package standin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Finds each mod on the class path, records it with the platform and constructs it. */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    /** A loaded mod: its container, its mod bus and the mixin configs its toml names. */
    public record LoadedMod(String modId, ModContainer container, IEventBus modBus, List<String> mixinConfigs) {}

    private final List<LoadedMod> mods = new ArrayList<>();

    /** Reads every mods.toml on the class path and records its mods as present. */
    public List<LoadedMod> discover(ClassLoader loader) throws IOException {
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            CommentedConfig toml = read(url);
            List<String> mixins = mixinConfigs(toml);
            List<CommentedConfig> modEntries = toml.getOrElse("mods", List.of());
            for (CommentedConfig entry : modEntries) {
                String modId = entry.get("modId");
                Platform.standInAddMod(modId, entry.getOrElse("version", "0"));
                ModContainer container = new ModContainer(modId);
                mods.add(new LoadedMod(modId, container, new EventBus(), mixins));
                roots.put(modId, rootOf(url));
                LOGGER.info("Found mod {} {} ({})", modId, entry.getOrElse("version", "0"), url);
            }
        }
        return mods;
    }

    private final Map<String, URI> roots = new java.util.HashMap<>();

    /**
     * The mixin configs every mods.toml on the class path names: the launcher hands them to the
     * transformer before the game's classes load.
     */
    public static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) configs.addAll(mixinConfigs(read(url)));
        return configs;
    }

    private static List<String> mixinConfigs(CommentedConfig toml) {
        List<String> mixins = new ArrayList<>();
        List<CommentedConfig> mixinEntries = toml.getOrElse("mixins", List.of());
        for (CommentedConfig entry : mixinEntries) mixins.add(entry.get("config"));
        return mixins;
    }

    private static CommentedConfig read(URL toml) throws IOException {
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        }
    }

    /** Constructs each mod's {@code @Mod} class with its mod bus and container. */
    public void construct(ClassLoader loader) throws Exception {
        // Mods are constructed in class-path order; NeoForge orders them by the dependencies
        // declared in their mods.toml.
        for (LoadedMod mod : mods) {
            String className = findModClass(roots.get(mod.modId()), mod.modId());
            if (className == null) throw new IllegalStateException("no @Mod(\"" + mod.modId() + "\") class found");
            LOGGER.info("Constructing mod {} ({})", mod.modId(), className);
            Class<?> modClass = Class.forName(className, true, loader);
            // Only a public constructor taking exactly (IEventBus, ModContainer) is accepted,
            // whereas NeoForge also takes other parameter sets, such as none or one with Dist.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(mod.modBus(), mod.container());
        }
    }

    public List<LoadedMod> mods() {
        return mods;
    }

    /** The folder or jar a mods.toml was found in. */
    private static URI rootOf(URL toml) {
        String text = toml.toString();
        try {
            return new URI(text.substring(0, text.length() - MODS_TOML.length()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scans the class files under the mod's root for {@code @Mod(modId)} without loading them. */
    private static String findModClass(URI root, String modId) throws IOException {
        FileSystem jar = null;
        Path base;
        if ("jar".equals(root.getScheme())) {
            String s = root.toString();
            jar = FileSystems.newFileSystem(URI.create(s.substring(0, s.indexOf("!/"))), Map.of());
            base = jar.getPath("/");
        } else {
            base = Path.of(root);
        }
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    String name = modClassName(new ClassReader(in), modId);
                    if (name != null) return name;
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return null;
    }

    private static String modClassName(ClassReader reader, String modId) {
        String[] found = new String[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name) && modId.equals(value)) {
                            found[0] = reader.getClassName().replace('/', '.');
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }
}
