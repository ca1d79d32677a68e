/*
 * Opens every launcher activity of the app under Robolectric with native graphics, prints its
 * title, track rows and player controls, and renders it to a PNG. start() first probes the arrays'
 * port: if something already answers there, that server is used. Otherwise a separate JVM runs the
 * server script from the stubs folder, the method waits for it to listen, and it destroys that
 * process after the screens are opened, even when opening fails. openScreens() gives each screen
 * its own ServiceHost, runs the services it started, lays it out at 480 × 800, and tears it down
 * before the next.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The README's start (not one of the tests): opens each launcher screen of the manifest as Android
 * does, under Robolectric, prints what it shows and saves target/screens/SCREEN.png. Unless a
 * server already answers on the arrays' port, it runs the stand-in stream server there meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        Process streamServer = null;
        // A successful connect is the whole check; try-with-resources closes the probe socket at
        // once.
        try (Socket probe = new Socket("127.0.0.1", LocalHttpServer.ARRAYS_PORT)) {
            System.out.println("Using the server on port " + LocalHttpServer.ARRAYS_PORT);
        } catch (IOException ex) {
            // The arguments are the port, the track the server streams, and the folder it serves
            // files from, which is the same folder LocalHttpServer reads as http/; inheritIO sends
            // the server's output to this console.
            streamServer = new ProcessBuilder("java", "stubs/ShoutcastServer.java", String.valueOf(LocalHttpServer.ARRAYS_PORT),
                    "src/test/resources/http/remote_song.mp3", "src/test/resources/http").inheritIO().start();
            // The source launch compiles the server first; wait until it listens, 30 s at most.
            for (int attempt = 0; attempt < 300; attempt++) {
                try (Socket probe = new Socket("127.0.0.1", LocalHttpServer.ARRAYS_PORT)) {
                    // The loop ends without an error after 300 tries, so the screens are opened
                    // even if the server never answered.
                    break;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
        }
        try {
            openScreens();
        } finally {
            if (streamServer != null) {
                // Ends only the process this method started, never a server that was already
                // listening.
                streamServer.destroy();
            }
        }
    }

    private void openScreens() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
            ServiceHost host = new ServiceHost(application).bindServices();
            Intent intent = new Intent(launcher).setClassName(application, info.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
            host.runStartedServices();
            Activity screen = controller.get();
            View root = screen.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at 480 × 800 so it has a size to
            // draw; the bitmap below uses the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + info.activityInfo.name + ": \"" + screen.getTitle() + "\"");
            RecyclerView list = screen.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            // A list with no adapter prints no track lines.
            for (int index = 0; (adapter != null) && (index < adapter.getItemCount()); index++) {
                AudioItem item = adapter.getItem(index);
                System.out.println("  track " + index + ": " + item.title + " - " + item.description + " [" + item.type + "]");
            }
            System.out.println("  now playing: \"" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "\", time "
                    + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
                    + ", seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled")
                    + ", play button " + visibility(screen.findViewById(R.id.play)) + ", pause button " + visibility(screen.findViewById(R.id.pause)));
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named from the class's simple name, so Audio469647 gives
            // target/screens/Audio469647.png, relative to the working directory.
            File png = new File("target/screens/" + info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png.getAbsolutePath());
            // Torn down so the next screen opens without this one still running.
            controller.pause().stop().destroy();
        }
    }

    private static String visibility(View view) {
        return (view.getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }
}
