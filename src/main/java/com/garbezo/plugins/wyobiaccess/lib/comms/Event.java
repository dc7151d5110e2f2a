package com.garbezo.plugins.wyobiaccess.lib.comms;

/**
 * Wraps a value so it is handed out once: the first getEvent call returns it, later calls return
 * null, while peek always returns it.
 */
public class Event<T> {
    private T mEvent;
    private boolean mHandled = false;

    /**
     * Constructor for Event
     * @param value the content
     */
    public Event(T value) {
        mEvent = value;
    }

    /**
     * Returns the content and prevents its use again.
     * @return the content
     */
    public T getEvent() {
        if (!mHandled) {
            mHandled = true;
            return mEvent;
        }

        // Already handled, so a second consumer gets null and must treat null as "nothing new".
        return null;
    }

    /**
     *
     * @return {@code true} if the event has been handled, {@code false} otherwise.
     */
    public boolean isHandled() {
        return mHandled;
    }

    /**
     * Returns the content, even if it's already been handled.
     * @return the content
     */
    public T peek() {
        return mEvent;
    }
}
