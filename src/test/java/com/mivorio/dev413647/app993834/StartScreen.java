/*
 * Opens one activity with Robolectric's native graphics and feeds it a list of steps read from
 * system properties. After each step it prints a text dump of what the screen shows and writes a
 * PNG of the window. ServiceHost plays the system's part for the services, and settle gives
 * services and the main looper time between steps. The fields remember what was already reported,
 * so toasts, started activities and storage show up only when new, and notes gathered during a
 * step are printed and cleared once. The media server is stopped in the finally block whether or
 * not a step fails.
 */
package com.mivorio.dev413647.app993834;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: opens one screen of the app under Robolectric, its host here, and carries out the
 * steps given on the command line, printing what the screen shows after each (see README).
 * It is run on request only: mvn test -Dtest=StartScreen -Dscreen=Audio551450 -Dsteps=tap:1,click:pause
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogs.class)
public class StartScreen {
    /**
     * The application context stands for the device in the settings, notification and storage
     * queries.
     */
    private final Context device = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /**
     * Kept so that rotate and away can drive the lifecycle. screen is reassigned after rotate
     * because the activity is recreated.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /** What the step itself tells, the toasts shown so far and the storage as last printed. */
    private final StringBuilder notes = new StringBuilder();
    /**
     * Toasts counted so far; print reports a toast only when ShadowToast's count has grown past
     * this.
     */
    private int toasts;
    /**
     * Starts empty, so the first print that finds any files or default sounds lists them.
     */
    private String storage = "";
    /**
     * Numbers the pictures in order, so file names stay unique when a step repeats.
     */
    private int pictures;

    @Test
    public void start() throws Exception {
        // The host's part: storage, the media server the tracks point at, sounds that play.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        // Every data source gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Sources opened from file descriptors are named by their offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        MediaServer server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
        try {
            host = new ServiceHost();
            String name = System.getProperty("screen", "Audio551450");
            // The screen property names a class in this package; asSubclass throws if that class
            // is not an Activity.
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(device, screenClass.getName());
            // Without the autoplay property the launch intent carries no AutoPlayTrack extra.
            if (System.getProperty("autoplay") != null) {
                launch.putExtra("AutoPlayTrack", Integer.parseInt(System.getProperty("autoplay")));
            }
            // setup runs create, start, post-create and resume, and makes the activity visible.
            controller = Robolectric.buildActivity(screenClass, launch).setup();
            screen = controller.get();
            settle();
            print("start " + name);
            String steps = System.getProperty("steps", "");
            // An empty steps property splits into one empty string, which the length check skips,
            // so only the start is printed.
            for (String step : steps.split(",")) {
                if (step.trim().length() > 0) {
                    perform(step.trim());
                    settle();
                    print(step.trim());
                }
            }
            host.shutDown();
        } finally {
            server.stop();
        }
    }

