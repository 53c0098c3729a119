// Stand-in for the maker's event publisher: hands each published event to every registered
// @EventListener method whose parameter takes it, on the executor the host gives.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(EventPublisher.class);
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();
    private final Executor executor;

    public EventPublisher(Executor executor) {
        this.executor = executor;
    }

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(final Object event) {
        for (final Object listener : listeners) {
            for (final Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    // Every matching listener call goes to the executor, whereas the real
                    // publisher calls listeners synchronously unless the event is marked
                    // asynchronous-preferred.
                    executor.execute(() -> invoke(listener, method, event));
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException | IllegalAccessException e) {
            log.error("Listener " + method + " failed on " + event, e);
        }
    }
}
