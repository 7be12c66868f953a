/*
 * Draws each list screen after a full start and saves the window as a PNG. Each test calls start,
 * which brings the local server up and builds the activity through its lifecycle. It then waits
 * until the list holds the rows of that screen's track-file array, lays the window out at a fixed
 * 480 by 800 and draws it into a bitmap. Finally it prints the row count with the file path. The
 * server is stopped only once, after the last test.
 */
package com.alroria.maha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs each launcher activity as a device would, with the stand-in hosts up, waits for
 * its list (feed episodes included), and saves a screenshot under target/screenshots/.
 * Run with: mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @AfterClass
    public static void stopServer() {
        Device.stopServer();
    }

    @Test
    public void radio() throws Exception {
        start(Radio116791.class);
    }

    @Test
    public void podcast() throws Exception {
        start(Podcast14110.class);
    }

    private void start(Class<? extends Activity> type) throws Exception {
        Device.startServer();
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The array is chosen by class: any type other than Radio116791 waits for the podcast
        // array.
        device.awaitList(activity,
                type == Radio116791.class ? R.array.Radio116791_track_files : R.array.Podcast14110_track_files);
        View root = activity.getWindow().getDecorView();
        // Exact measure specs and the layout below give the decor view its size before drawing;
        // the bitmap is made to the same 480 by 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + type.getSimpleName() + ".png").getAbsoluteFile();
        // The folder is created on the first run; the mkdirs result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(type.getSimpleName() + " (" + list.getAdapter().getCount() + " rows): " + file);
    }
}
