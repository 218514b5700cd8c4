// Part of the stand-in game, not a Minecraft class: the game's class loader, which loads the
// game's and the mods' classes itself and passes each one through the mixin transformer.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Classes from a folder of the class path (the game, the stand-ins, the mod, the tests) are
 * defined here, transformed once {@link #startMixins} has run; classes from jars (the libraries),
 * the JDK's, and this package's come from the parent. The launcher makes one (standin.Main); the
 * tests run with it as the system class loader (pom.xml), so they share the game's classes.
 */
public final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static GameClassLoader instance;
    private static IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    static GameClassLoader instance() {
        return instance;
    }

    /**
     * Starts sponge-mixin with the mods' mixin configs on the client or the server side; the
     * classes loaded from then on are transformed. Once a process: later calls do nothing.
     */
    public static synchronized void startMixins(List<String> configs, boolean client) {
        if (transformer != null) return;
        if (instance == null) throw new IllegalStateException("the game runs in a GameClassLoader: start it with"
                + " standin.Main, or with -Djava.system.class.loader=standin.mixin.GameClassLoader");
        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        transformer = ((StandInMixinService) MixinService.getService()).enterDefaultPhase();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // Unlike ClassLoader's parent-first order, a class the parent finds in a folder is
                // defined here so it can be transformed. standin.mixin stays with the parent, so
                // the transformer and instance fields exist only once.
                URL url = name.startsWith("standin.mixin.") ? null
                        : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || !"file".equals(url.getProtocol())) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
