package app.context;

import android.content.Context;

import app.context.b_2;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextHolder {

    private volatile Context context;

    private final Set listeners = new CopyOnWriteArraySet();

    public final void addListener(b_2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Context contextVal = context;
        if(contextVal != null) {
            listener.a(contextVal);
        }
        listeners.add(listener);
    }

    public final void clearContext() {
        context = null;
    }

    public final void setContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        final Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            b_2 next = (b_2) iterator.next();
            next.a(context);
        }
    }
}
