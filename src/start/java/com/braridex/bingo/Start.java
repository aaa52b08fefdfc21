/*
 * Runs the whole app once under Robolectric against a locally started GameServer, with the phone
 * placed at a fixed location. It lets the launcher run, switches to the Games tab, and lets it run
 * again. Then it saves the drawn window as a PNG and prints the tab titles and the visible texts
 * of the Venue and Games screens. The server is stopped even when a step throws.
 */
package com.braridex.bingo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import gameserver.GameServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher under Robolectric, against the game server stand-in and its data. It
 * lets the app run, opens the Games tab, writes a PNG of the window and prints what the Venue and
 * Games tabs show. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class,
        RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabActivity.class,
        RealTabShadows.ChildActivityManager.class, Host.TextToast.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Started without a data file argument, unlike AppTestBase, which passes its test data.
        GameServer server = GameServer.start();
        try {
            Host.setUpPhone(41.8848, -87.6448);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The "start.seconds" system property sets the total run time, 8 by default.
            long seconds = Long.getLong("start.seconds", 8);
            // The condition is never true, so runUntil always runs to its timeout: half the
            // seconds here and half after the tab switch, for example 4000 ms and 4000 ms for the
            // default 8.
            Host.runUntil(() -> false, seconds * 500);
            TabHost tabs = main.getTabHost();
            // Index 1 is the Games tab, in the order MainActivity adds the tabs.
            tabs.setCurrentTab(1);
            Host.runUntil(() -> false, seconds * 500);

            View window = main.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout; drawing it captures the whole
            // window, tab bar included.
            Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(png));
            // The "start.png" system property sets the output path, target/start.png by default.
            String path = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + path);
            StringBuilder tabTitles = new StringBuilder();
            for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
                TextView title = tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
                // Titles are joined with " | ", with no separator before the first.
                tabTitles.append(i == 0 ? "" : " | ").append(title.getText());
            }
            System.out.println("Tabs: " + tabTitles);
            // The child activities are looked up by tag, which MainActivity sets to the tab label.
            System.out.println("Venue tab: " + texts(main.getLocalActivityManager().getActivity("Venue").findViewById(R.id.VenuesTabLinearLayout)));
            System.out.println("Games tab: " + texts(main.getLocalActivityManager().getActivity("Games").findViewById(R.id.gamesTabRelativeLayout)));
        } finally {
            server.stop();
        }
    }

    // Walks the views depth first. Each visible, non-empty TextView, buttons and edit fields
    // included, gives a new line indented by two spaces, with "\r\n" shown as " / "; for example
    // "Home\r\n1 Goals" becomes "\n  Home / 1 Goals". Only a TextView's own visibility is checked,
    // so a visible text inside a hidden group is still listed.
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() != View.VISIBLE || text.length() == 0 ? "" : "\n  " + text.toString().replace("\r\n", " / ");
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
