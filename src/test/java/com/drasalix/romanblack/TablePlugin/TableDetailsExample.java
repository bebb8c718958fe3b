/*
 * Starts TableDetails the way its host would and prints what the screen ends up showing, so a real
 * URL can be tried by hand. Row and Widget come from system properties and go into the intent as
 * the "item" and "Widget" extras. The test then waits for a page, a close or a timeout before
 * printing.
 */
package com.drasalix.romanblack.TablePlugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.appbuilder.sdk.android.Widget;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/**
 * Does the app builder host's part: starts TableDetails on a row's URL and
 * prints what the screen shows. Not one of the tests (surefire's patterns
 * leave it out); run it with
 * mvn -B test -Dtest=TableDetailsExample -Durl=URL [-Dtitle=TITLE] [-Dcache=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class TableDetailsExample {

    @Test
    public void start() throws Exception {
        Row row = new Row();
        // With no url property the URL is empty, which the tests expect to close the screen at
        // once.
        row.setUrl(System.getProperty("url", ""));
        Widget widget = new Widget();
        widget.setTitle(System.getProperty("title", ""));
        String cache = System.getProperty("cache");
        // Without a cache property a new temporary directory is used, so no saved page exists and
        // an offline run has nothing to fall back on.
        widget.setCachePath(cache != null ? cache : Files.createTempDirectory("table").toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableDetails.class)
                .putExtra("item", row).putExtra("Widget", widget);

        TableDetails screen = Robolectric.buildActivity(TableDetails.class, intent).setup().get();
        WebView view = screen.findViewById(R.id.romanblack_tableDetails);
        // Runs at most 400 rounds of 25 ms, about 10 seconds. The real sleep lets background
        // threads progress, and idleFor advances the main looper clock so delayed tasks fire too;
        // the 5-second close is reached after 200 rounds. The loop stops early once a page is
        // loaded or the screen is finishing.
        for (int i = 0; i < 400 && !screen.isFinishing() && shadowOf(view).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }

        LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        // Prints "(none)" when nothing was loaded, so the output still appears after a timeout or
        // a close.
        String html = page == null ? "(none)" : page.data;
        System.out.println("title: " + screen.getTitle());
        System.out.println("html: " + html.substring(0, Math.min(html.length(), 500)));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + screen.isFinishing());
        System.out.println("started: " + shadowOf(screen).getNextStartedActivity());
    }
}
