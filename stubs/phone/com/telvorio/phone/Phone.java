/*
 * Stand-in: the phone. It plays the device's part, and no more, for the start command
 * (stubs/start.sh) and for tests, under Robolectric: it starts the manifest's launcher activity
 * (ActivityDispatcher) with the intent a tap or a link gives, starts each activity and service the
 * app asks to start (Robolectric starts none by itself), runs the main looper, shows what is on
 * the screen (text, and a PNG in native graphics mode) and passes on what a user does. It holds
 * none of the app's logic.
 *
 * Start:  stubs/start.sh [CODE|URI|interviewer]   runs this class with JUnitCore, user actions on stdin
 *         (-Dphone.code=P..., -Dphone.uri=https://..., -Dphone.activity=CLASS, -Dphone.shots=DIR,
 *         -Dphone.settle=MILLIS, -Dphone.freeMB=free storage, default 8192)
 * Tests:  Phone phone = Phone.launch(Phone.launcherIntent("P1234567890123"));
 *         phone.tap("btnBegin").type("txtInterviewCode", "...").back(); phone.screen(); phone.current();
 *         (with @Config(shadows = ...) of Phone.PostingResultReceiver, and Phone.Page / Phone.Video for
 *         a WebView's page or a VideoView that plays)
 */
package com.telvorio.phone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-hdpi", shadows = {Phone.PostingResultReceiver.class, Phone.Page.class, Phone.Video.class, MediaDevice.Microphone.class, MediaDevice.PdfEngine.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    public static final String HELP = "actions: tap <id|text|positive|negative|neutral>[:n] | type <id> <text> | rate <id>[:n] <stars>"
            + " | back | home | grant | deny | wait <seconds> | notification [n] | referrer <text> | page <document> <query>"
            + " | launch [CODE|URI] | kill | storage <MB free>"
            + " | (empty line: look again) | quit";
    private static final boolean DEBUG = Boolean.getBoolean("phone.debug");
    private static final int DESTROYED = -1, STOPPED = 0, PAUSED = 1, RESUMED = 2;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<?>, Integer> life = new IdentityHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ServiceController<?>, Integer> lastStartIds = new IdentityHashMap<>();
    private final List<String> events = new ArrayList<>();
    private boolean foreground = true, storageSet;
    private ShadowActivity.PermissionsRequest asking; // the system's permission dialog shows
    private Activity askingActivity;
    private final Set<String> denied = new LinkedHashSet<>(); // the settings screen can grant them
    private int startId, shots, toasts;
    private File shotDir = System.getProperty("phone.shots") == null ? null : new File(System.getProperty("phone.shots"));
    private long settleMillis = Long.getLong("phone.settle", 10000L);

    // ------------------------------------------------------------------ the start (stdin)

    @Test
    public void start() throws Exception {
        if (shotDir == null) shotDir = new File("target/phone");
        shotDir.mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(shotDir, "logcat.txt")), true);
        System.out.println("phone: telvorio.server=" + System.getProperty("telvorio.server") + "; screenshots in " + shotDir);
        String arg = System.getProperty("phone.uri", System.getProperty("phone.code")), activity = System.getProperty("phone.activity");
        try {
            open(activity != null ? new Intent().setClassName(RuntimeEnvironment.getApplication(), activity) : intentFor(arg == null || arg.isEmpty() ? null : arg));
        } catch (Throwable t) {
            crashed(t);
        }
        show();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean echo = System.console() == null;
        for (String line; ; ) {
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null || line.trim().equals("quit")) break;
            if (echo) System.out.println(line);
            try {
                run(line);
            } catch (Throwable t) {
                if (!refused(t)) crashed(t);
                else { System.out.println("phone: " + t.getMessage()); continue; }
            }
            show();
        }
        System.out.println("phone: quit");
    }

    private void show() {
        System.out.print(screen());
        File png = shot();
        if (png != null) System.out.println("png: " + png.getPath());
    }

    /** The phone's own refusal (no such view, disabled, unknown action, bad number): thrown by Phone before any app or Android frame. */
    private static boolean refused(Throwable t) {
        if (!(t instanceof IllegalArgumentException || t instanceof IllegalStateException)) return false;
        for (StackTraceElement f : t.getStackTrace()) {
            if (!f.getClassName().matches("(java|jdk)\\..*")) return f.getClassName().equals(Phone.class.getName());
        }
        return false;
    }

    private static void crashed(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String[] lines = w.toString().split("\n");
        System.out.println("phone: THE APP CRASHED:");
        for (int i = 0, shown = 0; i < lines.length; i++, shown++) {
            if (lines[i].startsWith("Caused by")) shown = 0;
            if (shown < 8) System.out.println("  " + lines[i]);
        }
    }

    // ------------------------------------------------------------------ public API for tests

    public static Phone launch(Intent intent) {
        return new Phone().open(intent);
    }

    /** The launcher's tap (MAIN/LAUNCHER from the manifest), with the extra "interviewCode" if code != null. */
    public static Intent launcherIntent(String code) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (i == null) throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        return code == null ? i : i.putExtra("interviewCode", code);
    }

    /** A link opened from a browser: ACTION_VIEW resolved through the manifest's intent filters. */
    public static Intent linkIntent(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        if (r == null || r.activityInfo == null) throw new IllegalStateException("no activity opens " + uri);
        return i.setClassName(r.activityInfo.packageName, r.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** null: the launcher tap; "scheme://...": a link; otherwise an interview code. */
    public static Intent intentFor(String codeOrUri) {
        return codeOrUri != null && codeOrUri.contains("://") ? linkIntent(codeOrUri) : launcherIntent(codeOrUri);
    }

    /** Starts an intent the way the launcher, a browser or the status bar hands it to the app. */
    public Phone open(Intent intent) {
        System.setProperty("robolectric.bindRealServices", "true");
        keepBindsOutOfStartedServices();
        if (!storageSet) freeStorage(Long.getLong("phone.freeMB", 8192L));
        grantInstallPermissions();
        hardware();
        foreground = true;
        if (!stack.isEmpty() && Intent.ACTION_MAIN.equals(intent.getAction()) && !intent.hasExtra("interviewCode")) {
            resumeTop(); // the launcher brings the running task to the front
        } else {
            startActivity(intent);
        }
        return step();
    }

    /** The free space the device reports for its internal and external storage (16 GB disks). */
    public Phone freeStorage(long megabytes) {
        storageSet = true;
        int blocks = (int) (16L * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(blocks, megabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        for (File disk : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getFilesDir()}) {
            for (File f = disk; f != null; f = f.getParentFile()) ShadowStatFs.registerStats(f, blocks, free, free);
        }
        return this;
    }

    /** A phone with a back and a front camera and a microphone; their media parts are MediaDevice's. */
    private static void hardware() {
        Application app = RuntimeEnvironment.getApplication();
        for (String f : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_MICROPHONE}) {
            shadowOf(app.getPackageManager()).setSystemFeature(f, true);
        }
        ShadowCamera.clearCameraInfo();
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing; // CAMERA_FACING_BACK, CAMERA_FACING_FRONT
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MediaDevice.install();
    }

    /** The installer grants the manifest's normal permissions (INTERNET...); dangerous ones wait for "grant". */
    private static void grantInstallPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String p : asked == null ? new String[0] : asked) {
                if (!DANGEROUS.contains(p.replace("android.permission.", ""))) shadowOf(app).grantPermissions(p);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The platform's runtime ("dangerous") permissions; the rest are granted at install. */
    private static final List<String> DANGEROUS = java.util.Arrays.asList("CAMERA", "RECORD_AUDIO", "READ_EXTERNAL_STORAGE",
            "WRITE_EXTERNAL_STORAGE", "POST_NOTIFICATIONS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "READ_PHONE_STATE",
            "CALL_PHONE", "READ_CONTACTS", "BLUETOOTH_CONNECT", "BLUETOOTH_SCAN");

    /** Runs the main looper and starts what the app asked for, until things settle (bounded wait). */
    public Phone step() {
        long end = System.currentTimeMillis() + settleMillis, quietSince = -1;
        while (true) {
            boolean did = pump();
            String busy = busyThread();
            long now = System.currentTimeMillis();
            if (did || busy != null) quietSince = -1;
            else if (quietSince < 0) quietSince = now;
            else if (now - quietSince >= 100) break;
            if (DEBUG && (did || busy != null)) System.err.println("phone: " + (now - end + settleMillis) + " ms " + (did ? "pumped " : "") + (busy == null ? "" : busy));
            if (now > end) {
                events.add("still busy after " + settleMillis + " ms: " + (busy != null ? "thread " + busy : "the main looper"));
                break;
            }
            if (!did) sleep(20);
        }
        return this;
    }

    /** One user action in the stdin syntax (see HELP). */
    public Phone run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String rest = line.trim().contains(" ") ? line.trim().substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "": return step();
            case "help": System.out.println(HELP); return this;
            case "tap": return tap(rest);
            case "type": return type(w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
            case "rate": return rate(w.length > 1 ? w[1] : "", Integer.parseInt(w.length > 2 ? w[2] : ""));
            case "page": return page(w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
            case "back": return back();
            case "home": return home();
            case "grant": return permissions(true);
            case "deny": return permissions(false);
            case "wait": return waitSeconds(Double.parseDouble(rest));
            case "notification": return notification(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "referrer": return referrer(rest);
            case "launch": return open(intentFor(rest.isEmpty() ? null : rest));
            case "kill": return kill();
            case "storage": return freeStorage(Long.parseLong(rest)).step();
            default: throw new IllegalArgumentException("unknown action \"" + w[0] + "\"; " + HELP);
        }
    }

    public Phone tap(String name) {
        View v = find(name);
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.isClickable() || x.getParent() instanceof AdapterView) {
                if (!x.isEnabled()) throw new IllegalStateException("\"" + name + "\" is disabled");
                if (x.isClickable()) x.performClick();
                else {
                    AdapterView<?> list = (AdapterView<?>) x.getParent();
                    int pos = list.getPositionForView(x);
                    list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                }
                return step();
            }
        }
        if (!takesTouches(v)) throw new IllegalStateException("\"" + name + "\" cannot be tapped");
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
        return step();
    }

    /** A finger put down and lifted on the middle of that star of a RatingBar. */
    public Phone rate(String name, int stars) {
        View v = find(name);
        if (!(v instanceof RatingBar)) throw new IllegalArgumentException("\"" + name + "\" is not a rating bar");
        RatingBar bar = (RatingBar) v;
        if (!bar.isEnabled() || bar.isIndicator()) throw new IllegalStateException("\"" + name + "\" takes no rating");
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - .5f) / bar.getNumStars(),
                bar.getHeight() / 2f);
        return step();
    }

    /** A finger put down and lifted at (x, y) of the view. */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A view that handles touches itself, not as clicks: a touch listener, or its own onTouchEvent (VideoView, SeekBar). */
    private static boolean takesTouches(View v) {
        Object listeners = ReflectionHelpers.getField(v, "mListenerInfo");
        if (listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null) return true;
        for (Class<?> c = v.getClass(); c != View.class && c != ViewGroup.class && c != TextView.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("onTouchEvent", MotionEvent.class);
                return true;
            } catch (NoSuchMethodException notHere) {
                // its superclass may
            }
        }
        return false;
    }

    /**
     * The web page's message, as the page hands it on: a navigation to androidjs://?QUERY in the
     * WebView whose page opened the ShareJS document named DOCUMENT:... (chat, logistics).
     */
    public Phone page(String document, String query) {
        for (WebView view : Page.views) {
            Page page = Shadow.extract(view);
            if (!page.wasDestroyCalled() && page.document != null && page.document.startsWith(document + ":")) {
                page.getWebViewClient().shouldOverrideUrlLoading(view, "androidjs://?" + query);
                return step();
            }
        }
        throw new IllegalArgumentException("no page has opened a \"" + document + "\" document");
    }

    public Phone type(String id, String text) {
        View v = find(id);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("\"" + id + "\" is not a text field");
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(text.length());
        return step();
    }

    public Phone back() {
        if (asking != null) return permissions(false);
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else if (current() != null) current().onBackPressed();
        return step();
    }

    /** The home button: the app goes to the background (paused, stopped). */
    public Phone home() {
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.userLeaving();
            moveTo(top, STOPPED);
        }
        foreground = false;
        return step();
    }

    /** Answers the system's permission dialog: the result goes to the activity, which then resumes. */
    public Phone permissions(boolean grant) {
        ShadowActivity.PermissionsRequest r = asking;
        Activity a = askingActivity;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (r == null && grant && !denied.isEmpty()) { // no dialog: the settings screen grants what was denied
            app.grantPermissions(denied.toArray(new String[0]));
            for (String p : denied) shadowOf(pm).setShouldShowRequestPermissionRationale(p, false);
            denied.clear();
            return step();
        }
        if (r == null) throw new IllegalStateException("no permission is being asked");
        asking = null;
        if (grant) app.grantPermissions(r.requestedPermissions);
        else app.denyPermissions(r.requestedPermissions);
        for (String p : r.requestedPermissions) { // after a denial the app is to give its reasons before it asks again
            if (grant) denied.remove(p);
            else denied.add(p);
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, !grant);
        }
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false); // the request ends, as in Activity.dispatchRequestPermissionsResult
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return step();
    }

    /** Lets the app's clock run on (timers, delayed messages). */
    public Phone waitSeconds(double seconds) {
        long ms = (long) (seconds * 1000);
        for (long t = 0; t < ms; t += 250) {
            mainLooper().idleFor(Duration.ofMillis(Math.min(250, ms - t)));
            pump();
        }
        return step();
    }

    /** Taps the n-th (1-based) notification in the status bar. */
    public Phone notification(int n) {
        StatusBarNotification[] all = notificationManager().getActiveNotifications();
        if (n < 1 || n > all.length) throw new IllegalArgumentException("no notification " + n);
        android.app.Notification note = all[n - 1].getNotification();
        if (note.contentIntent == null) throw new IllegalStateException("the notification opens nothing");
        if ((note.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(all[n - 1].getTag(), all[n - 1].getId());
        foreground = true;
        try {
            note.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return step();
    }

    /** The store's install-referrer broadcast, as after an install from a link. */
    public Phone referrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        return step();
    }

    /** The app is swiped away: every activity and service is ended. */
    public Phone kill() {
        for (int i = stack.size() - 1; i >= 0; i--) moveTo(stack.get(i), DESTROYED);
        stack.clear();
        asking = null;
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        return step();
    }

    /** The foreground activity (null on the home screen). */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null || !foreground ? null : top.get();
    }

    /** The dialog showing over the current activity, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Activity owner = activityOf(d.getContext());
            if (d.isShowing() && (owner == null || owner == current())) return d;
        }
        return null;
    }

    /** What shows now: activity, texts, ids of clickable views and fields, dialog, notifications, what happened. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (String e : events) sb.append("  * ").append(e).append('\n');
        events.clear();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            sb.append("  * toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Activity a = current();
        sb.append("==== ").append(a == null ? "(home screen)" : a.getClass().getSimpleName()).append(" ====\n");
        if (a != null) walk(a.getWindow().getDecorView(), sb);
        for (View w : windows()) {
            sb.append("---- window ----\n");
            walk(w, sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("---- dialog ----\n");
            walk(d.getWindow().getDecorView(), sb);
        }
        if (asking != null) {
            sb.append("---- system dialog ----\n  Allow the app to: ").append(String.join(", ", asking.requestedPermissions).replace("android.permission.", ""))
                    .append("?\n  <grant> Allow\n  <deny> Don't allow\n");
        }
        StatusBarNotification[] notes = notificationManager().getActiveNotifications();
        for (int i = 0; i < notes.length; i++) {
            android.os.Bundle x = notes[i].getNotification().extras;
            sb.append("  notification ").append(i + 1).append(": ").append(x.getCharSequence("android.title"))
                    .append(" - ").append(x.getCharSequence("android.text")).append('\n');
        }
        return sb.toString();
    }

    /** Writes a PNG of the screen into -Dphone.shots (none when unset outside the start). */
    public File shot() {
        Activity a = current();
        if (shotDir == null || a == null) return null;
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        draw(a.getWindow().getDecorView(), canvas, w, h, false);
        for (View window : windows()) {
            android.graphics.Rect at = new android.graphics.Rect();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            android.view.Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new android.graphics.Rect(0, 0, w, h), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        Dialog d = dialog();
        if (asking != null) canvas.drawColor(0x99000000);
        if (d != null) {
            canvas.drawColor(0x99000000);
            draw(d.getWindow().getDecorView(), canvas, w, h, true);
        }
        File f = new File(shotDir, String.format("%03d-%s.png", ++shots, a.getClass().getSimpleName()));
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    // ------------------------------------------------------------------ the device's part

    /** One round: due main-looper work, then the activities and services the app asked to start. */
    private boolean pump() {
        boolean did = false;
        if (!mainLooper().isIdle()) {
            mainLooper().idle();
            did = true;
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; did = true) startService(i);
        for (Intent i; (i = app.getNextStoppedService()) != null; did = true) {
            ServiceController<? extends Service> s = services.remove(classOf(i.getComponent()));
            if (s != null) s.destroy();
        }
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            ShadowService s = shadowOf(c.get()); // stopSelf() or stopSelf(its latest start id) ends a service
            int last = lastStartIds.get(c);
            if (s.isStoppedBySelf() && (s.getStopSelfId() == last || s.getStopSelfResultId() == last
                    || (s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0))) {
                services.values().remove(c);
                c.destroy();
                did = true;
            }
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; did = true) {
            if (foreground) startActivity(i);
            else events.add("blocked: a start from the background of " + i.getComponent());
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                moveTo(c, DESTROYED);
                stack.remove(c);
                did = true;
            }
        }
        if (foreground && asking == null && top() != null && life.get(top()) != RESUMED) {
            resumeTop();
            did = true;
        }
        if (foreground && top() != null && life.get(top()) >= PAUSED && MediaDevice.showSurfaces(top().get())) did = true;
        for (WebView view : new ArrayList<>(Page.views)) { // a page the app loads finishes loading
            Page page = Shadow.extract(view);
            if (page.loading != null && !page.wasDestroyCalled()) {
                String url = page.loading;
                page.loading = null;
                page.getWebViewClient().onPageStarted(view, url, null);
                page.getWebViewClient().onPageFinished(view, url);
                did = true;
            }
        }
        return animate() || did;
    }

    /**
     * The app's view and property animations run to their end, as on a device: the clock goes on a
     * frame at a time while one runs (Robolectric runs them on the clock, as the app's NineOldAndroids
     * runs its own). The platform's endless ones (a spinner) do not hold it; the clock goes on 2 s at most.
     */
    private boolean animate() {
        Activity a = current();
        if (a == null) return false;
        List<View> roots = windows();
        roots.add(0, a.getWindow().getDecorView());
        Dialog d = dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        boolean did = false;
        for (int frames = 0; frames < 120 && (running(roots) || animators()); frames++, did = true) {
            mainLooper().idleFor(Duration.ofMillis(16));
        }
        for (View root : roots) did |= letGo(root);
        return did;
    }

    private static boolean animators() {
        if (com.nineoldandroids.animation.ValueAnimator.getCurrentAnimationsCount() > 0) return true;
        Object handler = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Phone.class.getClassLoader(), "android.animation.AnimationHandler"), "getInstance");
        for (Object running : new ArrayList<>((List<?>) ReflectionHelpers.getField(handler, "mAnimationCallbacks"))) {
            if (running instanceof Animator && ((Animator) running).isRunning() && ((Animator) running).getTotalDuration() != Animator.DURATION_INFINITE) return true;
        }
        return false;
    }

    private static boolean running(List<View> views) {
        for (View v : views) {
            if (running(v)) return true;
        }
        return false;
    }

    private static boolean running(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.getAnimation() != null && !v.getAnimation().hasEnded()) return true;
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        if (running(leaving(g))) return true;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (running(g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * A view removed while it animated is drawn until its animation ends. Robolectric's runner ends
     * the animation without the parent's part, letting the view go, which is done here.
     */
    private static boolean letGo(View v) {
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        List<View> leaving = leaving(g);
        boolean did = false;
        if (!leaving.isEmpty() && !running(leaving)) {
            g.clearDisappearingChildren();
            did = true;
        }
        for (int i = 0; i < g.getChildCount(); i++) did |= letGo(g.getChildAt(i));
        return did;
    }

    private static List<View> leaving(ViewGroup g) {
        List<View> removed = ReflectionHelpers.getField(g, "mDisappearingChildren");
        return removed == null ? java.util.Collections.<View>emptyList() : removed;
    }

    private void startActivity(Intent intent) {
        ComponentName cn = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        if (cn == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r != null && r.activityInfo != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        if ((cn == null || !cn.getPackageName().equals(app.getPackageName())) && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            events.add("opens outside the app: " + intent.toUri(0));
            return;
        }
        ActivityController<? extends Activity> prev = top();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && prev != null) {
            askingActivity = prev.get(); // the system's permission dialog covers the activity
            asking = shadowOf(askingActivity).getLastRequestedPermission();
            moveTo(prev, PAUSED);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(cn);
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0); // the manifest's launchMode
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || (info != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
        if (prev != null && singleTop && prev.get().getClass() == cls && !prev.get().isFinishing()) {
            prev.newIntent(intent);
            return;
        }
        if (prev != null && life.get(prev) >= PAUSED) moveTo(prev, PAUSED); // a stopped one (created only, or in the background) stays so
        events.add("starts " + cls.getSimpleName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        life.put(c, STOPPED); // created: one that finishes in onCreate is never started (onDestroy follows), prev just resumes
        if (c.create().get().isFinishing()) return;
        life.put(c, RESUMED);
        c.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (prev != null) moveTo(prev, prev.get().isFinishing() ? DESTROYED : STOPPED);
        if (prev != null && prev.get().isFinishing()) stack.remove(prev);
    }

    private void startService(Intent intent) {
        Class<?> cls = classOf(intent.getComponent());
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            events.add("starts service " + cls.getSimpleName());
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> created = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, c = created);
            // a bind with flags 0 reaches the service once it runs (ServiceActivity binds that way)
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), cls);
            try {
                IBinder binder = c.get().onBind(bind);
                if (binder != null) shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
            } catch (RuntimeException notForAPlainIntent) {
                // the service binds only intents it expects
            }
        }
        lastStartIds.put(c, ++startId);
        c.withIntent(intent).startCommand(0, startId);
    }

    private void resumeTop() {
        moveTo(top(), RESUMED);
    }

    /** Lifecycle moves as the system makes them: resumed, paused, stopped, destroyed. */
    private void moveTo(ActivityController<? extends Activity> c, int target) {
        Integer now = life.get(c);
        int s = now == null ? DESTROYED : now;
        if (s == DESTROYED) return;
        if (s == RESUMED && target < RESUMED) c.pause();
        if (s >= PAUSED && target < PAUSED) MediaDevice.hideSurfaces(c.get());
        if (s >= PAUSED && target < PAUSED) c.stop();
        if (target == DESTROYED) c.destroy();
        if (s == STOPPED && target >= PAUSED) c.restart();
        if (s < RESUMED && target == RESUMED) c.resume();
        life.put(c, target);
    }

    /** The app's other windows over the current activity (a MediaController, a popup), in the order shown; not its dialogs. */
    private List<View> windows() {
        List<View> out = new ArrayList<>(), dialogs = new ArrayList<>();
        Activity a = current();
        if (a == null) return out;
        for (Dialog d : ShadowDialog.getShownDialogs()) dialogs.add(d.getWindow().peekDecorView());
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View v : wm.getViews()) {
            if (v != a.getWindow().getDecorView() && !dialogs.contains(v) && v.getVisibility() == View.VISIBLE && activityOf(v.getContext()) == a) out.add(v);
        }
        return out;
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Robolectric records a bindService as a started service; only startService starts one on a phone. */
    private static void keepBindsOutOfStartedServices() {
        try {
            Object inst = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field f = ShadowInstrumentation.class.getDeclaredField("startedServices");
            f.setAccessible(true);
            if (f.get(inst) instanceof StartsOnly) return;
            @SuppressWarnings("unchecked")
            List<Object> old = (List<Object>) f.get(inst);
            StartsOnly starts = new StartsOnly();
            starts.addAll(old);
            f.set(inst, starts);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class StartsOnly extends ArrayList<Object> {
        @Override
        public boolean add(Object o) {
            for (StackTraceElement e : new Throwable().getStackTrace()) if (e.getMethodName().equals("bindService")) return false;
            return super.add(o);
        }
    }

    // ------------------------------------------------------------------ screen reading

    private static void walk(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        String id = idName(v);
        String tag = v.isClickable() ? "<" + (id == null ? "" : id) + (v.isEnabled() ? "" : " disabled") + "> " : "";
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append("  [").append(id).append(": \"").append(e.getText()).append("\"]");
            if (e.getText().length() == 0 && e.getHint() != null) sb.append("  hint: ").append(e.getHint());
            sb.append('\n');
        } else if (v instanceof CompoundButton) {
            sb.append("  ").append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(tag).append(oneLine(((TextView) v).getText())).append('\n');
        } else if (v instanceof TextView) {
            String text = oneLine(((TextView) v).getText());
            if (!text.isEmpty() || !tag.isEmpty()) sb.append("  ").append(tag).append(text).append('\n');
        } else if (v.isClickable() && id != null) {
            sb.append("  ").append(tag).append(v.getContentDescription() == null ? "" : "(" + v.getContentDescription() + ")").append('\n');
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate() && id != null) {
            sb.append("  (").append(id).append(" ").append(((ProgressBar) v).getProgress()).append("/").append(((ProgressBar) v).getMax()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static String oneLine(CharSequence text) {
        String s = text == null ? "" : text.toString().trim().replaceAll("\\s*\\n\\s*", " / ");
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) return null; // not a resource id (setId(n), generateViewId)
        if (id == android.R.id.button1) return "positive";
        if (id == android.R.id.button2) return "negative";
        if (id == android.R.id.button3) return "neutral";
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (RuntimeException notNamed) {
            return null;
        }
    }

    /** A visible view by id name (or its text), in the dialog if one shows; "name:n" for the n-th. */
    private View find(String name) {
        int nth = 1;
        String key = name;
        if (name.matches(".*:\\d+")) {
            key = name.substring(0, name.lastIndexOf(':'));
            nth = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        }
        Dialog d = dialog();
        Activity a = current();
        if (asking != null) throw new IllegalStateException("the system asks for permissions: grant or deny");
        if (d == null && a == null) throw new IllegalStateException("no app on the screen");
        List<View> roots = new ArrayList<>(), byId = new ArrayList<>(), byText = new ArrayList<>();
        if (d != null) roots.add(d.getWindow().getDecorView());
        else { // the topmost window first
            roots.addAll(windows());
            java.util.Collections.reverse(roots);
            roots.add(a.getWindow().getDecorView());
        }
        for (View root : roots) collect(root, key, byId, byText);
        List<View> hits = byId.isEmpty() ? byText : byId;
        if (hits.size() < nth) throw new IllegalArgumentException("no view \"" + name + "\" on this screen");
        return hits.get(nth - 1);
    }

    private static void collect(View v, String key, List<View> byId, List<View> byText) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (key.equals(idName(v))) byId.add(v);
        else if (v instanceof TextView && oneLine(((TextView) v).getText()).equalsIgnoreCase(key)) byText.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), key, byId, byText);
        }
    }

    private static void draw(View v, Canvas canvas, int w, int h, boolean centered) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            int mode = centered ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        canvas.save();
        if (centered) canvas.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
        v.draw(canvas);
        canvas.restore();
    }

    /**
     * ResultReceiver.send as the platform does it: onto the receiver's Handler (Robolectric's own
     * shadow calls onReceiveResult on the sending thread). Tests that drive the app through the
     * phone need it too: @Config(shadows = Phone.PostingResultReceiver.class).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(ResultReceiverReflector.class, real).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface ResultReceiverReflector {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    /**
     * A WebView's page, which does not run here: the phone finishes each load the app starts (pump),
     * and "page" hands on the page's messages. Tests that use it: @Config(shadows = Phone.Page.class).
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<WebView> views = new ArrayList<>();
        @RealObject private WebView view;
        private static final java.util.regex.Pattern OPEN = java.util.regex.Pattern.compile("sharejs\\.open\\(\"([^\"]+)\"");
        private String loading, document; // the url being loaded; the ShareJS document the page opened

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (!views.contains(view)) views.add(view);
            loading = url;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            java.util.regex.Matcher open = OPEN.matcher(script);
            if (open.find()) document = open.group(1);
        }

        @Resetter
        public static void reset() {
            ShadowWebView.reset();
            views.clear();
        }
    }

    /**
     * The platform's own VideoView, playing through the phone's media players (Robolectric's
     * stand-in plays nothing). Tests that use it: @Config(shadows = Phone.Video.class).
     */
    @Implements(VideoView.class)
    public static class Video extends ShadowSurfaceView {
    }

    // ------------------------------------------------------------------ helpers

    private static ShadowPausedLooper mainLooper() {
        return (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Class<?> classOf(ComponentName cn) {
        try {
            return Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class for " + cn, e);
        }
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** A thread (not the main one) running the app's code, a network call or an image load. */
    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if ((c.startsWith("com.telvorio.") && !c.startsWith("com.telvorio.stubserver.") && !c.startsWith("com.telvorio.phone."))
                        || c.startsWith("okhttp3.RealCall") || c.startsWith("com.squareup.picasso.BitmapHunter")) {
                    return e.getKey().getName();
                }
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
