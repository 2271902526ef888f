/*
 * Test harness that a screen test builds once and closes afterwards. It holds one bound
 * AudioService and AudioCacheService, a map of pages answered by a loopback server, and the
 * controllers it must end. Tests drive screens with launch, tap and playTrack, each ending in run,
 * which hands queued service Intents to their services and then advances the main looper. The
 * static helpers wait on worker threads, open context menus, and set up the network, the app op
 * and the ringtone service. The proxy settings are JVM-wide system properties, so a second server
 * would take over the first one's traffic.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Does for the screens under Robolectric what Android does on a device: the Intents the screens
 * bind with reach the real AudioService and AudioCacheService, the Intents they start for
 * AudioService and the playlist managers reach them, and the launcher entries come from the
 * manifest. Every track plays for a second. The web is a loopback server, reached through the
 * JVM's proxy settings, that serves Audio543184's podcast feed and its episodes. close() ends it
 * all, as the end of the process would.
 */
final class ScreenHost {
    /** The feed Audio543184's list expands, and its episodes, newest first. */
    static final String FEED = "http://podcast.example.com/feed.xml";
    /**
     * Index 0 is the newest; episode(i) numbers the files the other way round.
     */
    static final List<String> EPISODES = Arrays.asList("Episode 3", "Episode 2", "Episode 1");
    /**
     * The two playlist manager services that run creates for each Intent started for them.
     */
    private static final List<Class<? extends Service>> MANAGERS = Arrays.asList(
            Audio543164_PlaylistManager.class, Audio543184_PlaylistManager.class);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bound instance, reused for every Intent started for AudioService.
     */
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** What the web answers, by absolute URL; any other URL is 404. */
    final Map<String, Page> pages = new ConcurrentHashMap<>();
    /** The absolute URLs asked for, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer web;
    /**
     * Kept so that close can end every screen and service this host created.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * One canned response with its status and body; an empty body is sent with no content at all.
     */
    static final class Page {
        final int status;
        final byte[] body;

