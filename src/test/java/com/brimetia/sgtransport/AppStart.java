package com.brimetia.sgtransport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does (`mvn test -Dtest=AppStart`): the stand-in servers up, MainActivity
 * through its launcher intent, then a screenshot of its window in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivityTest.startServers();
        View window = MainActivityTest.launch().getWindow().getDecorView();
        // The decor view was laid out by the launch, at the size the w411dp-h820dp qualifier
        // gives; createBitmap throws on a zero width or height.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 has no effect; the stream fails to open when
            // target/ does not exist.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
