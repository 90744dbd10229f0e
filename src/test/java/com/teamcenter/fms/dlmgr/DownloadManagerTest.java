package com.teamcenter.fms.dlmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teamcenter.fms.dlmgr.api.DMAPI;
import com.teamcenter.fms.dlmgr.api.TaskInfo;
import com.teamcenter.fms.dlmgr.api.TransactionInfo;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.DMUIProperties;
import com.teamcenter.fms.dlmgr.ui.DownloadManagerUI;
import com.teamcenter.fms.dlmgr.ui.controls.ReferenceNameFileChooser;
import com.teamcenter.fms.servercache.LoopbackFSCServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The download manager's jobs through DMAPI and DMEngine as DownloadManager joins them for the
 * window (a DownloadManagerUI host, JavaFX toolkit started, needs DISPLAY), against the loopback
 * file server on a free 127.0.0.1 port. Tasks are signed with a key pair made here. The engine,
 * API and settings are process-wide singletons, so one set-up serves all tests.
 */
public class DownloadManagerTest
{
    private static final String KEY = "testkey";
    private static File root;
    private static File fscDir;
    private static File taskDir;
    private static File stagingDir;
    private static File installDir;
    private static LoopbackFSCServer fsc;
    private static KeyPair keys;
    private static DownloadManagerUI ui;
    private static final Random random = new Random(8);
    private static final String RESTORED_GUID = guid(99);
    private static File waitingBrowseFile;
    private static String userHome;

