/*
 * Builds the splash under Robolectric against whatever hosts ConfigCipher holds at start. It pumps
 * the main looper until the activity finishes or shows its error layout, then prints the hand-off
 * target, the stored settings, any error message, the latest toast and the recorded topics. It
 * asserts nothing, so the run passes whatever the outcome.
 */
package com.valneria.gdfootylab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

// The app's start here, no test: launches the splash under Robolectric against the config hosts that
// ConfigCipher names and prints what came of it. Run: mvn -q test -Dtest=SplashStart
@RunWith(RobolectricTestRunner.class)
public class SplashStart {
    @Test
    public void start() throws InterruptedException {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View failed = activity.findViewById(R.id.failed_layout);
        // Polls every 50 ms for at most 60 seconds; idling the looper lets the fetch tasks'
        // onPostExecute run, and if time runs out the state is printed as it stands.
        for (long end = System.currentTimeMillis() + 60000; !activity.isFinishing()
                && failed.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Handed off to: " + (next == null ? "nothing" : next.getComponent().flattenToString()));
        // TreeMap sorts the preferences by key so the printout has a stable order.
        System.out.println("Settings stored: " + new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll()));
        if (failed.getVisibility() == View.VISIBLE) {
            System.out.println("Error screen: " + ((TextView) activity.findViewById(R.id.failed_message)).getText());
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Topics subscribed: " + FirebaseMessaging.getInstance().topics);
    }
}
