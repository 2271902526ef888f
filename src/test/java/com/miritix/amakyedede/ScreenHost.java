package com.miritix.amakyedede;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does for the screens under Robolectric what Android does on a device: the Intents the screens
 * bind with reach the real AudioService and AudioCacheService, the Intents they start for
 * AudioService reach it, and the launcher entries come from the manifest. Every track plays for a
 * second. close() ends it all, as the end of the process would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        audioService = bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cacheService = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private <T extends Service> T bind(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        T service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** The launcher activities the manifest declares, in its order. */
    List<ComponentName> launcherScreens() {
        List<ComponentName> screens = new ArrayList<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            screens.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return screens;
    }

    /** The Intent the launcher starts the screen with; fails when the manifest has no launcher entry for it. */
    Intent launchIntent(Class<?> screen) {
        for (ComponentName component : launcherScreens()) {
            if (component.getClassName().equals(screen.getName())) {
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
            }
        }
        fail(screen.getSimpleName() + " is no launcher entry of the manifest");
        return null;
    }

    /** Starts the screen from its launcher entry, as the launcher would, and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, launchIntent(screen)).setup();
        screens.add(controller);
        run(100);
        return controller;
    }

    /**
     * Stops and destroys the screens still running, then the services. LocalBroadcastManager is a
     * singleton that outlives a Robolectric test: receivers left registered would hear the next
     * test's broadcasts.
     */
    void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /** Hands AudioService the Intents started for it, then lets the main thread run for ms. */
    void run(long ms) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
