// Stand-in for Fabric API's Event: a list of listeners and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Event<T> {
    protected final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** A listener that calls every registered listener in order. */
    public abstract T invoker();
}
