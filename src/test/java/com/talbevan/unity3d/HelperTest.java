/*
 * Checks Helper's static calls one at a time against Robolectric shadows. Each test sets one
 * device fact (feature flag, permission and line number, accounts, ANDROID_ID, shared preferences,
 * default locale) and asserts what Helper reads or sends. Only the POST test uses the network,
 * through StandInServer, which records the form and echoes the body.
 */
package com.talbevan.unity3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void telephonyFacts() {
        // The flag is set both ways, so the result must follow the package manager's feature
        // rather than a fixed value.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(Helper.isTelephonyAvailable(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(Helper.isTelephonyAvailable(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        assertEquals("+15550100", Helper.phoneNumber(app));
    }

    @Test
    public void sendSmsReachesSmsManager() {
        Helper.sendSms("+15550101", "code 1234");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550101", sms.getDestinationAddress());
        assertEquals("code 1234", sms.getText());
    }

    @Test
    public void clientFacts() {
        // With no http.agent property the expected user agent is the fixed text Android.
        System.clearProperty("http.agent");
        assertEquals("Android", Helper.getUserAgent());
        // The expected text is language, underscore, country, as Locale.toString gives; setDefault
        // also stays in force for later tests in the same JVM.
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals("ru_RU", Helper.getLocale());
    }

    @Test
    public void googleAccountIsTheFirstOfTypeGoogle() {
        Activity activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        // An account of another type gives null. Of two com.google accounts, the first added wins.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@mail.example", "com.example"));
        assertNull(Helper.getGoogleAcountEmail(activity));
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("second@gmail.com", "com.google"));
        assertEquals("player@gmail.com", Helper.getGoogleAcountEmail(activity));
    }

    @Test
    public void uniqueIdIsAndroidIdWhenPresent() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", Helper.uniqueId(app));
    }

    @Test
    public void badAndroidIdIsReplacedByAnIdFoundAgainAfterPrefsAreLost() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = Helper.uniqueId(app);
        assertTrue(id.startsWith("AG-"));
        // Clearing the prefs file still yields the same AG- id, so the id does not depend on that
        // file alone.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(id, Helper.uniqueId(app));
    }

    @Test
    public void savedReferrerIsReadBack() {
        Helper.saveReferrer(app, "utm_source=ad");
        assertEquals("utm_source=ad", Helper.readReferrer(app));
    }

    @Test
    public void sendPostRequestSendsUrlEncodedFormAndReturnsTheAnswer() throws Exception {
        StandInServer server = new StandInServer(new File("."));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "Ann Lee");
        params.put("note", "a&b=c");
        // Worked encoding: a space becomes +, & becomes %26 and = becomes %3D. The server echoes
        // the body unchanged, so the expected answer is that exact encoded form plus the trailing
        // newline in what sendPostRequest returns.
        assertEquals("name=Ann+Lee&note=a%26b%3Dc\n",
                Helper.sendPostRequest("http://127.0.0.1:" + server.port() + "/retention", params));
        assertEquals(params, server.forms().get(0));
        server.stop();
    }
}
