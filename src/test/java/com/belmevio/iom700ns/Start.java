package com.belmevio.iom700ns;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does, here under Robolectric (see README): the instrument and server
 * stand-ins, the launcher activity, SerialService, the main looper until the menu shows; then
 * writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppRig.startStandIns();
        try {
            MainIOM700 main = AppRig.menu();
            AppRig.run(1000);
            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/start.png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } finally {
            AppRig.stopStandIns();
        }
    }
}
