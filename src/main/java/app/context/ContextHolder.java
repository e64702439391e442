/*
 * Holds the current Android Context and pushes it to registered listeners. A listener added while
 * a context is set is called at once, and every later setContext call reaches all listeners.
 * clearContext only drops the reference and notifies no one.
 */
package app.context;

import android.content.Context;

import app.context.ContextListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextHolder {

    /**
     * Volatile so a context set on one thread is seen by readers on other threads without locking.
     */
    private volatile Context context;

    /**
     * A copy-on-write set ignores duplicate listeners. Its iterator works on a snapshot, so adding
     * a listener during a notification loop is allowed and that loop does not call the new
     * listener.
     */
    private final Set listeners = new CopyOnWriteArraySet();

    public final void addListener(ContextListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The field is read once into a local, so a concurrent clearContext cannot null it between
        // the check and the call.
        Context contextVal = context;
        if(contextVal != null) {
            listener.onContextAvailable(contextVal);
        }
        listeners.add(listener);
    }

    public final void clearContext() {
        context = null;
    }

    public final void setContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The new context is stored before notifying, so a listener added during this loop gets it
        // from addListener.
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ContextListener next = (ContextListener) iterator.next();
            next.onContextAvailable(context);
        }
    }
}
