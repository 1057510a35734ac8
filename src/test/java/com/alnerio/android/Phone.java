package com.alnerio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnerio.stubs.StandInServer;
import com.alnerio.stubs.Stethoscope;
import com.android.volley.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's part for the tests: runs the activities and services the app starts, with
 * their lifecycles, back stack, CLEAR_TOP and results, moves the clock with the device stand-in
 * sending its packets, and waits for the stand-in server's answers.
 */
class Phone {
    /** The time a user's action takes, in which frames are drawn and packets arrive. */
    static final long USER_PAUSE = 48;
    final EkoAndroid app = (EkoAndroid) RuntimeEnvironment.getApplication();
    final StandInServer server;
    final Stethoscope device;
    /** What the phone's speaker played, as 16-bit little-endian PCM. */
    final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /** Requests the app has queued and that have not finished. */
    private final AtomicInteger requests = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> speaker.write(data, 0, data.length);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> requesters = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();
    private int startId;
    private volatile Throwable crash;

    Phone() {
        // An exception no thread catches is a crash of the app: the test fails with it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
        // Frames come with the clock, as on a device, instead of moving it.
        ShadowChoreographer.setPaused(true);
        allowPatch();
        server = new StandInServer(0);
        server.start();
        Constants.baseURL = "http://127.0.0.1:" + server.port() + "/vendor/";
        Constants.AWSBaseURL = "http://127.0.0.1:" + server.port() + "/";
        device = Stethoscope.install(app);
        ShadowAudioTrack.addAudioDataListener(listener);
        app.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requests.decrementAndGet();
        });
    }

    /** Waits until every request the app sent has been answered (or dropped). */
    void waitForTheNetwork() {
        waitFor(() -> requests.get() == 0, "the app's requests");
    }

    /**
     * Android's HTTP stack takes PATCH; the JVM's refuses every method outside its own list.
     */
    private static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            names[names.length - 1] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the app, so that nothing of it outlives the test: the local broadcast hub is static. */
    void close() {
        while (!stack.isEmpty()) remove(stack.size() - 1, false);
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        // An answer that came after the test would reach the next test's screens.
        app.requestQueue.cancelAll(request -> true);
        server.stop();
        ShadowAudioTrack.removeAudioDataListener(listener);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the server answers a GET under its API root. */
    String get(String apiPath) throws Exception {
        return call("GET", apiPath, null);
    }

    /**
     * A call to the server under its API root as another client would make it, the form given as
     * name, value pairs.
     */
    String call(String method, String apiPath, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.baseURL + "api/v1/" + apiPath).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the app from its launcher, as the home screen would. */
    Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    String describeStack() {
        StringBuilder b = new StringBuilder();
        for (ActivityController<? extends Activity> c : stack) {
            b.append(c.get().getClass().getSimpleName()).append(c.get().isFinishing() ? "(finishing)" : "")
                    .append(resumed.contains(c) ? "(resumed) " : " ");
        }
        return b.toString();
    }

    /** Opens a screen as another app or a notification would. */
    Activity open(Intent intent) {
        start(intent, -1);
        settle();
        advance(USER_PAUSE);
        return top();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top(Class<T> type) {
        waitFor(() -> !stack.isEmpty() && type.isInstance(top()), "top activity " + type.getSimpleName());
        return (T) top();
    }

    <T extends Activity> boolean running(Class<T> type) {
        for (ActivityController<? extends Activity> c : stack) if (type.isInstance(c.get())) return true;
        return false;
    }

    // ---- user actions -------------------------------------------------------------------------

    void click(int id) {
        View view = top().findViewById(id);
        if (view == null) fail("no view " + RuntimeEnvironment.getApplication().getResources().getResourceName(id));
        click(view);
    }

    void click(View view) {
        view.performClick();
        settle();
        advance(USER_PAUSE);
    }

    /** A tap as a touch: down then up, for views that listen to touches. */
    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        settle();
        advance(USER_PAUSE);
    }

    void swipeLeft(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 200, 10);
        touch(view, MotionEvent.ACTION_MOVE, 100, 12);
        touch(view, MotionEvent.ACTION_UP, 100, 12);
        advance(USER_PAUSE);
    }

    void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    void back() {
        top().onBackPressed();
        advance(USER_PAUSE);
    }

    String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The user leaves the app and comes back to it. */
    void leaveAndReturn() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        resumed.remove(c);
        c.pause().stop();
        settle();
        // A screen that finished itself on leaving is gone; the one below it comes back.
        if (!stack.contains(c)) return;
        resumed.add(c);
        c.restart().resume();
        settle();
    }

    // ---- time ----------------------------------------------------------------------------------

    /** Lets the given span pass, the device sending a packet every tick. */
    void advance(long millis) {
        for (long t = 0; t < millis; t += Stethoscope.TICK_MILLIS) {
            device.tick();
            idleServiceThreads();
            ShadowLooper.idleMainLooper(Stethoscope.TICK_MILLIS, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs what is due now on every thread the app uses and starts what it asked for. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            if (crash != null) throw new AssertionError("the app crashed", crash);
            boolean changed = startServices() | startActivities() | finishActivities();
            idleServiceThreads();
            shadowOf(Looper.getMainLooper()).idle();
            if (!changed && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /**
     * Lets time pass, on the clock and for real (the network, background work), until the
     * condition holds.
     */
    void waitFor(BooleanSupplier condition, String what) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            advance(Stethoscope.TICK_MILLIS);
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; stack is " + describeStack());
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void idleServiceThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("BLEService") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    // ---- the system's part ---------------------------------------------------------------------

    private boolean startServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean startActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(0, next);
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) start(s.intent, s.requestCode);
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) return;
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity requester = stack.isEmpty() ? null : top();
        // CLEAR_TOP takes the activities above an existing one off the stack; they stop once the
        // new top is up, as the one below a started activity does.
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) if (type.isInstance(stack.get(i).get())) found = i;
            if (found >= 0) {
                ActivityController<? extends Activity> existing = stack.get(found);
                boolean singleTop = launchMode(existing.get()) == ActivityInfo.LAUNCH_SINGLE_TOP;
                while (stack.size() > found + (singleTop ? 1 : 0)) cleared.add(stack.remove(stack.size() - 1));
                if (singleTop) {
                    pauseTop(cleared);
                    if (resumed.contains(existing)) existing.pause();
                    existing.newIntent(intent);
                    if (!resumed.remove(existing)) existing.restart();
                    existing.resume();
                    resumed.add(existing);
                    end(cleared);
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean belowUp = below != null && resumed.remove(below);
        if (belowUp) below.pause();
        pauseTop(cleared);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (requestCode >= 0) requesters.put(controller.get(), new Object[]{requester, requestCode});
        stack.add(controller);
        controller.setup();
        resumed.add(controller);
        if (belowUp) below.stop();
        end(cleared);
    }

    private void pauseTop(List<ActivityController<? extends Activity>> controllers) {
        for (ActivityController<? extends Activity> c : controllers) if (resumed.contains(c)) c.pause();
    }

    /** Stops (if it was up) and destroys each of the cleared activities. */
    private void end(List<ActivityController<? extends Activity>> controllers) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (resumed.remove(c)) c.stop();
            requesters.remove(c.get());
            c.destroy();
        }
    }

    private int launchMode(Activity activity) {
        try {
            return app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).get().isFinishing()) {
                remove(i, true);
                any = true;
            }
        }
        return any;
    }

    /** Ends the activity at index i; the one below comes back when it was on top and asked to. */
    private void remove(int i, boolean resumeBelow) {
        ActivityController<? extends Activity> gone = stack.remove(i);
        Activity activity = gone.get();
        boolean wasResumed = resumed.remove(gone);
        if (wasResumed) gone.pause();
        Object[] request = requesters.remove(activity);
        if (request != null && request[0] != null) {
            shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1],
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (resumeBelow && i == stack.size() && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (resumed.add(below)) below.restart().resume();
        }
        if (wasResumed) gone.stop();
        gone.destroy();
    }
}
