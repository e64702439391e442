package dk.alredor.webwrapper;

import D3.g_2;

import F3.H_2;
import F3.I_2;
import F3.L0_2;
import F3.j0_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.webkit.WebView;

import di.AppModule;
import di.ApplicationModuleImpl;
import di.ModuleRegistry;

import k4.b_2;
import k4.c_2;

import v3.y_2;

public final class Application extends android.app.Application implements b_2 {

    public static final Companion Companion = new Companion(null);

    private static final H_2 scope = I_2.a(j0_2.n.x().m(L0_2.b(null, 1, null)));

    @Override
    public void onCreate() {
        super.onCreate();
        initDependencies();
        createNotificationChannelIfNeeded();
        enableWebViewDebuggingForDevBuilds();
    }

    private void initDependencies() {
        ApplicationModuleImpl component = new ApplicationModuleImpl(this);
        ModuleRegistry.INSTANCE.register(y_2.b(AppModule.class), component);
        c_2.a(this, component);
    }

    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = getString(R.string.default_channel_id);
            String channelName = getString(R.string.default_channel_name);
            NotificationManager manager = (NotificationManager) getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void enableWebViewDebuggingForDevBuilds() {
        if (g_2.I("bt", "Dev", false, 2, null)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(v3.g_2 $constructor_marker) {
            this();
        }

        public final H_2 getScope() {
            return Application.getScope();
        }
    }

    public static final H_2 getScope() {
        return scope;
    }
}