    @BeforeClass
    public static void setUp() throws Exception
    {
        root = Files.createTempDirectory("dmtest").toFile();
        fscDir = new File(root, "fsc");
        installDir = new File(root, "install");
        new File(installDir, "keys").mkdirs();
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", new File(root, "home").getPath());
        System.setProperty("task.dir", new File(root, "tasks").getPath());
        System.setProperty("dm.install.dir", installDir.getPath());
        // The settings read the screen size, so the toolkit starts first.
        try {
            final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
            Platform.startup(new Runnable() { public void run() { started.countDown(); } });
            started.await();
        } catch (IllegalStateException alreadyStarted) {
            // Another test class of this JVM started it.
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        Files.write(new File(installDir, "keys/Public_" + KEY + ".x509").toPath(), keys.getPublic().getEncoded());

        // 1 MB/s, so that a 600 KB download can be paused part way.
        fsc = LoopbackFSCServer.start(fscDir, 0, 1000000);

        // A paused download saved by an earlier run: its .plmt (state 50) and .dmpart are
        // restored at start.
        taskDir = new File(DMAPI.getTaskDir());
        stagingDir = new File(DMUIProperties.getInstance().getDownloadDir());
        stagingDir.mkdirs();
        byte[] restored = serverFile(RESTORED_GUID, 200000);
        File restoredTarget = new File(stagingDir, "restored.bin");
        Files.write(new File(restoredTarget.getPath() + ".dmpart").toPath(), java.util.Arrays.copyOf(restored, 50000));
        write(new File(taskDir, RESTORED_GUID + ".plmt"), task("download", RESTORED_GUID,
                prop("filePath", restoredTarget.getPath()) + prop("state", "50"), fsc.getUrl(), keys.getPrivate(), KEY));

        // An upload left waiting for its file name by an earlier run.
        waitingBrowseFile = new File(taskDir, guid(98) + ".plmui");
        write(waitingBrowseFile, task("upload", guid(98), "", fsc.getUrl(), keys.getPrivate(), KEY));

        ui = new DownloadManagerUI();
    }

    @AfterClass
    public static void tearDown()
    {
        DMEngine.getInstance().shutdownNow();
        fsc.stop();
        System.setProperty("user.home", userHome);
        System.clearProperty("task.dir");
        System.clearProperty("dm.install.dir");
        delete(root);
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }

    // ---- jobs

    @Test
    public void downloadTaskIsFetchedIntoTheStagingFolder() throws Exception
    {
        String guid = guid(1);
        byte[] data = serverFile(guid, 30000);
        File taskFile = drop("download", guid, prop("originalFileName", "report.txt"), keys.getPrivate(), KEY);

        IFMSTransaction t = waitForState(guid, 70);
        File target = new File(stagingDir, "report.txt");
        assertEquals(target.getPath(), t.getInfo().getFileName());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(taskFile.exists());
        String plmt = read(new File(taskDir, guid + ".plmt"));
        assertTrue(plmt.contains("name=\"state\" value=\"70\""));
        // The ticket is kept only encrypted at rest.
        assertFalse(plmt.contains(guid + "2026"));
        assertTrue(plmt.contains("X-ticket"));
    }

    @Test
    public void uploadTaskWithPathSendsMetadataAndFile() throws Exception
    {
        String guid = guid(2);
        File source = new File(root, "upload.dat");
        byte[] data = bytes(20000);
        Files.write(source.toPath(), data);
        drop("upload", guid, prop("filePath", source.getPath()) + prop("datasetName", "My+data"), keys.getPrivate(), KEY);

        waitForState(guid, 70);
        assertArrayEquals(data, Files.readAllBytes(new File(fscDir, guid).toPath()));
        String meta = read(new File(fscDir, guid + ".meta"));
        assertTrue(meta.startsWith("status=Pending\nfileUID=" + guid + "\noriginUser=tester\n"));
        assertTrue(meta.contains("fileSize=20000\n"));
        assertTrue(meta.contains("originalFileName=upload.dat\n"));
    }

    @Test
    public void uploadWithoutPathWaitsForTheChooserThenGoesOnOrIsCancelled() throws Exception
    {
        String okGuid = guid(3);
        String cancelGuid = guid(4);
        drop("upload", okGuid, "", keys.getPrivate(), KEY);
        File okBrowse = waitForFile(okGuid + ".plmui");
        drop("upload", cancelGuid, "", keys.getPrivate(), KEY);
        File cancelBrowse = waitForFile(cancelGuid + ".plmui");

        // What the file chooser does on OK: set the chosen file, write the task back.
        File source = new File(root, "chosen.dat");
        byte[] data = bytes(5000);
        Files.write(source.toPath(), data);
        TaskInfo task = TaskInfo.fromFile(okBrowse);
        assertTrue(task.isValid());
        task.getTransactions().get(0).setFileName(source.getPath());
        task.toTaskFile();
        assertFalse(okBrowse.exists());
        waitForState(okGuid, 70);
        assertArrayEquals(data, Files.readAllBytes(new File(fscDir, okGuid).toPath()));

        // What it does on Cancel: state 80 and no file; the server is told the upload is deleted.
        task = TaskInfo.fromFile(cancelBrowse);
        task.getTransactions().get(0).setFileName("");
        task.getTransactions().get(0).setState(80);
        task.toTaskFile();
        File meta = new File(fscDir, cancelGuid + ".meta");
        waitFor(meta, "status=Deleted");
        assertFalse(new File(fscDir, cancelGuid).exists());
    }

    @Test
    public void savedTransactionIsRestoredAtStartAndResumedFromItsPart() throws Exception
    {
        IFMSTransaction t = waitForState(RESTORED_GUID, 70);
        assertArrayEquals(Files.readAllBytes(new File(fscDir, RESTORED_GUID).toPath()),
                Files.readAllBytes(new File(t.getFilePath()).toPath()));
        assertEquals(new File(stagingDir, "restored.bin").getPath(), t.getFilePath());
    }

    // ---- the gates

    @Test
    public void signatureFromAnotherKeyEndsInError() throws Exception
    {
        String guid = guid(5);
        serverFile(guid, 1000);
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        drop("download", guid, prop("originalFileName", "forged.bin"), other.getPrivate(), KEY);

        IFMSTransaction t = waitForState(guid, 90);
        assertTrue(t.getFailText(), t.getFailText().contains("whose signature does not match"));
        assertFalse(t.getInfo().isRetryable());
        assertFalse(new File(stagingDir, "forged.bin").exists());
    }

    @Test
    public void keyOutsideTheKeyFolderIsRefused() throws Exception
    {
        // keys/Public_a/../../Public_evil.x509 is a good key, but not in the key folder.
        new File(installDir, "keys/Public_a").mkdirs();
        Files.write(new File(installDir, "Public_evil.x509").toPath(), keys.getPublic().getEncoded());
        String guid = guid(6);
        serverFile(guid, 1000);
        drop("download", guid, prop("originalFileName", "evil.bin"), keys.getPrivate(), "a/../../Public_evil");

        IFMSTransaction t = waitForState(guid, 90);
        assertTrue(t.getFailText(), t.getFailText().contains("which is not installed"));
        assertFalse(new File(stagingDir, "evil.bin").exists());
    }

    @Test
    public void pathLeavingItsFolderEndsInError() throws Exception
    {
        String guid = guid(7);
        serverFile(guid, 1000);
        drop("download", guid, prop("filePath", "sub/../../escape.bin"), keys.getPrivate(), KEY);

        IFMSTransaction t = waitForState(guid, 90);
        assertTrue(t.getFailText(), t.getFailText().contains("leaves its folder"));
        assertFalse(t.getInfo().isRetryable());
        assertFalse(new File(stagingDir.getParentFile(), "escape.bin").exists());
    }

    // ---- resume, rename, retry

    @Test
    public void pausedDownloadResumesFromItsPartFile() throws Exception
    {
        String guid = guid(8);
        byte[] data = serverFile(guid, 600000);
        drop("download", guid, prop("originalFileName", "big.bin"), keys.getPrivate(), KEY);
        IFMSTransaction t = waitForState(guid, 50);
        Thread.sleep(150);
        DMEngine.getInstance().pause(t);
        waitForState(guid, 60);
        File part = new File(t.getFilePath() + ".dmpart");
        long partLength = part.length();
        assertTrue(partLength > 0 && partLength < data.length);

        // Mark the part: a resumed transfer keeps it, a fresh one would overwrite it.
        byte[] partBytes = Files.readAllBytes(part.toPath());
        partBytes[0] = (byte) ~data[0];
        Files.write(part.toPath(), partBytes);
        assertTrue(DMEngine.getInstance().resume(t));
        waitForState(guid, 70);
        byte[] result = Files.readAllBytes(new File(t.getFilePath()).toPath());
        assertEquals(data.length, result.length);
        assertEquals((byte) ~data[0], result[0]);
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 1, data.length), java.util.Arrays.copyOfRange(result, 1, result.length));
    }

    @Test
    public void elapsedTimeCountsEachRunOnceAfterTwoResumes() throws Exception
    {
        String guid = guid(12);
        serverFile(guid, 1200000);
        drop("download", guid, prop("originalFileName", "twice.bin"), keys.getPrivate(), KEY);
        IFMSTransaction t = waitForState(guid, 50);
        Thread.sleep(300);
        DMEngine.getInstance().pause(t);
        waitForState(guid, 60);
        assertTrue(DMEngine.getInstance().resume(t));
        waitForState(guid, 50);
        Thread.sleep(150);
        DMEngine.getInstance().pause(t);
        waitForState(guid, 60);
        // The run's elapsed time is stored just after the state turns PAUSED.
        Thread.sleep(100);
        long beforeLastRun = t.getElapsed();

        long resumed = System.currentTimeMillis();
        assertTrue(DMEngine.getInstance().resume(t));
        waitForState(guid, 70);
        long lastRun = System.currentTimeMillis() - resumed;
        long added = t.getElapsed() - beforeLastRun;
        assertTrue(added + " ms added by a run of " + lastRun + " ms", added <= lastRun);
    }

    @Test
    public void errorTaskIsSavedInItsErrorState() throws Exception
    {
        String guid = guid(13);
        serverFile(guid, 1000);
        drop("download", guid, prop("originalFileName", "refused.bin") + prop("errorText", "Refused+by+the+site"),
                keys.getPrivate(), KEY);

        waitForState(guid, 90);
        // Read back at the next start, the saved transaction stays a final error.
        assertTrue(read(new File(taskDir, guid + ".plmt")).contains("name=\"state\" value=\"90\""));
        assertFalse(new File(stagingDir, "refused.bin").exists());
    }

    @Test
    public void renamedDownloadRecordsItsNameAndCancelKeepsTheUsersFile() throws Exception
    {
        File mine = new File(root, "mine.txt");
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        String guid = guid(9);
        serverFile(guid, 600000);
        drop("download", guid, prop("filePath", mine.getPath()), keys.getPrivate(), KEY);
        IFMSTransaction t = waitForState(guid, 50);

        String renamed = new File(root, "mine(2).txt").getPath();
        assertEquals(renamed, t.getInfo().getFileName());
        assertTrue(read(new File(taskDir, guid + ".plmt")).contains("mine%282%29.txt"));
        DMEngine.getInstance().cancel(t);
        assertEquals("mine", read(mine));
        waitForMissing(new File(renamed + ".dmpart"));
    }

    @Test
    public void failedTransfersAreRetriedOnlyAfterTheirIdleTime() throws Exception
    {
        String oldGuid = guid(10);
        String newGuid = guid(11);
        drop("download", oldGuid, prop("originalFileName", "late1.bin"), keys.getPrivate(), KEY);
        drop("download", newGuid, prop("originalFileName", "late2.bin"), keys.getPrivate(), KEY);
        // No file on the server yet: the size request fails.
        IFMSTransaction old = waitForState(oldGuid, 30);
        IFMSTransaction recent = waitForState(newGuid, 30);
        assertTrue(old.getInfo().isRetryable());
        serverFile(oldGuid, 1000);
        serverFile(newGuid, 1000);

        old.getInfo().setLastStateChange(System.currentTimeMillis() - 31000);
        waitForState(oldGuid, 70);
        assertEquals(30, recent.getState());
    }

    // ---- the window

    @Test
    public void windowOpensWithTableAndListViews() throws Exception
    {
        // The file-name request restored at start waited for the window (and no .plmt was taken
        // for one).
        java.lang.reflect.Field field = DownloadManagerUI.class.getDeclaredField("pendingResolves");
        field.setAccessible(true);
        List pending = (List) field.get(ui);
        assertTrue(pending.toString(), pending.contains(waitingBrowseFile.getAbsolutePath()));
        for (Object path : pending)
            assertFalse(path.toString(), path.toString().endsWith(".plmt"));

        assertEquals("ok", onFxThread(() -> {
            ui.start(new Stage());
            ui.unSelectBubbleWindow();
            boolean table = find(ui.primaryStage.getScene().getRoot(), TableView.class);
            ui.selectListView();
            boolean list = find(ui.primaryStage.getScene().getRoot(), javafx.scene.control.ListView.class);
            return ui.primaryStage.isShowing() && table && list ? "ok" : "missing";
        }));
    }

    @Test
    public void chooserForAReferenceNameWithoutExtensionsAcceptsTheChosenFile() throws Exception
    {
        File chosen = new File(root, "picked.dat");
        Files.write(chosen.toPath(), bytes(10));
        File file = new File(root, guid(14) + ".plmui");
        write(file, task("upload", guid(14), prop("referenceName", "Text") + prop("filePath", chosen.getPath()),
                fsc.getUrl(), keys.getPrivate(), KEY));
        final TaskInfo task = TaskInfo.fromFile(file);
        final String okText = ui.getBundle().getString("DMUI.chooser.button.ok");
        assertEquals("OK enabled", onFxThread(() -> {
            ReferenceNameFileChooser chooser = new ReferenceNameFileChooser(null, task);
            for (javafx.scene.Node node : chooser.getScene().getRoot().lookupAll("#dialog-button")) {
                if (okText.equals(((javafx.scene.control.Button) node).getText()))
                    return node.isDisabled() ? "OK disabled" : "OK enabled";
            }
            return "no OK button";
        }));
    }

    /** Runs the action on the JavaFX thread; its result, or the text of what it threw. */
    private static Object onFxThread(final java.util.concurrent.Callable<Object> action) throws Exception
    {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.set(action.call());
            } catch (Throwable t) {
                result.set(t.toString());
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    private static boolean find(javafx.scene.Parent parent, Class type)
    {
        for (javafx.scene.Node node : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(node) || (node instanceof javafx.scene.Parent && find((javafx.scene.Parent) node, type)))
                return true;
        }
        return false;
    }

    // ---- helpers

    private static String guid(int n)
    {
        return String.format("%032d", n).replace('0', 'a').substring(0, 28) + String.format("%04d", n);
    }

    private static byte[] bytes(int length)
    {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    private static byte[] serverFile(String guid, int length) throws IOException
    {
        byte[] data = bytes(length);
        Files.write(new File(fscDir, guid).toPath(), data);
        return data;
    }

    private static String prop(String name, String value)
    {
        return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /** A task whose ticket names the GUID, signed for the one FSC URL with the given key. */
    private static String task(String kind, String guid, String props, String url, PrivateKey key, String keyName)
            throws Exception
    {
        // The ticket is kept URL-encoded (the user field sits at 153 of the decoded text), and the
        // property value encodes it once more.
        String ticket = java.net.URLEncoder.encode(repeat('Z', 64) + "v100AA" + guid + "2026%2F12%2F17+09%3A50%3A00"
                + pad("fsc") + pad("tester") + pad("end") + "X", "UTF-8");
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String signature = hex(cipher.doFinal((digest + "\0").getBytes(StandardCharsets.US_ASCII)));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plmdInfo SYSTEM \"plmdInfo.dtd\">\n<plmdInfo><"
                + kind + "Info>" + prop("ticket", ticket) + props + "</" + kind + "Info><bootstrapInfo>"
                + prop("fscUrl", url) + prop("signature", signature) + prop("keyName", keyName)
                + "</bootstrapInfo></plmdInfo>\n";
    }

    private static File drop(String kind, String guid, String props, PrivateKey key, String keyName) throws Exception
    {
        File temp = new File(taskDir, guid + ".tmp");
        write(temp, task(kind, guid, props, fsc.getUrl(), key, keyName));
        File taskFile = new File(taskDir, guid + ".plmd");
        assertTrue(temp.renameTo(taskFile));
        return taskFile;
    }

    private static String pad(String text)
    {
        return text + repeat('+', 32 - text.length());
    }

    private static String repeat(char c, int count)
    {
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static void write(File file, String text) throws IOException
    {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        writer.write(text);
        writer.close();
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static IFMSTransaction waitForState(String guid, int state) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        int last = -2;
        while (System.currentTimeMillis() < end) {
            // snapshot() copies under the list's lock; transactionsWithGuid iterates the live list,
            // which the engine's threads change meanwhile.
            for (IFMSTransaction t : DMEngine.getInstance().getTransactionList().snapshot()) {
                if (guid.equals(t.getInfo().getTicketGuid())) {
                    last = t.getState();
                    if (last == state)
                        return t;
                    break;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("transaction " + guid + " did not reach state " + state + " (last " + last + ")");
    }

    private static File waitForFile(String name) throws InterruptedException
    {
        File file = new File(taskDir, name);
        long end = System.currentTimeMillis() + 10000;
        while (!file.exists() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(name, file.exists());
        return file;
    }

    private static void waitFor(File file, String text) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (file.exists() && read(file).contains(text))
                return;
            Thread.sleep(20);
        }
        throw new AssertionError(file + " has no " + text);
    }

    private static void waitForMissing(File file) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (file.exists() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse(file.getPath(), file.exists());
    }
}
