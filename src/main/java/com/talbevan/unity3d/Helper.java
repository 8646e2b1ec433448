/*
 * Static utilities that a Unity game calls for device data, persistence, push registration,
 * notifications and HTTP posts. Small string values are kept under named keys in a private
 * SharedPreferences file. The generated unique id is also written to a file under external
 * storage. Push registration results come back through GCMIntentService, which then uses this
 * class to store state, report the install and show notifications.
 */
package com.talbevan.unity3d;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.talbevan.mobitva.unity.GCMIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Helper {

    private static final String PREFS_NAME = "prefs";
    private static final String UID_PREF = "uid";
    private static final String REFERRER_PREF = "referrer";
    private static final String INSTALL_PREF = "install";
    private static final String GCM_REG_PREF = "gcmRegId";

    public static boolean isTelephonyAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void sendSms(String number, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(number, null, text, null, null);
    }

    public static String phoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }
    
    public static String getUserAgent() {
        // Falls back to "Android" when the http.agent system property is unset.
        return System.getProperty("http.agent", "Android");
    }
    
    public static String getLocale() {
        return Locale.getDefault().toString();
    }
    
    public static String getGoogleAcountEmail(Activity activity) {
        AccountManager am = AccountManager.get(activity);
        String email = null;
        Account[] accounts = am.getAccounts();
        for (Account ac : accounts) {
            // Returns the name of the first account of type com.google, or null when there is
            // none.
            if (ac.type.equals("com.google")) {
                email = ac.name;
                break;
            }
        }
        return email;
    }
    
    //get unique id, falling back to a stored or newly generated one
    public static synchronized String uniqueId(Context context) {
        // Tries four sources in turn: ANDROID_ID, then preferences, then the external file, and
        // finally a new random id with an "AG-" prefix. The method is synchronized so that two
        // calls in one process cannot both create and store different ids.
        String uniqueId = android.provider.Settings.Secure.getString(
                context.getContentResolver(), 
                android.provider.Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID, or this one fixed value, counts as unusable and starts the fallback
        // chain.
        if (uniqueId == null || "9774d56d682e549c".equals(uniqueId)) {
            uniqueId = readFromPrefs(context, UID_PREF);
            if (uniqueId == null) {
                uniqueId = readFromFS(context, UID_PREF);
                if (uniqueId == null) {
                    uniqueId = "AG-" + UUID.randomUUID().toString();
                    saveToFS(context, UID_PREF, uniqueId);
                }
                // A value found in the file, or newly generated, is copied into preferences, so
                // later calls stop at the preferences lookup.
                saveToPrefs(context, UID_PREF, uniqueId);
            }
        }
        return uniqueId;
    }

    private static String readFromPrefs(Context context, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(prefName, null);
    }

    private static void saveToPrefs(Context context, String prefName, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, value);
        // apply writes asynchronously and exists from Gingerbread on. Older releases use the
        // synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
    
    private static String readFromFS(Context context, String fileName) {
        String value = null;
        RandomAccessFile raf = null;
        try {
            // readUTF expects the two-byte length prefix written by saveToFS. A missing or short
            // file raises IOException, which is logged, and the method returns null.
            raf = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "data/" + fileName), "r");
            value = raf.readUTF();
        } catch (IOException ioex) {
            Log.e("Error", ioex.getMessage(), ioex);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
        }
        return value;
    }

    private static void saveToFS(Context context, String fileName, String value) {
        File sdcard = Environment.getExternalStorageDirectory();
        File data = new File(sdcard, "data");
        // Creates the data directory under external storage first. If opening the file then fails,
        // the error is only logged.
        if (!data.exists() || !data.isDirectory()) {
            data.mkdirs();
        }
        File file = new File(data, fileName);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // writeUTF stores a two-byte length followed by modified UTF-8 text, the format
            // readFromFS reads. Mode "rw" does not truncate, so bytes left past a shorter new
            // value are ignored by readUTF.
            raf.writeUTF(value);
        } catch (IOException ioex) {
            Log.e("Error", ioex.getMessage(), ioex);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
        }

    }
    
    public static void saveReferrer(Context context, String referrer) {
        saveToPrefs(context, REFERRER_PREF, referrer);
    }
    
    public static String readReferrer(Context context) {
        return readFromPrefs(context, REFERRER_PREF);
    }
    
    public static void saveInstall(Context context) {
        saveToPrefs(context, INSTALL_PREF, Boolean.toString(true));
    }
    
    public static boolean readInstall(Context context) {
        // Only the exact string written by saveInstall counts as installed. An absent key reads as
        // false.
        return "true".equals(readFromPrefs(context, INSTALL_PREF));
    }

    public static void saveGCMRegId(Context context, String regId) {
        saveToPrefs(context, GCM_REG_PREF, regId);
    }
    
    public static String readGCMRegId(Context context) {
        return readFromPrefs(context, GCM_REG_PREF);
    }

    public static void registerGCM(Context context) {
        // Registration is skipped below Froyo. When GCM is not supported, checkDevice throws, and
        // the exception is only logged. The registration result arrives in
        // GCMIntentService.onRegistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
            } catch (UnsupportedOperationException uoex) {
                Log.e("Error", uoex.getMessage(), uoex);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void addMessagesNofication(Context context, String title, String message, int notificationId) {
        Resources res = context.getResources();
        // Drawables are looked up by name at run time, and an id of 0 means the resource is
        // absent.
        int smallIconId = res.getIdentifier("notification_icon", "drawable", context.getPackageName());
        Class<?> pendingClass = null;
        try {
            pendingClass = Class.forName("com.unity3d.player.UnityPlayerProxyActivity");
        } catch (ClassNotFoundException cnfex) {
            Log.e("Error", cnfex.getMessage(), cnfex);
        }
        // Nothing is posted unless both the Unity launcher activity class and the small icon are
        // present.
        if (pendingClass != null && smallIconId != 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(smallIconId);
            builder.setContentTitle(title);
            builder.setContentText(message);
            // The large icon is set only above Gingerbread MR1, and only when the
            // big_notification_icon drawable exists.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                int largeIconId = res.getIdentifier("big_notification_icon", "drawable", context.getPackageName());
                if (largeIconId != 0) {
                    Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, largeIconId);
                    largeIconBitmap = notificationScale(largeIconBitmap, res);
                    builder.setLargeIcon(largeIconBitmap);
                }
            }

            Intent notificationIntent = new Intent(context, pendingClass);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because the intent is built from a non-activity context.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With request code 0 and flags 0, every notification shares a single PendingIntent
            // for this same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
                    notificationIntent, 0);
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already shown replaces that notification instead of
            // adding another.
            nm.notify(notificationId, builder.build());
        }
    }

    /**
     * Scales by the larger of the two ratios, keeping the aspect ratio, so the result covers the
     * system large-icon size in both dimensions. For example, a 256x128 source and a 64x64 target
     * give scaleW 0.25 and scaleH 0.5. The scale is then 0.5, producing a 128x64 bitmap.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Bitmap notificationScale(Bitmap bitmap, Resources res) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        
        float scaleW = (float) width / srcWidth;
        float scaleH = (float) height/ srcHeight;
        float scale = Math.max(scaleW, scaleH);
        return Bitmap.createScaledBitmap(bitmap, (int) (srcWidth * scale), (int) (srcHeight * scale), true);
    }

    /**
     * Sends the params form-encoded as a POST, since setDoOutput switches the default method.
     * Returns the response body with every line ending in a newline, or an empty string for an
     * empty body. Any IOException, including HTTP error statuses raised by getInputStream, returns
     * null.
     */
    public static String sendPostRequest(String urlStr, Map<String, String> paramMap) {
        StringBuilder buf = new StringBuilder();
        HttpURLConnection conn = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();  

            conn.setDoOutput(true);  
            writer = new OutputStreamWriter(conn.getOutputStream());   
            writer.write(encodeParams(paramMap));  
            writer.flush();
            
            String line = null;
            // Reading the input stream is what completes the request and waits for the response.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null) {
                buf.append(line).append('\n');
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return buf.toString();
    }
    
    /**
     * Joins key=value pairs with '&', URL-encoding each part as UTF-8 and skipping entries with a
     * null key or value. For example, uid "a b" with a null referrer gives "uid=a+b". Pairs come
     * in the map's iteration order, which for a HashMap is unspecified.
     */
    private static String encodeParams(Map<String, String> paramMap) {
        StringBuilder buf = new StringBuilder();
        try {
            String key, value;
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if (key == null || value == null) {
                    continue;
                }
                buf.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8")).append('&');
            }
            // Drops the '&' added after the last pair. An empty map, or one with only null values,
            // leaves an empty string.
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
            }
        } catch (UnsupportedEncodingException ueex) {
            ueex.printStackTrace();
        }
        return buf.toString();
    }
}
