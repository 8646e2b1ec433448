/*
 * Tests HttpDownloader over real sockets. A helper starts StandInServer on a temporary folder,
 * calls saveFileFromHttp, and then waits for the background thread named HttpDownloader to end.
 * The tests then check the written file and the static progress value: 1 after success, -1 after
 * failure.
 */
package com.talbevan.unity3d;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        download(server.port(), name, target);
        server.stop();
    }

    private void download(int port, String name, File target) throws Exception {
        HttpDownloader.saveFileFromHttp("http://127.0.0.1:" + port + "/" + name, target.getPath());
        // The download runs on its own thread, found here by name and joined for at most 10 s
        // each, so the asserts see its final state.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("HttpDownloader".equals(thread.getName())) {
                thread.join(10000);
            }
        }
    }

    @Test
    public void downloadsIntoNewFoldersWithFullProgress() throws Exception {
        byte[] bytes = new byte[100000];
        new Random(7).nextBytes(bytes);
        Files.write(new File(tmp.getRoot(), "level2.bundle").toPath(), bytes);
        // cache/levels does not exist yet, so the download has to create the parent folders
        // itself.
        File target = new File(tmp.getRoot(), "cache/levels/level2.bundle");
        download("level2.bundle", target);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertEquals(1f, HttpDownloader.progress(), 0f);
    }

    @Test
    public void failedDownloadSignalsFailureAndLeavesNoFile() throws Exception {
        File target = new File(tmp.getRoot(), "cache/missing.bundle");
        // StandInServer answers 404 for a file absent from its folder.
        download("missing.bundle", target);
        assertEquals(-1f, HttpDownloader.progress(), 0f);
        assertFalse(target.exists());

        // Port 0 picks a free loopback port. The thread promises 100000 bytes and sends 30000.
        // After 500 ms, SO_LINGER 0 makes the close reset the connection, so the download fails
        // partway through. The expected -1 and missing file show a partial file is not left
        // behind.
        ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> { // sends a part of the file, then resets the connection
            try (Socket socket = broken.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[30000]);
                Thread.sleep(500);
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        download(broken.getLocalPort(), "level3.bundle", target);
        assertEquals(-1f, HttpDownloader.progress(), 0f);
        assertFalse(target.exists());
    }
}
