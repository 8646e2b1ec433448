/*
 * Drives the plug-in end to end in one Robolectric test. It serves a 300000-byte bundle through
 * StandInServer and sets device facts through Robolectric shadows. It then calls Helper,
 * GCMIntentService and HttpDownloader in the order a game would, printing what each produced. All
 * steps share the one server, so their order matters: the retention post is recorded as form 0,
 * the install post made on registration as form 1, and the download reads from the same folder.
 */
package com.talbevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.talbevan.mobitva.unity.GCMIntentService;
import com.talbevan.unity3d.Helper;
import com.talbevan.unity3d.HttpDownloader;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

/**
 * The start: does what the Unity game's scripts and the device do with the plug-in, on Robolectric,
 * and prints each result in a line. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        // The bundle is 300000 zero bytes, so the last line reports that length once the download
        // has finished.
        Files.write(new File(served, "level2.bundle").toPath(), new byte[300000]);
        StandInServer server = new StandInServer(served);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        // the device
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.com", "com.google"));
        // GCMRegistrar.checkDevice looks for a package under this name and throws without it;
        // GCMIntentServiceTest shows that registration then starts nothing.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);

        // the game's scripts
        Activity activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        System.out.println("telephony: " + Helper.isTelephonyAvailable(activity) + ", number " + Helper.phoneNumber(activity));
        Helper.sendSms("+15550101", "Your code is 1234");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("sms to " + sms.getDestinationAddress() + ": " + sms.getText());
        System.out.println("user agent: " + Helper.getUserAgent() + ", locale " + Helper.getLocale());
        System.out.println("google account: " + Helper.getGoogleAcountEmail(activity));
        System.out.println("unique id: " + Helper.uniqueId(activity));
        Helper.saveReferrer(activity, "utm_source=example");
        System.out.println("referrer: " + Helper.readReferrer(activity));

        // print, not println: HelperTest expects the answer of sendPostRequest to end with a
        // newline already.
        System.out.print("post answered: "
                + Helper.sendPostRequest("http://127.0.0.1:" + server.port() + "/retention", Map.of("player", "Ann Lee")));

        Helper.registerGCM(activity);
        // Robolectric records startService instead of running the service, so the intent, which
        // carries the generated registration_id, is taken from the shadow and the service is run
        // on it by hand.
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        // Index 1 is the install post made while handling the registration; index 0 is the
        // retention post above.
        System.out.println("retention server recorded: " + server.forms().get(1) + "; install " + Helper.readInstall(activity)
                + ", stored id " + Helper.readGCMRegId(activity));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
                .putExtra("payload", "{\"title\":\"Daily bonus\",\"message\":\"Come back for 100 gold\",\"notificationId\":7}");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        // Looked up under 7 because that is the payload's notificationId; changing one means
        // changing the other.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        System.out.println("notification 7: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
                + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());

        File target = new File(activity.getFilesDir(), "bundles/level2.bundle");
        HttpDownloader.saveFileFromHttp("http://127.0.0.1:" + server.port() + "/level2.bundle", target.getPath());
        // Polls every 10 ms for at most 1000 rounds, about 10 s; a failed download sets progress
        // to -1, never 1, so it waits the full time.
        for (int waited = 0; waited < 1000 && HttpDownloader.progress() < 1f; waited++) {
            Thread.sleep(10);
        }
        System.out.println("downloaded: progress " + HttpDownloader.progress() + ", " + target.length() + " bytes");
        server.stop();
    }
}