        Page(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    ScreenHost() {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Example podcast</title><description>Placeholder episodes</description>");
        // Each item's enclosure points at an episode URL that also gets a small placeholder body,
        // so fetching an episode succeeds.
        for (int i = 0; i < EPISODES.size(); i++) {
            feed.append("<item><title>").append(EPISODES.get(i)).append("</title><enclosure url=\"")
                    .append(episode(i)).append("\" length=\"16\" type=\"audio/mpeg\"/></item>");
            pages.put(episode(i), new Page(200, ("placeholder mp3 " + i).getBytes(StandardCharsets.UTF_8)));
        }
        // The feed is registered before the server starts, so the very first request already finds
        // it.
        serve(FEED, 200, feed.append("</channel></rss>").toString());
        try {
            web = serveThroughProxy(exchange -> {
                String url = exchange.getRequestURI().toString();
                requests.add(url);
                Page page = pages.getOrDefault(url, new Page(404, new byte[0]));
                // HttpServer takes -1 as the length of a response without a body, whereas 0 would
                // mean a body of unknown length; for a 404 the body is empty, so nothing is
                // written.
                exchange.sendResponseHeaders(page.status, page.body.length == 0 ? -1 : page.body.length);
                exchange.getResponseBody().write(page.body);
                exchange.close();
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Every source reports a duration of 1000 ms and a preparation delay of 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        // The services are bound only after the media info provider is set.
        audioService = bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cacheService = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Serves handler on loopback and points the JVM's http proxy at it, so that a request for an
     * example domain reaches it, naming the absolute URL. stopServing ends it.
     */
    static HttpServer serveThroughProxy(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        // Because the client talks to a proxy, the request line carries the absolute URL, which is
        // why pages is keyed by full URLs. These are system properties, so they hold for the whole
        // JVM until stopServing clears them.
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stopServing(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of zero means exchanges still in progress are not waited for.
        server.stop(0);
    }

    /** The URL of the feed's episode at index. */
    static String episode(int index) {
        // Example: with three episodes, index 0 gives episode3.mp3 and index 2 gives episode1.mp3.
        return "http://podcast.example.com/episode" + (EPISODES.size() - index) + ".mp3";
    }

    void serve(String url, int status, String body) {
        pages.put(url, new Page(status, body.getBytes(StandardCharsets.UTF_8)));
    }

    private <T extends Service> T bind(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        T service = controller.get();
        // Makes a bindService with an equal Intent connect to this instance's binder, as the
        // system would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** The launcher activities the manifest declares, in its order. */
    List<ComponentName> launcherScreens() {
        List<ComponentName> screens = new ArrayList<>();
        // setPackage limits the query to this app's own activities.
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
        // setup runs the screen through create, start and resume; run then lets the services act
        // on whatever the screen sent while starting.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launchIntent(screen)).setup();
        screens.add(controller);
        run(100);
        return controller;
    }

    /**
     * Stops and destroys the screens still running, then the services and the web. LocalBroadcastManager is a singleton that outlives a Robolectric test:
     * receivers left registered would hear the next test's broadcasts.
     */
    void close() {
        // Screens a test has already destroyed are skipped, so each one is destroyed only once.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        stopServing(web);
    }

    /**
     * Hands AudioService the Intents started for it and a playlist manager each Intent started for
     * it (created for it, done on its worker thread, then destroyed), then lets the main thread run
     * for ms; again while the managers' broadcasts start more.
     */
    void run(long ms) {
        // Repeats while a round started a manager, because that manager's broadcasts, delivered
        // when the main looper runs, can make a screen start more services.
        for (boolean more = true; more; ) {
            more = false;
            // Taking an Intent off the queue removes it, so an Intent for any service other than
            // these is dropped here.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, 1);
                }
                for (Class<? extends Service> type : MANAGERS) {
                    if (name.equals(type.getName())) {
                        // A fresh manager for each Intent; startCommand only queues the Intent on
                        // the IntentService's worker looper.
                        ServiceController<?> manager = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                        // Idling that looper runs onHandleIntent now, before the manager is
                        // destroyed.
                        shadowOf(ReflectionHelpers.<Looper>getField(manager.get(), "mServiceLooper")).idle();
                        manager.destroy();
                        more = true;
                    }
                }
            }
            // This also delivers the broadcasts the managers just sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }

    /** The view with this id on the screen launched last. */
    View view(int id) {
        return screens.get(screens.size() - 1).get().findViewById(id);
    }

    View row(int index) {
        // The row must be laid out, because a position that is not bound has no view holder.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    String trackTitle() {
        return ((TextView) view(R.id.track_title)).getText().toString();
    }

    Menu optionsMenu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    /** Taps a view, then lets the service act on what the screen sent it. */
    void tap(int id) {
        view(id).performClick();
        run(100);
    }

    void playTrack(int index) {
        row(index).performClick();
        run(100);
    }

    void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, audioService.getState());
        assertEquals(index, audioService.getPlaylist().getCurrentIndex());
        assertEquals(title, trackTitle());
        // While a track plays, the play button is hidden and the pause button shown.
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    /** The entry titled titleId of the context menu of the list row at position. */
    static MenuItem contextMenuEntry(Activity activity, int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and then idling binds the row, so that it has a view holder.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Lets the row's own listener fill the menu, as a long press would.
        row.createContextMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by the title they show, not by id.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /** Waits for the track info look-up, which runs off the main thread, to end in its dialog. */
    static Dialog awaitTrackInfo() {
        // Gives the look-up up to ten seconds, polling about every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleFor20ms();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog shown during the look-up does not count.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        fail("The track info dialog did not open");
        return null;
    }

    /** Makes the active network a Wi-Fi network in the given state. */
    static void setNetwork(Application app, NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        // The network is of type Wi-Fi, with subtype 0, and available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Picks the track's notification sound entry and runs the SetRingtoneService that it starts. */
    static void setNotificationSound(Activity screen, int position) {
        screen.onContextItemSelected(contextMenuEntry(screen, position, R.string.audio_context_menu_notification_sound));
        // Must come before the next run, which would take this Intent off the queue and drop it.
        Intent started = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so it has finished when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
    }

    /** Idles the main looper until the condition holds; the started services work on their own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms each; the assertion then fails if the condition still does
        // not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor20ms() {
        // Runs what is already posted, then, after the sleep, what the worker threads posted in
        // the meantime.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The user's switch on the "modify system settings" page is the app op. */
    void allowWriteSettings(boolean allowed) {
        // A denial is set as MODE_ERRORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static byte[] read(InputStream in) throws IOException {
        // The stream is closed once read, even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
