// Stand-in for Minecraft's Language, written for this project: only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * The English translations: every {@code assets/<namespace>/lang/en_us.json} found on the class
 * path, read once on first use. When two files hold the same key, the later one on the class path
 * wins. A key found in none of them is answered with the key itself (or the given default).
 */
public class Language {
    /** Number specifiers such as %d or %.1f, which translations do not support; they become %s. */
    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /**
     * Built on the first call by reading every en_us.json on the class path, mod files included.
     * The game's Language instead starts from the vanilla assets/minecraft file alone, and later
     * instances replace it through inject.
     */
    public static Language getInstance() {
        Language result = instance;
        if (result == null) {
            synchronized (Language.class) {
                result = instance;
                if (result == null) {
                    result = new Language(loadFromClasspath());
                    instance = result;
                }
            }
        }
        return result;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return entries.getOrDefault(key, defaultValue);
    }

    private static Map<String, String> loadFromClasspath() {
        Map<String, String> entries = new HashMap<>();
        for (URL url : findLangFiles()) {
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    String value = UNSUPPORTED_FORMAT.matcher(entry.getValue().getAsString()).replaceAll("%$1s");
                    entries.put(entry.getKey(), value);
                }
            } catch (IOException e) {
                // A file that cannot be read stops all loading with this exception, and malformed
                // JSON escapes as a parse exception too. The game's default loading logs either
                // failure and keeps going.
                throw new UncheckedIOException("Cannot read " + url, e);
            }
        }
        return entries;
    }

    /** The lang files under each class path root that holds an {@code assets} folder. */
    private static List<URL> findLangFiles() {
        Set<String> found = new LinkedHashSet<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    addFromDirectory(Path.of(root.toURI()), found);
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    addFromJar(new File(connection.getJarFileURL().toURI()), found);
                }
            }
            // Jars without directory entries answer no "assets" resource; look inside them too.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.endsWith(".jar") && new File(entry).isFile()) {
                    addFromJar(new File(entry), found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<URL> urls = new ArrayList<>();
        for (String url : found) {
            try {
                urls.add(new URI(url).toURL());
            } catch (URISyntaxException | IOException e) {
                throw new IllegalStateException("Bad lang file location " + url, e);
            }
        }
        return urls;
    }

    private static void addFromDirectory(Path assets, Set<String> found) throws IOException {
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    found.add(file.toUri().toString());
                }
            }
        }
    }

    private static void addFromJar(File jar, Set<String> found) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            Enumeration<JarEntry> jarEntries = file.entries();
            while (jarEntries.hasMoreElements()) {
                String name = jarEntries.nextElement().getName();
                if (LANG_FILE.matcher(name).matches()) {
                    found.add("jar:" + jar.toURI() + "!/" + name);
                }
            }
        }
    }
}
