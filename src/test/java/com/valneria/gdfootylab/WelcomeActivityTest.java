/*
 * Drives WelcomeActivity under Robolectric against one MockWebServer that plays both config hosts
 * and the country lookup. Each test fills answers with responses by request path before launching;
 * the dispatcher serves them and sends 404 for any path without one. handOff and errorScreen
 * launch the splash and pump the main looper through waitFor until it finishes or shows its error
 * layout. Tests then check the started Intent, the default SharedPreferences, ApiHosts.currentHost
 * and the recorded topics.
 */
package com.valneria.gdfootylab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import config.ConfigCipher;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The error text expected when no host gives a usable config.
     */
    private static final String MAINTENANCE = "The app is under maintenance, please visit again few moment later";

    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by the full request path, including the /primary or /secondary prefix; tests may
     * replace entries between launches.
     */
    private final Map<String, MockResponse> answers = new HashMap<>();
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Any path with no entry gets a 404, so a test that sets nothing makes both hosts fail.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Both hosts live on the one server under different path prefixes, so a request to the
        // primary arrives as /primary/get_info.js and the two can be told apart.
        ConfigCipher.PRIMARY_HOST = server.url("/primary").toString();
        ConfigCipher.SECONDARY_HOST = server.url("/secondary").toString();
        // currentHost is static, and a failover in an earlier test can leave it on the secondary,
        // so it is reset to start each test on the primary.
        ApiHosts.currentHost = ConfigCipher.PRIMARY_HOST;
        // The messaging instance is a process-wide singleton, so topics from earlier tests are
        // cleared.
        FirebaseMessaging.getInstance().topics.clear();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // The sample config of the stand-in config host, with the country check off.
    private JSONObject config() throws Exception {
        // The path is relative to the working directory, so tests must run from the folder that
        // holds stubs; config_v1 in the file is itself a JSON string and is parsed a second time.
        String file = new String(Files.readAllBytes(Paths.get("stubs/confighost/sample/get_info.js")), StandardCharsets.UTF_8);
        // apiUrl is pointed at this server's /country, so country lookups hit the answers map.
        return new JSONObject(new JSONObject(file).getString("config_v1"))
                .put("country_check", "0").put("apiUrl", server.url("/country").toString());
    }

    private static MockResponse answer(String contentType, String body) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
    }

    private static MockResponse configV1(JSONObject config) throws Exception {
        // config_v1 is sent as a JSON string inside the outer object, matching the shape of the
        // sample file.
        return answer("application/javascript", new JSONObject().put("config_v1", config.toString()).toString());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time so posted callbacks run; the test
        // fails after 30 seconds, which is longer than the 10 second fetch timeout.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Launches the splash and waits until it hands off.
    private Intent handOff() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(activity::isFinishing);
        // Null when the splash finished without starting anything.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Launches the splash and waits until it shows its error screen.
    private WelcomeActivity errorScreen() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.failed_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private void assertUser(String fake, String vip) {
        assertEquals(fake, preferences.getString("user-fake", null));
        assertEquals(vip, preferences.getString("user-vip", null));
    }

    private static int drawableId(ImageView view) {
        // Gives 0 when the view has no drawable, otherwise the resource id Robolectric recorded
        // for it, so placeholder and error images can be compared by id.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsSplashFullScreenSubscribesAndLoadsConfig() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valneria.gdfootylab");
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.intro) instanceof ImageView);
        assertFalse(activity.getSupportActionBar().isShowing());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masks out the fullscreen bit, since other system UI flags may also be set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("app15-2025"));
        // takeRequest blocks until the first request arrives, showing that the config fetch starts
        // from the primary host.
        assertEquals("/primary/get_info.js", server.takeRequest().getPath());
    }

    @Test
    public void introUrlLoadsWithPlaceholderThenErrorImage() throws Exception {
        // The one second header delay keeps the load pending long enough for the placeholder to be
        // seen before the 404 swaps in the error image.
        answers.put("/intro.png", new MockResponse().setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS));
        preferences.edit().putString("intro", server.url("/intro.png").toString()).commit();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ImageView intro = activity.findViewById(R.id.intro);
        assertEquals(R.drawable.progressbar_anim, drawableId(intro));
        waitFor(() -> drawableId(intro) == R.drawable.no_thumbnail);
    }

    @Test
    public void configV1IsStoredAndHandsOffToMain() throws Exception {
        // admobCap is sent as the string "7" but read back below as an int.
        answers.put("/primary/get_info.js", configV1(config().put("admobCap", "7")));
        Intent next = handOff();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("none", preferences.getString("adsNetwork", null));
        assertEquals(7, preferences.getInt("admobCap", 0));
        assertFalse(preferences.getBoolean("app_update", true));
        assertEquals("0", preferences.getString("user-fake", null));
    }

    @Test
    public void configV2IsDecryptedAndStored() throws Exception {
        // Encrypts with the same transformation, key and IV that ConfigCipher.decrypt uses, so the
        // splash can turn config_v2 back into the JSON built here.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("gdfootylab-k3y16".getBytes(), "AES"),
                new IvParameterSpec("gdfootylab-iv-16".getBytes()));
        byte[] encrypted = cipher.doFinal(config().put("app_name", "Secret Lab").toString().getBytes(StandardCharsets.UTF_8));
        answers.put("/primary/get_info.js", answer("application/javascript",
                new JSONObject().put("config_v2", Base64.encodeToString(encrypted, Base64.DEFAULT)).toString()));
        assertEquals(MainActivity.class.getName(), handOff().getComponent().getClassName());
        assertEquals("Secret Lab", preferences.getString("app_name", null));
    }

    @Test
    public void failoverSwitchesHostBothWays() throws Exception {
        // The primary fails with 500, so the first launch must get its config from the secondary
        // and leave currentHost there.
        answers.put("/primary/get_info.js", new MockResponse().setResponseCode(500));
        answers.put("/secondary/get_info.js", configV1(config()));
        handOff();
        assertEquals(ConfigCipher.SECONDARY_HOST, ApiHosts.currentHost);

        // A 2xx answer that is not JavaScript is no usable answer either.
        answers.put("/secondary/get_info.js", answer("text/html", "<html></html>"));
        // The second launch starts from the secondary, which now gives HTML, and must switch back
        // to the primary; app_name shows that the stored config came from there.
        answers.put("/primary/get_info.js", configV1(config().put("app_name", "From primary")));
        handOff();
        assertEquals(ConfigCipher.PRIMARY_HOST, ApiHosts.currentHost);
        assertEquals("From primary", preferences.getString("app_name", null));
    }

    @Test
    public void errorScreenShowsWhenNoHostAnswersAndRetryLoadsAgain() throws Exception {
        // No answers are set, so both hosts get 404 and the error screen appears.
        WelcomeActivity activity = errorScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        assertEquals(MAINTENANCE, ((TextView) activity.findViewById(R.id.failed_message)).getText().toString());

        // Only the secondary gets a config, so the retry succeeds only if it reaches that host.
        answers.put("/secondary/get_info.js", configV1(config()));
        activity.findViewById(R.id.failed_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.failed_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorMessageTellsOfTimeout() throws Exception {
        // The primary still gets 404 and the secondary accepts the request but never answers, so
        // its read times out after 10 seconds and the expected message has an extra line in front
        // of the maintenance text.
        answers.put("/secondary/get_info.js", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        TextView message = errorScreen().findViewById(R.id.failed_message);
        assertEquals("Please wait a moment We'll be back shortly.\n" + MAINTENANCE, message.getText().toString());
    }

    @Test
    public void countryCheckStoresCountryAndSubscribesToItsTopic() throws Exception {
        answers.put("/primary/get_info.js", configV1(config().put("country_check", "1")));
        answers.put("/country", answer("application/json", "{\"countryCode\": \"GB\"}"));
        assertEquals(MainActivity.class.getName(), handOff().getComponent().getClassName());
        // The first recorded request is the config GET; the second must be the country lookup,
        // sent as a POST.
        server.takeRequest();
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals("GB", preferences.getString("countryCode", null));
        // With only country_check on, GB makes the user fake and not vip.
        assertUser("1", "0");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("app13-2025_GB"));
    }

    @Test
    public void countryRules() throws Exception {
        answers.put("/primary/get_info.js", configV1(config().put("vip_country_check", "1").put("country_vpn", "1")));

        // No answer: neither fake nor vip.
        handOff();
        // There is no /country entry yet, so the lookup gets 404 and no country is known.
        assertUser("0", "0");

        // The first country code stays; with country_vpn the stored one still makes the user fake.
        preferences.edit().putString("countryCode", "IE").commit();
        answers.put("/country", answer("application/json", "{\"countryCode\": \"US\"}"));
        handOff();
        assertEquals("IE", preferences.getString("countryCode", null));
        assertUser("1", "1");

        // An unreadable answer falls back to the stored country code.
        preferences.edit().putString("countryCode", "US").commit();
        // The stored code is reset to US first so the fallback differs from the IE of the run
        // before; the expected result turns fake off and keeps vip on.
        answers.put("/country", answer("application/json", "not json"));
        handOff();
        assertUser("0", "1");
    }

    @Test
    public void popupHandsOffToTheNamedPackage() throws Exception {
        // A package_name holding "|" splits into a package and a class name, and the class is
        // prefixed with the package, giving com.example.tv.Player.
        answers.put("/primary/get_info.js", configV1(config().put("p_check_popup", "1").put("package_name", "com.example.tv|Player")));
        Intent next = handOff();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("com.example.tv/com.example.tv.Player", next.getComponent().flattenToString());
    }

    @Test
    public void handOffRules() throws Exception {
        answers.put("/primary/get_info.js", configV1(config().put("p_check_popup", "1").put("package_name", "com.example.tv")));
        // Without "|", the class name defaults to HlsPlay in the named package.
        assertEquals("com.example.tv/com.example.tv.HlsPlay", handOff().getComponent().flattenToString());

        // A config that fails to parse goes to the main screen.
        preferences.edit().putString("p_check_popup", "0").commit();
        // p_check_popup is put back to "0" in preferences before this launch, so the first run's
        // popup setting does not carry into it.
        answers.put("/primary/get_info.js", answer("application/javascript", "{\"config_v1\": \"{}\"}"));
        assertEquals(MainActivity.class.getName(), handOff().getComponent().getClassName());
    }

    @Test
    public void backNeedsASecondPressToExit() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The first press only shows a toast and keeps the activity open; the second press, right
        // after, finishes it.
        activity.onBackPressed();
        assertEquals("Press again to exit app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
