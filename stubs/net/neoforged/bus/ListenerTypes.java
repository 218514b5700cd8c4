// Stand-in helper for NeoForge's EventBus, written for this project: finds a listener's event type.
package net.neoforged.bus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The event type of a {@code Consumer} listener. A class that implements {@code Consumer<E>}
 * names it in its generic interfaces. A lambda or method reference does not keep it at run time,
 * so the calling method's bytecode is read with ASM: the {@code invokedynamic} that made the
 * consumer, just before the {@code addListener} call on the caller's line, states the type it takes.
 */
final class ListenerTypes {
    private static final String METAFACTORY = "java/lang/invoke/LambdaMetafactory";
    private static final String CONSUMER_DESC = "Ljava/util/function/Consumer;";

    private ListenerTypes() {}

    static Class<?> eventType(Consumer<?> listener, Class<?> busClass) {
        Class<?> cls = listener.getClass();
        if (!cls.isSynthetic() && !cls.isHidden()) {
            Class<?> declared = fromGenericInterfaces(cls);
            if (declared != null) {
                return declared;
            }
        }
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.filter(f -> f.getDeclaringClass() != busClass
                        && f.getDeclaringClass() != ListenerTypes.class).findFirst())
                .orElseThrow();
        return fromCaller(caller).orElseThrow(() -> new IllegalArgumentException(
                "cannot tell the event type of the listener added at " + caller));
    }

    private static Class<?> fromGenericInterfaces(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return arg;
                }
            }
        }
        return null;
    }

    private static Optional<Class<?>> fromCaller(StackWalker.StackFrame frame) {
        Class<?> owner = frame.getDeclaringClass();
        ClassLoader loader = owner.getClassLoader() != null ? owner.getClassLoader()
                : ClassLoader.getSystemClassLoader();
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(owner.getName().replace('.', '/') + ".class")) {
            if (in == null) {
                return Optional.empty();
            }
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            return Optional.empty();
        }
        int line = frame.getLineNumber();
        Set<String> candidates = new LinkedHashSet<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals(frame.getMethodName()) || !method.desc.equals(frame.getDescriptor())) {
                continue;
            }
            int currentLine = -1;
            String lastConsumerArg = null;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LineNumberNode ln) {
                    currentLine = ln.line;
                } else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsm.getOwner().equals(METAFACTORY)
                        && indy.desc.endsWith(CONSUMER_DESC) && indy.bsmArgs.length >= 3
                        && indy.bsmArgs[2] instanceof org.objectweb.asm.Type instantiated) {
                    lastConsumerArg = instantiated.getArgumentTypes()[0].getClassName();
                } else if (insn instanceof MethodInsnNode call && call.name.equals("addListener")
                        && call.desc.equals("(" + CONSUMER_DESC + ")V")
                        && (line < 0 || currentLine == line) && lastConsumerArg != null) {
                    candidates.add(lastConsumerArg);
                }
            }
        }
        // Listeners are resolved from the caller's bytecode here: with no single lambda type
        // before an addListener call on the caller's line (or anywhere in the method when the
        // frame has no line number), eventType throws IllegalArgumentException, so two listeners
        // of different types on one line fail. NeoForge's bus instead resolves the type from the
        // consumer's own class, without reading class files or line numbers.
        if (candidates.size() != 1) {
            return Optional.empty();
        }
        try {
            return Optional.of(Class.forName(candidates.iterator().next(), false, loader));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }
}
