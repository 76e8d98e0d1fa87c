// Stand-in for NeoForge 21.1: the working event bus (listeners by event class, priorities, cancel)
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, Object owner) {
    }

    private final String name;
    private final boolean modBus;
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registeredTargets = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile Listener[] snapshot = new Listener[0];

    /** Stand-in: modBus=true accepts only IModBusEvent listeners, false (game bus) rejects them. */
    public EventBus(String name, boolean modBus) {
        this.name = name;
        this.modBus = modBus;
    }

    public String getName() {
        return name;
    }

    public boolean isModBus() {
        return modBus;
    }

    // ---- registration ----

    /** Like NeoForge: registering the same target (class or object) again does nothing. */
    @Override
    public void register(Object target) {
        synchronized (this) {
            if (!registeredTargets.add(target)) {
                return;
            }
        }
        try {
            if (target instanceof Class<?> clazz) {
                registerClass(clazz);
            } else {
                registerObject(target);
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                registeredTargets.remove(target);
            }
            throw e;
        }
    }

    /**
     * Stand-in (for the loader's @EventBusSubscriber classes): registers the class's static @SubscribeEvent methods
     * that pass the filter, with the class as the target. Returns false (and does nothing) when the class is
     * registered on this bus already.
     */
    public boolean registerStaticMethods(Class<?> clazz, Predicate<Method> filter) {
        synchronized (this) {
            if (!registeredTargets.add(clazz)) {
                return false;
            }
        }
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) && filter.test(m)) {
                registerMethod(null, m);
            }
        }
        return true;
    }

    private void registerClass(Class<?> clazz) {
        boolean found = false;
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (!Modifier.isStatic(m.getModifiers())) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                        + " to be static because register() was called with a class type");
            }
            registerMethod(null, m);
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException(clazz + " has no @SubscribeEvent methods, but register was called anyway");
        }
    }

    /** Like NeoForge: the public instance methods annotated @SubscribeEvent; static ones are an error. */
    private void registerObject(Object obj) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                            + " to NOT be static because register() was called with an instance type");
                }
            }
        }
        boolean found = false;
        for (Method m : obj.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || !m.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            registerMethod(obj, m);
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException(obj.getClass() + " has no @SubscribeEvent methods, but register was called anyway");
        }
    }

    @SuppressWarnings("unchecked")
    private void registerMethod(Object owner, Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation but needs one Event parameter");
        }
        SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
        m.setAccessible(true);
        Consumer<Event> action = event -> {
            try {
                m.invoke(owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) {
                    throw re;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        };
        add(params[0], ann.priority(), ann.receiveCanceled(), action, owner == null ? m.getDeclaringClass() : owner);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
        addListener(priority, false, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, receiveCanceled, consumer);
    }

    @Override
    public <T extends Event> void addListener(boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, receiveCanceled, eventType, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<T> type = resolveEventType(consumer);
        addListener(priority, receiveCanceled, type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, priority, receiveCanceled, (Consumer<Event>) (Consumer<?>) consumer, consumer);
    }

    /** Stand-in: finds T of a Consumer<T> lambda / method reference / class with typetools. */
    @SuppressWarnings("unchecked")
    public static <T extends Event> Class<T> resolveEventType(Consumer<T> consumer) {
        Class<?> type;
        try {
            type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        } catch (RuntimeException e) {
            type = TypeResolver.Unknown.class;
        }
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer
                    + " (run with --add-opens java.base/java.lang=ALL-UNNAMED, or use addListener(Class, Consumer))");
        }
        return (Class<T>) type;
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action, Object owner) {
        boolean isMod = IModBusEvent.class.isAssignableFrom(type);
        if (modBus && !isMod) {
            throw new IllegalArgumentException("This bus only accepts subclasses of IModBusEvent, which " + type + " is not");
        }
        if (!modBus && isMod) {
            throw new IllegalArgumentException("IModBusEvent events are not allowed on the game bus: " + type);
        }
        listeners.add(new Listener(type, priority, receiveCanceled, action, owner));
        rebuild();
    }

    private void rebuild() {
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort((a, b) -> Integer.compare(a.priority().ordinal(), b.priority().ordinal())); // stable
        snapshot = sorted.toArray(new Listener[0]);
    }

    @Override
    public synchronized void unregister(Object object) {
        registeredTargets.remove(object);
        listeners.removeIf(l -> l.owner() == object);
        rebuild();
    }

    // ---- dispatch ----

    @Override
    public <T extends Event> T post(T event) {
        return dispatch(null, event);
    }

    @Override
    public <T extends Event> T post(EventPriority phase, T event) {
        return dispatch(phase, event);
    }

    private <T extends Event> T dispatch(EventPriority phase, T event) {
        Listener[] ls = snapshot;
        for (Listener l : ls) {
            if ((phase != null && l.priority() != phase) || !l.type().isInstance(event)) {
                continue;
            }
            if (!l.receiveCanceled() && event instanceof ICancellableEvent c && c.isCanceled()) {
                continue;
            }
            l.action().accept(event);
        }
        return event;
    }

    /** Stand-in: number of listeners (for checks). */
    public synchronized int listenerCount() {
        return listeners.size();
    }

    /**
     * Does nothing, and post always dispatches; a NeoForge bus built with startShutdown drops
     * posted events until start() is called.
     */
    @Override
    public void start() {
    }
}
