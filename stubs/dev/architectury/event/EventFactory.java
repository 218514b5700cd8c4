// Stand-in for Architectury's EventFactory, written for this project: only what the events here need.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Builds events whose invoker is a {@link Proxy} over the listener list. */
public final class EventFactory {
    private EventFactory() {}

    /**
     * An event whose invoker calls each listener in registration order. Listener methods return
     * void here, so the invoker returns nothing.
     */
    public static <T> Event<T> createLoop(Class<T> type) {
        return new LoopEvent<>(type);
    }

    private static final class LoopEvent<T> implements Event<T> {
        // Copy-on-write, so a listener registered while the event fires does not break the loop.
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        LoopEvent(Class<T> type) {
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (self, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return objectMethod(self, method, args, type);
                        }
                        for (T listener : listeners) {
                            try {
                                method.invoke(listener, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                        return null;
                    });
            this.invoker = type.cast(proxy);
        }

        private static Object objectMethod(Object self, Method method, Object[] args, Class<?> type) {
            return switch (method.getName()) {
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                default -> "invoker of " + type.getName();
            };
        }

        @Override
        public T invoker() {
            return invoker;
        }

        @Override
        public void register(T listener) {
            listeners.add(listener);
        }
    }
}
