/*
 * Declares a single callback that hands an Android Context to whoever implements it.
 */
package app.context;

import android.content.Context;

public interface ContextListener {

    void onContextAvailable(Context context);
}
