/*
 * Exercises ImageManager. Venue images listed by the server are downloaded into storagePathString
 * and recorded in the prefs under VENUE-vid-TAG-tag keys. A download broken off midway leaves no
 * file behind. With no downloaded image, the bundled drawables are picked by the sport id given to
 * setSID. The second test runs its own loopback HttpServer and points the http.proxyPort system
 * property at it, restoring the property and deleting the logo in a finally block.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.braridex.bingo.managers.ImageManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;

public class ImagesTest extends AppTestBase {

    @Test
    public void missingVenueImagesAreDownloadedAndShown() throws Exception {
        // Adds a hockey background row for vid 12 that names the same logo.png as the home_logo
        // entry checked below.
        server.data.getJSONArray("images").put(new JSONObject().put("filename", "logo.png").put("type", "1")
                .put("vid", "12").put("tag", "bingo_background_hockey"));
        launch();
        File logo = new File(ImageManager.storagePathString + "logo.png");
        // The download runs off the test thread, so the test polls until the file appears.
        waitFor(logo::exists);
        assertEquals("logo.png", prefs().getString("VENUE-12-TAG-home_logo", null));
        // sport backgrounds are kept under the static venue id, not the server's vid
        assertEquals("logo.png", prefs().getString("VENUE-34-TAG-bingo_background_hockey", null));
        // Tab 0 is read only after a switch to tab 1 and back, which makes it show the stored
        // logo.
        tab(1);
        ImageView shown = tab(0).findViewById(R.id.venue_logo);
        assertEquals(96, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertEquals(96, bitmap(ImageManager.getBingoBackgroundImage(main, "bingo_background_hockey")).getWidth());
    }

    @Test
    public void aDownloadCutShortLeavesNoPartOfTheFile() throws Exception {
        // With no images listed, the launch starts no download that could race the test's own file
        // handling.
        server.data.put("images", new org.json.JSONArray());
        launch();
        File logo = new File(ImageManager.storagePathString + "logo.png");
        logo.delete();
        // a server that lists the logo and then breaks off its download
        CountDownLatch cut = new CountDownLatch(1);
        // Port 0 takes a free port. The handler answers the json.php call with one home_logo row
        // and any other path with 9000 zero bytes, then holds the exchange until the latch opens.
        HttpServer cutting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cutting.createContext("/", exchange -> {
            byte[] images = "[{\"filename\":\"logo.png\",\"type\":\"3\",\"vid\":\"12\",\"tag\":\"home_logo\"}]".getBytes();
            boolean info = exchange.getRequestURI().getPath().endsWith("/json.php");
            // A length of 0 sends the body chunked, so the client has no length to check and only
            // sees the break when the connection drops.
            exchange.sendResponseHeaders(200, info ? images.length : 0);
            exchange.getResponseBody().write(info ? images : new byte[9000]);
            exchange.getResponseBody().flush();
            if (info) exchange.close();
            else try {
                cut.await();
                // Throwing from the handler drops the connection before the chunked body ends, so
                // the client's read fails midway.
                throw new IOException("connection lost");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        cutting.start();
        // Saved so the finally block can restore it for later tests.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(cutting.getAddress().getPort()));
        try {
            ImageManager.updateImages(main.getLocalActivityManager().getCurrentActivity());
            // Bytes are on disk before the cut, so the file vanishing afterwards shows it was
            // removed, not merely never written.
            waitFor(() -> logo.length() > 0);
            cut.countDown();
            waitFor(() -> !logo.exists());
        } finally {
            System.setProperty("http.proxyPort", port);
            cutting.stop(0);
            logo.delete();
        }
    }

    @Test
    public void bundledArtStandsInBySportId() throws Exception {
        // Each row is sport id, expected background, expected marker: 1 and 2 share the basketball
        // art, while 5, 6, 9 and null all get the football art.
        String[][] sports = {{"1", "bg_basketball", "marker_b"}, {"2", "bg_basketball", "marker_b"},
                {"3", "bg_baseball", "marker_baseball"}, {"4", "bg_hockey", "marker_h"},
                {"5", "bg_football", "marker"}, {"6", "bg_football", "marker"}, {"8", "bg_soccer", "marker_soccer"},
                {"9", "bg_football", "marker"}, {null, "bg_football", "marker"}};
        for (String[] sport : sports) {
            ImageManager.setSID(sport[0]);
            assertTrue(sport[1], bitmap(ImageManager.getBingoBackgroundImage(context(), "bingo_background_any")).sameAs(art(sport[1])));
            assertTrue(sport[2], ImageManager.getCustomImage(context(), ImageManager.BINGO_MARKER, "bingo_marker").sameAs(art(sport[2])));
        }
        // The home logo comes from icon_venue; setSID was last given null.
        assertTrue(ImageManager.getCustomImage(context(), ImageManager.HOME_LOGO, "home_logo").sameAs(art("icon_venue")));
    }

    private android.content.Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private Bitmap art(String name) {
        // The drawable is looked up by name, so the table above can hold names rather than
        // resource ids.
        android.content.Context context = context();
        return BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    private static Bitmap bitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
