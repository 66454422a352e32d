/*
 * Runs as a JUnit test so Robolectric can host the app: Page builds and shows MainActivity, then
 * start prints the device figures the bridge reports, dumps the view tree under main_view and
 * saves a screenshot of the whole window.
 */
package com.zallelix.xcahost;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, Robolectric: launches MainActivity, prints what it shows and writes
 * target/screen.png. Not a test: README's start command runs it (mvn -B test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Page resets the handlers' kept instances and takes MainActivity through create, start,
        // resume and visible, running the main looper in between.
        Page page = new Page();
        System.out.println("xcahost started: " + page.host.getDevice() + ", Android " + page.host.getOSVersion()
                + ", screen " + page.host.getWidth() + "x" + page.host.getHeight() + " px ("
                + page.host.getWidthDP() + "x" + page.host.getHeightDP() + " dp), language " + page.host.getLanguage());
        // Shows the layout as Robolectric measured it, with each view's size and whether it is
        // visible.
        print(page.activity.findViewById(R.id.main_view), "  ");
        System.out.println("  the WebView loaded: " + page.urls);
        File screen = new File("target/screen.png");
        page.screenshot(screen);
        System.out.println("screenshot: " + screen.getAbsolutePath());
    }

    /**
     * Prints one line per view and recurses into child views one indent deeper; a WebView is
     * printed but its inner children are not walked.
     */
    private static void print(View view, String indent) {
        // A view with NO_ID has no resource entry to look up, so it is printed without a name.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
