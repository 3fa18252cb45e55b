// Stand-in for the host's event publisher.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls each registered {@link EventListener} method whose parameter type the event is an
 * instance of, on the publishing thread. A listener's exception is logged.
 */
public class EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(EventPublisher.class);

    private final Map<Object, List<Method>> listeners = new ConcurrentHashMap<>();

    public void register(Object listener) {
        // An object with no @EventListener method is kept here with an empty list, while the
        // library's publisher rejects it with IllegalArgumentException.
        listeners.put(listener, Arrays.stream(listener.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1)
                .peek(method -> method.setAccessible(true))
                .collect(Collectors.toList()));
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        listeners.forEach((listener, methods) -> methods.stream()
                .filter(method -> method.getParameterTypes()[0].isInstance(event))
                .forEach(method -> {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener {} failed on {}", listener, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener {} can't be called", listener, e);
                    }
                }));
    }
}
