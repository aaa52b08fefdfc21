/*
 * Drives the settings tab's three tables of rows. Clicking a row is checked by the intent it
 * starts, the page a SettingsWebView loads from that intent, a toast, or a share intent. The test
 * ends by feeding back a picked contact and sending the edited text as an SMS.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTabTest extends AppTestBase {

    /**
     * Clicks the table's child at index row and returns the next intent the application recorded
     * as started, so each click must be checked before the next one.
     */
    private Intent click(SettingsTab settings, int table, int row) {
        ((TableLayout) settings.findViewById(table)).getChildAt(row).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds and sets up a SettingsWebView from the clicked row's intent, then returns the page
     * title, a space and the URL its WebView loaded.
     */
    private String page(Intent intent) {
        SettingsWebView page = org.robolectric.Robolectric.buildActivity(SettingsWebView.class, intent).setup().get();
        WebView browser = page.findViewById(R.id.settingswebview_wv);
        // The URL is polled because the WebView need not have loaded it when setup returns.
        waitFor(() -> shadowOf(browser).getLastLoadedUrl() != null);
        return page.getTitle() + " " + shadowOf(browser).getLastLoadedUrl();
    }

    @Test
    public void theSettingsListOpensItsPagesAndShares() throws Exception {
        launch();
        SettingsTab settings = tab(3);
        // Row texts are expected in this order, as read by the GamesListTest helper.
        assertEquals(List.of("Contact Us", "How to Play", "Terms of Service"), GamesListTest.rows(settings, R.id.informationTL));
        assertEquals(List.of("My Account", "Push Notifications"), GamesListTest.rows(settings, R.id.settingsTL));
        assertEquals(List.of("Rate this App", "Share via Email", "Share via Text Message"), GamesListTest.rows(settings, R.id.shareTL));

        // Each information row's page URL gets osid=2&afid=34 appended.
        assertEquals("Contact Us http://games.example/app/text/contactus.php?osid=2&afid=34", page(click(settings, R.id.informationTL, 0)));
        assertEquals("How to Play http://games.example/app/text/howtoplay.php?osid=2&afid=34", page(click(settings, R.id.informationTL, 1)));
        assertEquals("Terms of Service http://games.example/app/text/termsofservice.php?osid=2&afid=34", page(click(settings, R.id.informationTL, 2)));

        // The Push Notifications row shows the Coming Soon toast, so the intent click returns is
        // ignored.
        click(settings, R.id.settingsTL, 1);
        assertEquals("Coming Soon...", toast());
        assertEquals("market://details?id=com.braridex.B34", click(settings, R.id.shareTL, 0).getDataString());
        // The email row's intent wraps the email in EXTRA_INTENT, as a chooser does; its text ends
        // with the stored user id.
        Intent email = click(settings, R.id.shareTL, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sports Bingo", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me " + prefs().getString("user_id", null), email.getStringExtra(Intent.EXTRA_TEXT));
        // The text row asks to pick a phone contact; the result is fed back below.
        Intent text = click(settings, R.id.shareTL, 2);
        assertEquals(Intent.ACTION_PICK, text.getAction());
        assertEquals(Contacts.Phones.CONTENT_URI, text.getData());
        // a contact picked, the message as the user edits it is sent
        org.robolectric.Robolectric.setupContentProvider(GamesBingoTest.ContactsProvider.class, "contacts");
        // Answers the pick intent with RESULT_OK and the URI of phone 1.
        shadowOf(settings).receiveResult(text, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/phones/1")));
        AlertDialog sms = dialog();
        // The SMS dialog is prefilled with the picked number; editText2 holds the message, which
        // is overwritten before sending.
        assertEquals("5551234567", ((EditText) sms.findViewById(R.id.editText1)).getText().toString());
        ((EditText) sms.findViewById(R.id.editText2)).setText("Come and play");
        press(sms, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Come and play", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
