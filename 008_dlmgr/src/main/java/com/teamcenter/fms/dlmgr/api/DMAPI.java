/*
 * Runs one background thread that polls a per-user, per-machine task directory and turns the files
 * it finds into download and upload work for the engine and the user interface. init must be
 * called first. It stores the engine and UI, prepares and restricts the directory, replays
 * leftover .plmui files to the UI and .plmt transaction files to the engine, and then starts the
 * thread. Every 250 ms the thread lists .plmd task files and parses each into a TaskInfo. It then
 * either queues the task's transactions or asks the UI to resolve missing local file names. The
 * directory is held in static fields shared by all callers, and polling stops once this API or the
 * engine is shut down.
 */
package com.teamcenter.fms.dlmgr.api;

import com.teamcenter.fms.dlmgr.Constants;
import com.teamcenter.fms.dlmgr.FileUtils;
import com.teamcenter.fms.dlmgr.engine.DMEngine;
import com.teamcenter.fms.dlmgr.transact.IFMSTransaction;
import com.teamcenter.fms.dlmgr.ui.InterfaceDownloadManagerUI;
import com.teamcenter.fms.files.FmsFilePermission;
import com.teamcenter.fms.util.ExceptionCauseFinder;
import com.teamcenter.mld.logging.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DMAPI implements Runnable {
    private static final Log DM_LOGGER = new Log(DMAPI.class);
    /**
     * Built eagerly at class load; every static entry point works on this one object.
     */
    private static final DMAPI instance = new DMAPI();
    /**
     * Cached path and File of the task directory; both are reset to null when the directory cannot
     * be used, and a null taskDirFile makes the polling thread stop.
     */
    private static String taskDir = null;
    private static File taskDirFile = null;
    private static final long WAIT_TIME = 250L;
    private TaskFileFilter taskFileFilter = new TaskFileFilter();
    private DMEngine engine = null;
    private InterfaceDownloadManagerUI userInterface = null;
    private Thread myThread = null;
    /**
     * Set by shutdown and read by the polling loop on every pass.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Makes sure the directory setup and the thread start in initInternal happen at most once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private DMAPI() {
    }

    public static void init(DMEngine engine, InterfaceDownloadManagerUI userInterface) {
        instance.initInternal(engine, userInterface);
    }

    /**
     * Builds the path on first use as base, then user.name, then MACHINE_NAME; for example,
     * task.dir /tmp/dm, user u1 and machine m1 give /tmp/dm/u1/m1. If the path names a plain file
     * or cannot be created, both fields are cleared and null is returned, so a later call tries
     * again. It is synchronized so that concurrent first calls resolve the path only once.
     */
    public static synchronized String getTaskDir() {
        if (taskDir != null) {
            return taskDir;
        } else {
            taskDir = System.getProperty("task.dir", Constants.DM_DEFAULT_TASK_DIR);
            if (taskDir != null && taskDir.length() != 0) {
                String userName = System.getProperty("user.name");
                // The separator is added only when missing, so /tmp/dm and /tmp/dm/ give the same
                // path.
                if (!taskDir.endsWith(File.separator)) {
                    taskDir = taskDir + File.separator;
                }

                taskDir = taskDir + userName + File.separator + Constants.MACHINE_NAME;
                if (DM_LOGGER.isInfo()) {
                    DM_LOGGER.info("Task directory is " + taskDir);
                }

                taskDirFile = new File(taskDir);
                if (taskDirFile.exists()) {
                    if (taskDirFile.isDirectory()) {
                        DM_LOGGER.info("Task directory exists.");
                    } else {
                        DM_LOGGER.error("Task directory " + taskDir + " is not a directory!");
                        taskDir = null;
                        taskDirFile = null;
                    }
                } else if (taskDirFile.mkdirs()) {
                    DM_LOGGER.info("Created task directory.");
                } else {
                    DM_LOGGER.error("Could not create task directory " + taskDir + "!");
                    taskDir = null;
                    taskDirFile = null;
                }
            } else {
                // An empty property value stays cached in taskDir, so later calls return it
                // without retrying; taskDirFile stays null in this branch.
                DM_LOGGER.error("Missing or empty task directory name!");
            }

            return taskDir;
        }
    }

    private void initInternal(DMEngine engine, InterfaceDownloadManagerUI userInterface) {
        // The engine and UI are replaced even on a repeated call, although the setup below runs
        // only on the first one.
        this.engine = engine;
        this.userInterface = userInterface;
        if (this.initialized.getAndSet(true)) {
            DM_LOGGER.warn("DMAPI already initialized!");
        } else {
            DM_LOGGER.info("Initializing Download Manager API...");
            String taskDir = getTaskDir();
            if (taskDirFile != null) {
                // The directory is only used once it is restricted to the current user; if that
                // fails it is dropped as if it could not be created.
                if (FmsFilePermission.setDirUserOnly(taskDir)) {
                    DM_LOGGER.info("Task directory is now user-only.");
                } else {
                    DM_LOGGER.error("Could not make task directory " + taskDir + " user-only!");
                    DMAPI.taskDir = null;
                    taskDirFile = null;
                }

                // The task directory may have been rejected above; the API thread then reports it and exits.
                if (taskDirFile != null) {
                    // Pending UI resolutions and stored transactions are both handed on before the
                    // polling thread starts, so they are queued ahead of any new task file.
                    this.initializeTaskFilenameQueries();
                    this.initializeTransactions();
                }
                Thread thread = new Thread(this, "Download Manager API");
                thread.start();
            }
        }
    }

    /**
     * Passes every .plmui file in the directory to the UI as a pending local file name resolution.
     * A directory that cannot be listed returns null and is skipped.
     */
    private void initializeTaskFilenameQueries() {
        FilenameQueryFilter filter = new FilenameQueryFilter();
        File[] uiFiles = taskDirFile.listFiles(filter);
        if (uiFiles != null) {
            for(int i = 0; i < uiFiles.length; ++i) {
                File uiFile = uiFiles[i];
                if (DM_LOGGER.isInfo()) {
                    DM_LOGGER.info("Initializing UI with pending resolution file " + uiFile.getName());
                }

                this.userInterface.resolveLocalFileName(uiFile.getAbsolutePath());
            }

        }
    }

    /**
     * Restores transaction files in two passes. Active ones go to the engine at once, and the rest
     * are collected and queued afterwards, so active work is queued first. Files that
     * TransactionInfo.fromFile cannot read are skipped.
     */
    private void initializeTransactions() {
        TransactionFileFilter filter = new TransactionFileFilter();
        LinkedList<File> bypass = new LinkedList<>();
        File[] transFiles = taskDirFile.listFiles(filter);
        if (transFiles != null) {
            TransactionInfo transInfo;
            for(int i = 0; i < transFiles.length; ++i) {
                File transFile = transFiles[i];
                transInfo = TransactionInfo.fromFile(transFile);
                if (transInfo != null) {
                    if (transInfo.getState() == IFMSTransaction.STATE_ACTIVE) {
                        this.processTransactionFile(transFile, transInfo);
                    } else {
                        if (DM_LOGGER.isInfo()) {
                            DM_LOGGER.info("Deferring inactive transaction file " + transFile.getName());
                        }

                        bypass.add(transFile);
                    }
                }
            }

            Iterator<File> iterator = bypass.iterator();

            while(iterator.hasNext()) {
                File transFile = iterator.next();
                // Each deferred file is read from disk again rather than reusing the first result;
                // a file that is unreadable now is skipped.
                transInfo = TransactionInfo.fromFile(transFile);
                if (transInfo != null) {
                    if (DM_LOGGER.isInfo()) {
                        DM_LOGGER.info("Requeueing inactive transaction file " + transFile.getName());
                    }

                    this.processTransactionFile(transFile, transInfo);
                }
            }

        }
    }

    /**
     * Hands a restored transaction to the engine according to its type; downloads use the
     * two-argument newDownload, unlike the one-argument call used for new tasks.
     */
    private void processTransactionFile(File transFile, TransactionInfo transInfo) {
        if ("download".equals(transInfo.getType())) {
            if (DM_LOGGER.isInfo()) {
                DM_LOGGER.info("Restoring download transaction file " + transFile.getName());
            }

            this.engine.newDownload(transInfo, true);
        } else if ("upload".equals(transInfo.getType())) {
            if (DM_LOGGER.isInfo()) {
                DM_LOGGER.info("Restoring upload transaction file " + transFile.getName());
            }

            this.engine.newUpload(transInfo);
        } else {
            // Renaming to .plmerr takes the file out of the .plmt filter, so it is not restored
            // again on the next start.
            FileUtils.changeExtension(transFile, ".plmerr");
            DM_LOGGER.error("Invalid transaction type (" + transInfo.getType() + ") in transaction file: " + transFile.getAbsolutePath() + ".");
        }

    }

    @Override
    public void run() {
        // Every Throwable is caught, so a failure ends the thread with a fatal log entry instead
        // of an uncaught exception.
        try {
            this.runInternal();
        } catch (Throwable t) {
            DM_LOGGER.fatal("DMAPI Crash: " + ExceptionCauseFinder.getStackTraceAsString(t));
        }

    }

    private void runInternal() {
        this.myThread = Thread.currentThread();
        this.myThread.setName("Download Manager API");
        DM_LOGGER.info("Download Manager API is now starting.");

        // The flags are tested before each sleep, so once shutdown is set during a sleep, at most
        // one more scan runs before the loop ends.
        while(!this.shutdown.get() && !this.engine.isShutdown()) {
            try {
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException ie) {
                // An interrupt, such as the one from shutdownNow, skips the scan and goes straight
                // back to the loop test.
                continue;
            }

            this.checkForNewTasks();
        }

        DM_LOGGER.info("Download Manager API shutting down.");
    }

    private void checkForNewTasks() {
        if (taskDirFile == null) {
            DM_LOGGER.error("Null transaction directory detected.  Download Manager API exiting.");
            // This only sets the flag; the loop in runInternal ends at its next test.
            this.shutdown();
        } else {
            File[] taskFiles = taskDirFile.listFiles(this.taskFileFilter);
            // listFiles returns null on an I/O error; the pass is then skipped and tried again on
            // the next poll.
            if (taskFiles != null) {
                for(int i = 0; i < taskFiles.length; ++i) {
                    File taskFile = taskFiles[i];
                    this.processTaskFile(taskFile);
                }

            }
        }
    }

    /**
     * Any transaction that carries error text is marked with makeAnErrorTransaction, and the first
     * one that lacks only its file name stops the scan. If no such transaction turns up, every
     * transaction is dispatched by type and the UI is told of a new task; otherwise a browse file
     * is written and its name is sent to the UI. For example, [A with error text, B complete, C
     * missing its file name] marks A, stops at C, queues nothing, and asks the UI for C's path.
     */
    private void processTaskFile(File taskFile) {
        if (DM_LOGGER.isInfo()) {
            DM_LOGGER.info("Download Manager API processing task file " + taskFile.getAbsolutePath());
        }

        TaskInfo taskInfo = TaskInfo.fromFile(taskFile);
        // A file that cannot be turned into a TaskInfo is not deleted, so it is read again on the
        // next poll.
        if (taskInfo != null) {
            List<TransactionInfo> transactions = taskInfo.getTransactions();
            int incompleteInfos = 0;
            Iterator<TransactionInfo> iterator = transactions.iterator();

            while(iterator.hasNext()) {
                TransactionInfo transInfo = iterator.next();
                String errorText = transInfo.getErrorText();
                if (errorText != null && !"".equals(errorText)) {
                    transInfo.makeAnErrorTransaction(taskFile);
                } else if (transInfo.isCompleteExceptFilename() && !transInfo.isComplete()) {
                    ++incompleteInfos;
                    break;
                }
            }

            if (incompleteInfos == 0) {
                if (DM_LOGGER.isInfo()) {
                    DM_LOGGER.info("Task file " + taskFile.getAbsolutePath() + " is complete.");
                }

                // Every transaction is passed on, including those marked as errors above;
                // processDownload and processUpload skip any that are not complete.
                iterator = transactions.iterator();

                while(iterator.hasNext()) {
                    TransactionInfo transInfo = iterator.next();
                    String type = transInfo.getType();
                    if ("download".equals(type)) {
                        this.processDownload(transInfo);
                    } else if ("upload".equals(type)) {
                        this.processUpload(transInfo);
                    } else {
                        DM_LOGGER.error("Cannot process transaction with unexpected type '" + type + "'!");
                    }
                }

                this.userInterface.onNewTaskEvent();
            } else {
                if (DM_LOGGER.isInfo()) {
                    DM_LOGGER.info("Task file " + taskFile.getAbsolutePath() + " requires path information.");
                }

                String uiTaskFileName = taskInfo.toBrowseFile();
                this.userInterface.resolveLocalFileName(uiTaskFileName);
            }

            // The file is deleted in both branches, so each readable task file is acted on once.
            FileUtils.deleteFile(taskFile);
        }
    }

    /**
     * Writes the transaction out with toTransactionFile before queueing it in the engine; when the
     * information is incomplete it only logs a warning and returns false.
     */
    private boolean processDownload(TransactionInfo transInfo) {
        if (transInfo.isComplete()) {
            transInfo.toTransactionFile();
            if (DM_LOGGER.isInfo()) {
                DM_LOGGER.info("Queueing download transaction file " + transInfo.getFileName());
            }

            this.engine.newDownload(transInfo);
            return true;
        } else {
            DM_LOGGER.warn("Incomplete download information for file " + transInfo.getFileName() + ", FSC URL " + transInfo.getFscUrlList());
            return false;
        }
    }

    /**
     * Works like processDownload but queues the transaction with newUpload.
     */
    private boolean processUpload(TransactionInfo transInfo) {
        if (transInfo.isComplete()) {
            transInfo.toTransactionFile();
            if (DM_LOGGER.isInfo()) {
                DM_LOGGER.info("Queueing upload file " + transInfo.getFileName());
            }

            this.engine.newUpload(transInfo);
            return true;
        } else {
            DM_LOGGER.warn("Incomplete upload information for file " + transInfo.getFileName() + ", FSC URL " + transInfo.getFscUrlList());
            return false;
        }
    }

    /**
     * Sets the flag and interrupts the polling thread so a pending sleep ends early; before the
     * thread has run, myThread is null and only the flag is set.
     */
    public void shutdownNow() {
        this.shutdown();
        if (this.myThread != null) {
            this.myThread.interrupt();
        }

    }

    public void shutdown() {
        this.shutdown.set(true);
    }

    public static File getTaskDirFile() {
        return taskDirFile;
    }

    /**
     * Replaces the directory that checkForNewTasks lists without touching the cached taskDir
     * string; a null value makes the polling thread stop.
     */
    public static void setTaskDirFile(File taskDirFileX) {
        taskDirFile = taskDirFileX;
    }

    public static synchronized DMAPI getInstance() {
        return instance;
    }

    /**
     * Matches .plmui files, which are replayed to the UI as pending local file name resolutions;
     * the suffix test is case-sensitive.
     */
    private static class FilenameQueryFilter implements FilenameFilter {
        private FilenameQueryFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".plmui");
        }
    }

    /**
     * Matches the .plmd task files that are read on each poll.
     */
    private static class TaskFileFilter implements FilenameFilter {
        private TaskFileFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".plmd");
        }
    }

    /**
     * Matches the .plmt transaction files that are restored at start-up.
     */
    private static class TransactionFileFilter implements FilenameFilter {
        private TransactionFileFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".plmt");
        }
    }
}