    /** Lets the services run for a moment, and the screen's clock a second. */
    private void settle() throws InterruptedException {
        // The condition stays false until 1500 ms have passed, so runUntil keeps delivering starts
        // and idling the looper that long, well inside its ten-second limit.
        long end = System.currentTimeMillis() + 1500;
        host.runUntil(() -> System.currentTimeMillis() > end);
        // Runs after that loop, so a service that called stopSelf during it is destroyed before
        // the clock moves.
        host.destroyStoppedServices();
        // Advancing the main looper's clock by one second runs callbacks posted with delays up to
        // that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int id(String name) {
        // An unknown name gives 0, so findViewById returns null and a click step on it fails with
        // a NullPointerException.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private void perform(String step) throws InterruptedException {
        // Steps have the form name:argument, or context:group:row. For example, "click:pause"
        // clicks the view whose id is named pause.
        String[] parts = step.split(":");
        switch (parts[0]) {
            case "tap":
                row(Integer.parseInt(parts[1])).performClick();
                break;
            case "click":
                screen.findViewById(id(parts[1])).performClick();
                break;
            case "menu":
                // Only an item that the options menu shows can be picked.
                Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
                MenuItem option = options.findItem(id(parts[1]));
                if (option == null || !option.isVisible() || !option.isEnabled()) {
                    notes.append("menu: no item ").append(parts[1]).append('\n');
                } else {
                    // performIdentifierAction with flag 0 invokes the item as a tap on it would.
                    options.performIdentifierAction(option.getItemId(), 0);
                }
                break;
            case "context":
                // context:<action group>:<row>: the row's long-press menu, as a long press builds it.
                int group = Integer.parseInt(parts[1]);
                // Built the way a long press builds it, so the row's own context menu code fills
                // it.
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                row(Integer.parseInt(parts[2])).createContextMenu(menu);
                MenuItem picked = null;
                StringBuilder offered = new StringBuilder();
                for (int i = 0; i < menu.size(); i++) {
                    offered.append(" | ").append(menu.getItem(i).getTitle());
                    // The last visible item in the group wins, because the loop keeps overwriting
                    // picked. Hidden items are still listed in offered.
                    if (menu.getItem(i).getGroupId() == group && menu.getItem(i).isVisible()) {
                        picked = menu.getItem(i);
                    }
                }
                if (picked == null) {
                    // The note lists every title offered, visible or not, so the groups the row
                    // does have can be seen.
                    notes.append("context: row ").append(parts[2]).append(" offers no group ").append(group).append(':')
                            .append(offered).append('\n');
                } else {
                    notes.append("context: ").append(picked.getTitle()).append('\n');
                    screen.onContextItemSelected(picked);
                }
                break;
            case "seek":
                // A drag of the thumb to the given second, told to the bar's listener as a user's.
                SeekBar bar = screen.findViewById(R.id.seekbar);
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                if (!bar.isEnabled() || bar.getVisibility() != View.VISIBLE || listener == null) {
                    notes.append("seek: the seek bar does not move\n");
                    break;
                }
                listener.onStartTrackingTouch(bar);
                // seek:30 sets progress to 30000, the bar counting in milliseconds. Passing true
                // tells the listener the change came from the user.
                bar.setProgress(Integer.parseInt(parts[1]) * 1000);
                listener.onProgressChanged(bar, bar.getProgress(), true);
                listener.onStopTrackingTouch(bar);
                break;
            case "rotate":
                boolean portrait = screen.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                // Flips the orientation: a screen not in landscape goes to landscape, and a
                // landscape one goes back to portrait.
                RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
                // configurationChange recreates the activity, so the controller's new instance is
                // fetched next.
                controller.configurationChange().visible();
                screen = controller.get();
                break;
            case "away":
                // Home, then back through the task switcher.
                controller.pause().stop().saveInstanceState(new Bundle());
                // Services keep running while the screen is stopped, as they would in the
                // background.
                settle();
                controller.restart().resume();
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // "dialog:ok" presses the positive button; any other argument presses the negative
                // one.
                int which = "ok".equals(parts[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                // Both the support and the platform AlertDialog are handled, each through its own
                // getButton.
                Button button = dialog instanceof android.support.v7.app.AlertDialog
                        ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                        : ((android.app.AlertDialog) dialog).getButton(which);
                button.performClick();
                break;
            default:
                // Fails the run and lists the step names it knows.
                throw new IllegalArgumentException("unknown step " + step + " (tap, click, menu, context, dialog, seek, rotate, away)");
        }
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The window is laid out first so the list has attached rows; index counts those rows from
        // the first one shown.
        layOut();
        return list.getChildAt(index);
    }

    private void layOut() {
        boolean landscape = screen.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait is 1080 by 1920 and landscape swaps the two. EXACTLY specs make the decor view
        // take that size whatever its content asks for.
        int width = landscape ? 1920 : 1080;
        int height = landscape ? 1080 : 1920;
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private void print(String step) throws Exception {
        layOut();
        // The step's notes come first and are then cleared, so each note is printed after one step
        // only.
        StringBuilder out = new StringBuilder("\n== after " + step + "\n").append(notes);
        notes.setLength(0);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's title is used when the screen has a toolbar, otherwise the activity's
        // title.
        out.append("title: ").append(toolbar == null ? screen.getTitle() : toolbar.getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row whose playing marker is visible starts with " > ". For example, the second row
            // prints as " > 1 title - description".
            out.append(row.findViewById(R.id.playing).getVisibility() == View.VISIBLE ? " > " : "   ").append(i).append(' ')
                    .append(text(row.findViewById(R.id.title))).append(" - ").append(text(row.findViewById(R.id.description))).append('\n');
        }
        // Prints pause while the pause button shows and play otherwise.
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        out.append("bar: ").append(text(screen.findViewById(R.id.track_title))).append(" [")
                .append(text(screen.findViewById(R.id.time_current))).append(" / ").append(text(screen.findViewById(R.id.time_total)))
                .append("] ").append(playing ? "pause" : "play").append('\n');
        // Only the latest toast is printed, so when a step shows two toasts only the second
        // appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // What left the screen, the status bar, and the device's storage when it changed.
        Intent started;
        // getNextStartedActivity takes each record off the queue, so each started activity is
        // printed once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.append("started:").append(describe(started)).append('\n');
        }
        // Notifications are listed on every print, not only when they change.
        for (Notification notification : shadowOf((NotificationManager) device.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            Bundle extras = notification.extras;
            out.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT));
            // Progress is printed for a bar with a maximum above 0 or an indeterminate one; unset
            // values print as 0.
            if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                out.append(" | progress ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                        .append(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            out.append('\n');
        }
        String now = storage();
        // Storage is printed only when its text differs from what was printed last.
        if (!now.equals(storage)) {
            storage = now;
            out.append("storage:\n").append(now);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is showing, with every visible non-empty text
        // inside it.
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            appendTexts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        System.out.print(out);
        writePicture(step);
    }

    private static String describe(Intent intent) {
        // Starts with a space so callers can append the result straight after a label.
        StringBuilder text = new StringBuilder(" ").append(intent.getAction());
        if (intent.getType() != null) {
            text.append(' ').append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            text.append(" \"").append(intent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A nested intent, such as a chooser carries, is described after " ->", and the call
        // recurses for deeper nesting.
        return inner == null ? text.toString() : text.append(" ->").append(describe(inner)).toString();
    }

    /** The files in the device's shared storage, with sizes, and its default sounds. */
    private String storage() throws Exception {
        StringBuilder out = new StringBuilder();
        // The prefix length is the root path plus its separator, so paths print relative to the
        // storage root.
        listFiles(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory().getPath().length() + 1, out);
        String[] kinds = {"ringtone", "notification sound", "alarm sound"};
        // Parallel to kinds: the same index names one default and looks it up.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // A default sound that is set must open through the content resolver, and its size is
            // read in full.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device, types[i]);
            if (sound != null) {
                try (InputStream in = device.getContentResolver().openInputStream(sound)) {
                    out.append("  ").append(kinds[i]).append(": ").append(sound).append(", ")
                            .append(in.readAllBytes().length).append(" bytes\n");
                }
            }
        }
        return out.toString();
    }

    private static void listFiles(File folder, int prefix, StringBuilder out) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which is then skipped.
        if (files != null) {
            // Sorted so the text is the same between prints and the change check in print is not
            // fooled by listing order.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are only descended into, so an empty folder leaves no line.
                if (file.isDirectory()) {
                    listFiles(file, prefix, out);
                } else {
                    out.append("  ").append(file.getPath().substring(prefix)).append(", ").append(file.length()).append(" bytes\n");
                }
            }
        }
    }

    private static void appendTexts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text(view).length() > 0) {
            out.append(" | ").append(text(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A PNG of the window in target/screens, where Robolectric's native graphics draw. */
    private void writePicture(String step) {
        try {
            View root = screen.getWindow().getDecorView();
            // A window that was never laid out has size 0, and createBitmap then throws; the catch
            // below reports this as no picture.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File folder = new File("target/screens");
            folder.mkdirs();
            // For example, step "tap:1" as the fourth picture of Audio551450 becomes
            // Audio551450-3-tap_1.png.
            File picture = new File(folder, screen.getClass().getSimpleName() + "-" + (pictures++) + "-" + step.replaceAll("[^A-Za-z0-9]", "_") + ".png");
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + picture);
        } catch (Exception | LinkageError e) {
            System.out.println("picture: none (" + e + ")");
        }
    }
}
