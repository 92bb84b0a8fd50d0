/*
 * Runs both download tasks against the local game server. run() sets the target directory, starts
 * the task and waits until its callback has added a result. A single download must report a null
 * error and leave more than a 44-byte WAV header on disk. A multi download must stop at the first
 * missing name, so "chest" is saved, "ghost" never is, and the error names "missing".
 */
package com.jalvenex.gamelibrary.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvenex.gamelibrary.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final ArrayList<String> results = new ArrayList<>();

    private void run(DownloadTask task, File dir) throws Exception {
        task.setDirectory(dir);
        task.execute();
        AppHost.waitFor(() -> !results.isEmpty());
    }

    @Test
    public void downloadsNamedFilesAndStopsAtTheFirstFailure() throws Exception {
        GameServer server = AppHost.start();
        try {
            String base = "http://127.0.0.1:" + GameServer.PORT + "/resources/";
            File dir = Files.createTempDirectory("downloads").toFile();
            run(new SingleDownloadTask(base, GameServer.SOUND, error -> results.add(String.valueOf(error))), dir);
            // On success the callback gets null, which String.valueOf turns into "null".
            assertEquals("null", results.get(0));
            assertTrue(new File(dir, GameServer.SOUND).length() > 44);

            results.clear();
            run(new MultiDownloadTask(base, new ArrayList<>(Arrays.asList("chest", "missing", "ghost")),
                    error -> results.add(error)), dir);
            assertTrue(results.get(0).startsWith("missing: "));
            assertTrue(new File(dir, "chest").exists());
            // "ghost" comes after the failed name, so it is never fetched.
            assertFalse(new File(dir, "ghost").exists());
        } finally {
            server.stop();
        }
    }
}
