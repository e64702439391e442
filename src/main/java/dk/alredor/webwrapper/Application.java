/*
 * Application entry point. onCreate first registers the AppModule implementation in the module
 * registry and attaches it to this application. It then creates the default notification channel
 * on API 26 and above, and last applies a WebView debugging check. A process-wide coroutine scope
 * is exposed through a static getter and through the Companion.
 */
package dk.alredor.webwrapper;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.Dispatchers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.webkit.WebView;

import modules.AppModule;
import modules.ApplicationModuleImpl;
import modules.ModuleRegistry;

import injection.ModuleComponent;
import injection.InjectionKt;

import kotlin.jvm.internal.Reflection;

public final class Application extends android.app.Application implements ModuleComponent<AppModule> {

    public static final Companion Companion = new Companion(null);

    /**
     * Runs on the main thread's immediate dispatcher, so work already on the main thread starts
     * without a redispatch. The SupervisorJob keeps one failed child coroutine from cancelling the
     * others or the scope.
     */
    private static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().getImmediate().plus(SupervisorKt.SupervisorJob(null)));

    @Override
    public void onCreate() {
        super.onCreate();
        initDependencies();
        createNotificationChannelIfNeeded();
        enableWebViewDebuggingForDevBuilds();
    }

    private void initDependencies() {
        // The same instance is both registered by its AppModule class and attached to this
        // component, so both lookups give one shared module.
        ApplicationModuleImpl component = new ApplicationModuleImpl(this);
        ModuleRegistry.INSTANCE.register(Reflection.getOrCreateKotlinClass(AppModule.class), component);
        InjectionKt.attachModule(this, component);
    }

    private void createNotificationChannelIfNeeded() {
        // Notification channels exist only from API 26. On older devices this step is skipped.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = getString(R.string.default_channel_id);
            String channelName = getString(R.string.default_channel_name);
            NotificationManager manager = (NotificationManager) getSystemService(NotificationManager.class);
            // getSystemService may return null. In that case no channel is created and startup
            // goes on.
            if (manager != null) {
                // Creating a channel whose id already exists does not make a second one, so
                // running this on every launch is allowed.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void enableWebViewDebuggingForDevBuilds() {
        if (StringsKt.contains("bt", "Dev", false)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final CoroutineScope getScope() {
            return Application.getScope();
        }
    }

    /**
     * Companion.getScope delegates here, so both routes return the same scope.
     */
    public static final CoroutineScope getScope() {
        return scope;
    }
}
