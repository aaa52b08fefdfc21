package com.braridex.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The phone that Robolectric hosts the app on, set up as a user's phone would be. */
public final class Host {
    /**
     * Only static members; never instantiated.
     */
    private Host() {}

    /**
     * Text toasts as an app of target SDK 17 has them, with a view (Robolectric's have none).
     * Use: @Config(shadows = Host.TextToast.class)
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        /**
         * setView comes before setText because Toast.setText needs a view to put the text in.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setView(new TextView(context));
            toast.setText(text);
            return toast;
        }
    }

    /** External storage mounted, a phone with a device id, and a location fix at (lat, lon). */
    public static void setUpPhone(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The phone gets a fixed device id, so every run reports the same one.
        shadowOf(tm).setDeviceId("356938035643809");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locations.setProviderEnabled(provider, true);
            locations.setLastKnownLocation(provider, fix(provider, lat, lon));
        }
    }

    public static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // An accuracy of 20 m and the current time make the fix look fresh and usable.
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Lets the app's threads and the main looper run until done is true, or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after the idle, so work posted in this round counts before the time check.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
