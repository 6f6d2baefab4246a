package com.jalnodex.tanmushenqi;

import com.jalnodex.tanmushenqi.activity.MarqueeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in Robolectric: MarqueeActivity with MyApplication, against the server stand-in.
 * It prints the texts on the screen and saves the screen, dialogs included, to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host.setUp();
        Robolectric.buildActivity(MarqueeActivity.class).setup();
        // the VIP check runs half a second after the start; give the server time to answer
        Host.idle(2000);
        Host.printTexts(System.out);
        File png = new File("target/start.png");
        Host.saveScreen(png);
        System.out.println("screen saved to " + png.getAbsolutePath());
    }
}
