package com.talbevan.unity3d;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

public class HttpDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void download(String name, File target) throws Exception {
        StandInServer server = new StandInServer(tmp.getRoot());
        HttpDownloader.saveFileFromHttp("http://127.0.0.1:" + server.port() + "/" + name, target.getPath());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("HttpDownloader".equals(thread.getName())) {
                thread.join(10000);
            }
        }
        server.stop();
    }

    @Test
    public void downloadsIntoNewFoldersWithFullProgress() throws Exception {
        byte[] bytes = new byte[100000];
        new Random(7).nextBytes(bytes);
        Files.write(new File(tmp.getRoot(), "level2.bundle").toPath(), bytes);
        File target = new File(tmp.getRoot(), "cache/levels/level2.bundle");
        download("level2.bundle", target);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertEquals(1f, HttpDownloader.progress(), 0f);
    }

    @Test
    public void failedDownloadLeavesProgressAtZero() throws Exception {
        File target = new File(tmp.getRoot(), "cache/missing.bundle");
        download("missing.bundle", target);
        assertEquals(0f, HttpDownloader.progress(), 0f);
        assertFalse(target.exists());
    }
}
