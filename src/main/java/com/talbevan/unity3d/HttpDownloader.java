/*
 * Downloads one URL to a file on a background thread and exposes its progress for polling.
 * saveFileFromHttp creates the parent directories, replaces the static instance with a new
 * downloader and starts its thread. run streams the response body into the file and updates the
 * volatile counters as it goes. progress reads those counters from the most recently started
 * instance only.
 */
package com.talbevan.unity3d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader implements Runnable {

    /**
     * Only the latest download is tracked. Starting another drops the reference to the previous
     * one, whose thread keeps running.
     */
    private static HttpDownloader instance;
    private volatile int sumReaded;
    private volatile int contentLength;
    private volatile boolean failed;
    private final String urlStr;
    private final String path;
    
    private HttpDownloader(String urlStr, String path) {
        this.urlStr = urlStr;
        this.path = path;
    }
    
    public void start() {
        Thread thread = new Thread(this, "HttpDownloader");
        thread.start();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        BufferedInputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            input = new BufferedInputStream(conn.getInputStream(), 8 * 1024);
            output = new FileOutputStream(path);
            byte[] buffer = new byte[8 * 1024];
            int readed;
            // getContentLength is -1 when the server sends no length, and then progress reports 0
            // unless the download fails.
            contentLength = conn.getContentLength();
            sumReaded = 0;
            while ((readed = input.read(buffer)) != -1) {
                output.write(buffer, 0, readed);
                // Only the download thread writes sumReaded, and volatile makes each new total
                // visible to threads calling progress.
                sumReaded += readed;
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            failed = true;
            // The partial file is removed only if the output file had been opened.
            if (output != null) {
                new File(path).delete();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioex) {
                    ; //do nothing
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void saveFileFromHttp(String urlStr, String absolutePath) {
        int index = absolutePath.lastIndexOf(File.separatorChar);
        
        // index > 0 skips directory creation for a bare file name or a file directly under the
        // root, such as "/a.bin".
        if (index > 0) {
            String parentPath = absolutePath.substring(0, index);
            File parent = new File(parentPath);
            parent.mkdirs();
        }
        
        instance = new HttpDownloader(urlStr, absolutePath);
        instance.start();
    }
    
    public static float progress() {
        if (instance != null && instance.failed) {
            return -1.f;
        } else if (instance != null && instance.contentLength > 0) {
            // For example, 4096 of 16384 bytes gives 0.25. A return of -1 means failure, and 0
            // covers no download yet or an unknown length.
            return (float) instance.sumReaded / instance.contentLength;
        } else {
            return 0.f;
        }
    }
}
