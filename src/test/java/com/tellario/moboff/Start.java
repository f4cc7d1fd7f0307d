package com.tellario.moboff;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (./start): Robolectric is Android's host here. Starts the content stand-in
 * with a content folder, launches MainActivity as Android would, runs the main looper for the
 * given seconds, then prints what the screen shows and writes a PNG of the window.
 * Arguments: [content folder, default stubs/content] [seconds, default 5] [PNG, default
 * target/screen.png].
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

    public static void main(String[] args) {
        System.setProperty("content.dir", args.length > 0 ? args[0] : "stubs/content");
        System.setProperty("start.seconds", args.length > 1 ? args[1] : "5");
        System.setProperty("start.png", args.length > 2 ? args[2] : "target/screen.png");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(window, "");

        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + System.getProperty("start.png"));
    }

    /** Prints the visible texts, one a line, indented by view depth. */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
