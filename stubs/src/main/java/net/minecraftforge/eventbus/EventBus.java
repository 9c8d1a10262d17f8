// Stand-in for Forge's event bus: @SubscribeEvent methods of an instance (register(Object)) or the static ones of a
// class (register(Class)), each called with the posted events its parameter takes, and listeners added by
// addListener, each called with every posted event.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object target, Method method) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Event>> consumers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)
                    && Modifier.isStatic(method.getModifiers()) == isClass
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                listeners.add(new Listener(isClass ? null : target, method));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        consumers.add((Consumer<Event>) consumer);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method().invoke(listener.target(), event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Consumer<Event> consumer : consumers) {
            consumer.accept(event);
        }
        return false;
    }
}
