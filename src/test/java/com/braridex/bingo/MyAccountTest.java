/*
 * Covers the My Account view of the settings tab, opened by tapping the first row of settingsTL,
 * which sets secondView. Its fields are filled from the server's user record and edited, then
 * saved through a Save Changes dialog raised by back or by leaving the tab. openMyAccount gives
 * the server's new user a full profile before launch. save presses back, confirms the dialog and
 * settles so the update calls finish. Saved values are checked on the server's record and in the
 * prefs, and refused saves leave the server's username as it was.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyAccountTest extends AppTestBase {

    private SettingsTab openMyAccount() throws Exception {
        // Gender 2, a birthday and one answer (aid 12 to question 1) show below as the checked
        // radio1, 01/05/1990 and Hockey.
        server.data.getJSONObject("newUser").put("unm", "kim").put("em", "kim@example.com").put("fnm", "Kim")
                .put("lnm", "Lee").put("sex", "2").put("bday", "1990-01-05")
                .put("ans", new JSONArray().put(new JSONObject().put("qid", "1").put("aid", "12")));
        launch();
        SettingsTab settings = tab(3);
        ((TableLayout) settings.findViewById(R.id.settingsTL)).getChildAt(0).performClick();
        settle();
        return settings;
    }

    private static String field(SettingsTab settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void save(SettingsTab settings) {
        // Back from the open profile raises the save dialog instead of leaving.
        settings.onBackPressed();
        AlertDialog save = dialog();
        assertEquals("Save Changes?", shadowOf(save).getTitle().toString());
        press(save, DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    @Test
    public void theProfileIsShownEditedAndSaved() throws Exception {
        SettingsTab settings = openMyAccount();
        assertEquals("kim", field(settings, R.id.settings_username));
        assertEquals("kim@example.com", field(settings, R.id.settings_email));
        assertEquals("Kim", field(settings, R.id.settings_firstname));
        assertEquals("Lee", field(settings, R.id.settings_lastname));
        assertTrue(((RadioButton) settings.findViewById(R.id.radio1)).isChecked());
        // The server's yyyy-MM-dd birthday is shown as MM/dd/yyyy.
        assertEquals("01/05/1990", field(settings, R.id.editText1));
        assertEquals(List.of("Hockey"), GamesListTest.rows(settings, R.id.customQuestionsTL));

        settings.findViewById(R.id.editText1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March and the field shows 3/7/1991, without
        // zero padding.
        picker.updateDate(1991, 2, 7);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3/7/1991", field(settings, R.id.editText1));

        ((TableLayout) settings.findViewById(R.id.customQuestionsTL)).getChildAt(0).performClick();
        // Picking the first item of the question's list changes the answer to Baseball, which is
        // saved as aid 11.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of("Baseball"), GamesListTest.rows(settings, R.id.customQuestionsTL));
        ((EditText) settings.findViewById(R.id.settings_firstname)).setText("Kimberly");

        save(settings);
        assertEquals("Your Changes Have Been Saved", toast());
        // After saving, the settings list is shown again.
        assertFalse(settings.secondView);
        JSONObject user = server.user(prefs().getString("user_id", null));
        assertEquals("Kimberly", user.getString("fnm"));
        // The picked date reaches the server as 1991-03-07.
        assertEquals("1991-03-07", user.getString("bday"));
        assertEquals("2", user.getString("sex"));
        assertEquals("11", user.getJSONArray("ans").getJSONObject(0).getString("aid"));
        assertEquals("Kimberly", prefs().getString("firstname", null));

        // opened again while getu fails (the server knows the user no more): shown from the prefs
        user.put("uid", "gone");
        ((TableLayout) settings.findViewById(R.id.settingsTL)).getChildAt(0).performClick();
        settle();
        // Read back from the prefs, the date is padded to 03/07/1991, unlike the picker's
        // 3/7/1991.
        assertEquals("03/07/1991", field(settings, R.id.editText1));
    }

    @Test
    public void aProfileWithoutGenderIsStillShown() throws Exception {
        // Without a sex value, radio0 stays unchecked and the rest of the profile still loads.
        server.data.getJSONObject("newUser").put("em", "kim@example.com").remove("sex");
        launch();
        SettingsTab settings = tab(3);
        ((TableLayout) settings.findViewById(R.id.settingsTL)).getChildAt(0).performClick();
        settle();
        assertEquals("kim@example.com", field(settings, R.id.settings_email));
        assertFalse(((RadioButton) settings.findViewById(R.id.radio0)).isChecked());
    }

    @Test
    public void aBadEmailOrUsernameIsRefused() throws Exception {
        SettingsTab settings = openMyAccount();
        ((EditText) settings.findViewById(R.id.settings_email)).setText("kim@example");
        // kim@example is refused before any username check, so no upunm call reaches the server.
        save(settings);
        assertEquals("Invalid Email Address. Please Try Again.", toast());
        assertEquals(0, server.calls("upunm").size());
        ((EditText) settings.findViewById(R.id.settings_email)).setText("kim@example.com");

        String[][] refusals = {{"taken", "That Username Already Exists. Your Changes Have Not Been Saved."},
                {"k m", "Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved."},
                {"", "Please Enter a Username"}};
        for (String[] refusal : refusals) {
            // A refusal may close the profile, so it is reopened whenever secondView is false.
            if (!settings.secondView) {
                ((TableLayout) settings.findViewById(R.id.settingsTL)).getChildAt(0).performClick();
                settle();
            }
            ((EditText) settings.findViewById(R.id.settings_username)).setText(refusal[0]);
            save(settings);
            assertEquals(refusal[1], toast());
        }
        // No updateu call carried a username, and the server still has kim.
        assertTrue(server.calls("updateu").stream().noneMatch(call -> call.containsKey("unm")));
        assertEquals("kim", server.user(prefs().getString("user_id", null)).getString("unm"));
    }

    @Test
    public void leavingTheTabAsksToSaveChanges() throws Exception {
        SettingsTab settings = openMyAccount();
        // with no view focused
        main.getTabHost().getTabWidget().getChildAt(0).performClick();
        assertEquals("Save Changes?", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // and while the user is typing a name (Robolectric's activities keep their focus apart from the views')
        android.view.View typing = settings.findViewById(R.id.settings_firstname);
        // Also checks the case where a text field holds focus.
        typing.requestFocus();
        shadowOf(settings).setCurrentFocus(typing);
        main.getTabHost().getTabWidget().getChildAt(0).performClick();
        AlertDialog save = dialog();
        assertEquals("Save Changes?", shadowOf(save).getTitle().toString());
        // The switch waits on the answer: the tab host stays on tab 3 until the negative button is
        // pressed, then moves to tab 0 with the profile closed.
        assertEquals(3, main.getTabHost().getCurrentTab());
        press(save, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertFalse(settings.secondView);
    }
}
