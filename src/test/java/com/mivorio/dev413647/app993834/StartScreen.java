package com.mivorio.dev413647.app993834;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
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
public class StartScreen {
    private ServiceHost host;
    private Activity screen;

    @Test
    public void start() throws Exception {
        // The host's part: storage, the media server the tracks point at, sounds that play.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        MediaServer server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
        try {
            host = new ServiceHost();
            String name = System.getProperty("screen", "Audio551450");
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(screenClass).setup().get();
            settle();
            print("start " + name);
            String steps = System.getProperty("steps", "");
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
        long end = System.currentTimeMillis() + 1500;
        host.runUntil(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private void perform(String step) {
        String[] parts = step.split(":");
        switch (parts[0]) {
            case "tap":
                row(Integer.parseInt(parts[1])).performClick();
                break;
            case "click":
                screen.findViewById(id(parts[1])).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(parts[1]));
                break;
            case "context":
                // context:<action group>:<row>, as the row's long-press menu gives them.
                screen.onContextItemSelected(new RoboMenu().add(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 0, ""));
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                int which = "ok".equals(parts[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                Button button = dialog instanceof android.support.v7.app.AlertDialog
                        ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                        : ((android.app.AlertDialog) dialog).getButton(which);
                button.performClick();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step + " (tap, click, menu, context, dialog)");
        }
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        layOut();
        return list.getChildAt(index);
    }

    private void layOut() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private void print(String step) throws Exception {
        layOut();
        StringBuilder out = new StringBuilder("\n== after " + step + "\n");
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        out.append("title: ").append(toolbar == null ? screen.getTitle() : toolbar.getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(row.findViewById(R.id.playing).getVisibility() == View.VISIBLE ? " > " : "   ").append(i).append(' ')
                    .append(text(row.findViewById(R.id.title))).append(" - ").append(text(row.findViewById(R.id.description))).append('\n');
        }
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        out.append("bar: ").append(text(screen.findViewById(R.id.track_title))).append(" [")
                .append(text(screen.findViewById(R.id.time_current))).append(" / ").append(text(screen.findViewById(R.id.time_total)))
                .append("] ").append(playing ? "pause" : "play").append('\n');
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            appendTexts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        System.out.print(out);
        writePicture(step);
    }

    private static void appendTexts(View view, StringBuilder out) {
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
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File folder = new File("target/screens");
            folder.mkdirs();
            File picture = new File(folder, screen.getClass().getSimpleName() + "-" + step.replaceAll("[^A-Za-z0-9]", "_") + ".png");
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + picture);
        } catch (Exception | LinkageError e) {
            System.out.println("picture: none (" + e + ")");
        }
    }
}
