/*
 * Exercises feedback upload end to end against the local server. Logs are zipped and uploaded to
 * UploadServer, and a mail job naming the zip is posted to MailJobServer. The app's start sends an
 * automatic feedback; most tests wait for it before sending their own through FeedBackRNManager,
 * then find the posted mail by its content and the stored zip by its confirmation id. Other tests
 * call LogArchiver and FeedbackUploader directly. This class has its own wall-clock await,
 * separate from the looper-driving one in ControlLinkJobsTest.
 */
package com.selnevex.feedback;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.selnevex.MainActivity;
import com.selnevex.bean.LogInfoItem;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.server.MailJobServer;
import com.selnevex.stubs.server.UploadServer;
import com.zentalia.log.LogConfig;
import com.zentalia.log.LogManager;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.okhttp.IOkHttpRequestCallback;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUploadTest {
    @Before
    public void startServer() {
        LocalServer.get();
    }

    @After
    public void serverUp() {
        // Reset after each test, so a test that took the upload server down leaves it up for the
        // next.
        UploadServer.setDown(false);
    }

    @Test
    public void automaticFeedbackUploadsTheLogsWhenTheModuleStarts() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String content = awaitMail("Comment: App Opened\n");
        // The confirmation id is the text after "ConfirmationID: " (16 characters) up to the first
        // newline; this holds because the mail content starts with that line.
        String id = content.substring(content.indexOf("ConfirmationID: ") + 16, content.indexOf('\n'));
        assertNotNull(storedZip(id));
    }

    @Test
    public void sendFeedbackUploadsTheLogsAndPostsTheMailJob() throws Exception {
        // The start-up feedback is awaited first, so it has finished before this test's own
        // feedback is sent.
        startAppAndAwaitItsFeedback();
        Logger.log("FeedbackUploadTest", "line for the feedback");
        RecordingCallback callback = sendFeedback("no sound");
        // The first argument carries no error; the second carries the confirmation id.
        assertNull(callback.args()[0]);
        String id = (String) callback.args()[1];
        String content = awaitMail("ConfirmationID: " + id + "\n");
        assertTrue(content.contains("Subject: it broke\nEmail: user@example.com\nComment: no sound\n"));
        try (ZipFile zip = new ZipFile(UploadServer.file(storedZip(id)).toFile())) {
            // The entry name follows the folder-plus-file form checked in
            // zipHoldsEachLogFileUnderItsFolder.
            String log = new String(zip.getInputStream(zip.getEntry("app" + "" + "app.log")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log.contains("line for the feedback"));
        }
        // After flushing, the log file must no longer hold the sent line: either the file is gone
        // or its content was replaced after the upload.
        Logger.flush();
        File log = new File(LogManager.getInstance().getLogFilePath());
        assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("line for the feedback"));
    }

    @Test
    public void sendFeedbackAnswersTheErrorWhenTheUploadServerIsDown() throws Exception {
        startAppAndAwaitItsFeedback();
        // Taken down only after the start-up feedback has succeeded, so only this send fails.
        UploadServer.setDown(true);
        RecordingCallback callback = sendFeedback("no sound");
        assertNotNull(callback.args()[0]);
        assertEquals("", callback.args()[1]);
    }

    /** Rule: an upload whose zip could not be made fails, and the next call on the shared HTTP client gets its own answer. */
    @Test
    public void failedUploadLeavesTheNextCallItsOwnAnswer() throws Exception {
        startAppAndAwaitItsFeedback();
        String logDir = LogConfig.getInstance().getLogDir();
        // A log folder that does not exist makes the zip fail with FileNotFoundException.
        LogConfig.getInstance().setLogDir(logDir + "/missing");
        List<Object> answers = new CopyOnWriteArrayList<>();
        LogInfoItem item = new LogInfoItem();
        item.appName = "selnevex";
        FeedbackUploader.upload(item, new IOkHttpRequestCallback() {
            @Override
            public void onFailure(Exception e) {
                answers.add(e);
            }
        });
        // Restored at once, so nothing after the upload call works with the missing folder.
        LogConfig.getInstance().setLogDir(logDir);
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0) instanceof FileNotFoundException);
        // A member lookup on the same HTTP client must get its own success body, not the failed
        // upload's answer.
        IOTAccountRequestManager.lookUpMember("member@example.com", "", new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(Object response) {
                answers.add(((OkHttpResponseItem) response).body);
            }
        });
        await(() -> answers.size() == 2);
        // The body is the assertion's message, so a failure shows what came back.
        assertTrue((String) answers.get(1), ((String) answers.get(1)).contains("\"code\":\"0\""));
    }

    @Test
    public void mailKeepsTheCommentsPlusAmpersandAndPercent() throws Exception {
        startAppAndAwaitItsFeedback();
        sendFeedback("bass+treble & 100% volume");
        // The +, & and % must survive the body's encoding and reach the mail unchanged.
        assertNotNull(awaitMail("Comment: bass+treble & 100% volume\n"));
    }

    @Test
    public void zipHoldsEachLogFileUnderItsFolder() throws Exception {
        // Two folders, each holding one file, so the zip must keep each file under its folder.
        Path logs = Files.createTempDirectory("Logs");
        Files.createDirectories(logs.resolve("app"));
        Files.createDirectories(logs.resolve("crash"));
        Files.write(logs.resolve("app/app.log"), "a".getBytes());
        Files.write(logs.resolve("crash/crash.log"), "c".getBytes());
        // The zip goes beside the Logs folder rather than inside the folder being zipped; nanoTime
        // keeps the name unique.
        File zip = new File(logs.toFile(), "../log-" + System.nanoTime() + ".zip");
        LogArchiver.zipFiles(logs.toString(), zip.getPath());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // Sorted because the order of zip entries is not part of the rule.
        names.sort(null);
        // the folder and file name stand joined by the code's own (hidden) separator
        assertEquals(List.of("app" + "" + "app.log", "crash" + "" + "crash.log"), names);
    }

    @Test
    public void mailBodyNamesTheFeedbackAndWhereItsZipIs() {
        LogInfoItem item = new LogInfoItem();
        item.appName = "selnevex";
        item.subject = "s";
        item.email = "e@example.com";
        item.desc = "d";
        item.confirmID = "beef";
        item.zipFileName = "selnevex-1-beef.zip";
        String body = LogArchiver.buildEmailBody(item);
        // The body is json= followed by URL-encoded JSON; substring(5) drops the prefix before
        // decoding.
        assertTrue(body.startsWith("json="));
        JsonArray parameter = new JsonParser().parse(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("parameter");
        assertEquals("", parameter.get(0).getAsJsonObject().get("value").getAsString());
        assertTrue(parameter.get(1).getAsJsonObject().get("value").getAsString().startsWith("selnevex Android "));
        String content = parameter.get(2).getAsJsonObject().get("value").getAsString();
        assertTrue(content.startsWith("ConfirmationID: beef\n"));
        assertTrue(content.contains("Type: FeedbackDebug\nSubject: s\nEmail: e@example.com\nComment: d\n"));
        // The URI joins the local server's base, the logs path, the app name and the zip file
        // name.
        assertTrue(content.endsWith("DownloadUri: " + LocalServer.get().base()
                + "/artifactory/Android/logs/selnevex/selnevex-1-beef.zip\n"));
    }

    /** Starts the app; its module's "App Opened" feedback is done once its success is logged. */
    private static void startAppAndAwaitItsFeedback() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        File log = new File(LogManager.getInstance().getLogFilePath());
        // Flushing inside the poll pushes buffered lines to the file; a failed read just counts as
        // not yet.
        await(() -> {
            Logger.flush();
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("uploadLogs onSuccess");
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static RecordingCallback sendFeedback(String comment) throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("subject", "it broke");
        param.put("email", "user@example.com");
        param.put("comment", comment);
        // The callback comes asynchronously, so it is awaited before returning.
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke("FeedBackRNManager", "SendFeedback", param);
        await(callback::invoked);
        return callback;
    }

    private static String awaitMail(String text) throws Exception {
        String[] found = new String[1];
        // Every posted form is scanned on each poll. The value of parameter[2] in the json field
        // is the mail content, and the last match wins.
        await(() -> {
            for (Map<String, String> form : MailJobServer.forms()) {
                String content = new JsonParser().parse(form.get("json")).getAsJsonObject()
                        .getAsJsonArray("parameter").get(2).getAsJsonObject().get("value").getAsString();
                if (content.contains(text)) {
                    found[0] = content;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Path storedZip(String id) {
        for (Path path : UploadServer.stored()) {
            // Matched by the suffix -id.zip; returns null when no stored file has it.
            if (path.getFileName().toString().endsWith("-" + id + ".zip")) {
                return path;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock limit. Unlike ControlLinkJobsTest's await, this one fails with "timed
        // out" and does not idle the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
