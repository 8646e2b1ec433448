/*
 * Tests GCMIntentService along the device's path. register() calls Helper.registerGCM, takes the
 * service intent Robolectric recorded, and runs GCMIntentService on it by hand, while
 * StandInServer records the install forms posted. Each test gets a fresh server with the proxy
 * properties pointed at it and a package under the GSF name, so registration can happen unless a
 * test removes that package.
 */
package com.talbevan.mobitva.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.talbevan.unity3d.Helper;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("."));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    @After
    public void tearDown() {
        // Without http.proxyHost the port setting has no effect, so clearing the host alone turns
        // the proxy off for later tests.
        System.clearProperty("http.proxyHost");
        server.stop();
    }

    /** Helper.registerGCM -> GCM stand-in -> GCMIntentService, started with the intent GCM handed on. */
    private String register() {
        Helper.registerGCM(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // Null means no service was started, as when the GSF package is missing; returning early
        // lets that test assert null.
        if (intent == null) {
            return null;
        }
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        // GCMRegistrar puts a fresh random UUID here on every call, so two registrations give
        // different ids.
        return intent.getStringExtra("registration_id");
    }

    @Test
    public void firstRegistrationPostsInstallOnceAndEveryRegistrationStoresTheId() {
        Helper.saveReferrer(app, "utm_source=ad");
        String first = register();
        assertEquals(1, server.forms().size());
        assertEquals(first, server.forms().get(0).get("registrationId"));
        assertEquals(Helper.uniqueId(app), server.forms().get(0).get("uid"));
        assertEquals("utm_source=ad", server.forms().get(0).get("referrer"));
        assertTrue(Helper.readInstall(app));
        assertEquals(first, Helper.readGCMRegId(app));

        String second = register();
        // Still one form: the install is posted only on the first successful registration, while
        // the stored id follows every registration.
        assertEquals(1, server.forms().size());
        assertNotEquals(first, second);
        assertEquals(second, Helper.readGCMRegId(app));
    }

    @Test
    public void failedInstallPostIsSentAgainAtTheNextRegistration() throws Exception {
        // With the server down the install post fails, yet the id is still stored and the install
        // stays unmarked.
        server.stop();
        String first = register();
        assertFalse(Helper.readInstall(app));
        assertEquals(first, Helper.readGCMRegId(app));
        // setUp starts a new server on a new port and repoints the proxy, so the single form
        // counted below is the retried install post.
        setUp();
        register();
        assertEquals(1, server.forms().size());
        assertTrue(Helper.readInstall(app));
    }

    @Test
    public void referrerNeverSavedIsLeftOut() {
        register();
        // Exactly two keys: an unsaved referrer is absent from the form, not sent empty.
        assertEquals(Set.of("registrationId", "uid"), server.forms().get(0).keySet());
    }

    @Test
    public void deviceWithoutGoogleServicesRegistersNothing() {
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
        assertNull(register());
        assertTrue(server.forms().isEmpty());
        assertFalse(Helper.readInstall(app));
    }

    private void push(String payload) {
        // The intent names no class because handleIntent runs the built service directly; only the
        // RECEIVE action routes it to onMessage.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload);
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void pushMessagePostsNotificationThatOpensUnity() {
        push("{\"title\":\"Daily bonus\",\"message\":\"Come back for 100 gold\",\"notificationId\":42}");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals("Daily bonus", shadowOf(n).getContentTitle());
        assertEquals("Come back for 100 gold", shadowOf(n).getContentText());
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        Bitmap large = n.getLargeIcon().getBitmap(); // big_notification_icon: a blue square of 128 px
        // The width bound allows the icon to be scaled down to the platform's large-icon size; the
        // centre pixel keeps its colour either way.
        assertTrue(large.getWidth() <= app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width));
        assertEquals(Color.rgb(30, 90, 200), large.getPixel(large.getWidth() / 2, large.getHeight() / 2));
        assertEquals(UnityPlayerProxyActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void payloadThatIsNotJsonIsLogged() {
        push("not json");
        // The failure is expected as a log entry with tag Error and message Parsing JSON, not as
        // an exception.
        assertTrue(ShadowLog.getLogsForTag("Error").stream().anyMatch(log -> "Parsing JSON".equals(log.msg)));
    }
}
