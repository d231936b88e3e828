/*
 * Copies every file under one of the app's asset directories into a filesystem directory, while a
 * horizontal progress dialog shows the percent done. execute has the UI thread build the dialog
 * through init and blocks until that has run. It then runs the copy on the calling thread, so it
 * must not be called from the UI thread: the posted task would already have notified before wait,
 * and the caller would block. run lists all asset files with their sizes and checks the total
 * against free space at the destination. It then either shows a no-space dialog that ends the
 * process, or copies each file and sets m_finished, which IsFinished reports.
 */
package com.brimemex.copyassetdirectory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CopyAssetDirectory implements Runnable {
    /**
     * Written by the copying thread and read by IsFinished from other threads, so volatile makes
     * the final value visible; it stays false unless run copies every listed file without an
     * IOException.
     */
    private volatile Boolean m_finished = false;
    
    private Activity m_targetActivity;
    private ProgressDialog m_progressDlg;

    private String m_sourceDir;
    private String m_destDir;
    
    private String m_title;

    /**
     * One asset file to copy: its path relative to m_sourceDir and its size in bytes, which
     * weights the progress.
     */
    private class FileInfo {
        public final String relativePath;
        public final long size;

        public FileInfo(String relativePath, long size) {
            this.relativePath = relativePath;
            this.size = size;
        }
    }

    /**
     * Disable default constructor
     */
    private CopyAssetDirectory() {
        // Disable instantiate
    }

    /**
     * Returns the instance so the caller can poll IsFinished; if the wait is interrupted it
     * returns before copying, and IsFinished stays false.
     */
    public static CopyAssetDirectory execute(
            final Activity targetActivity,
            final String sourceDir,
            final String destDir,
            final String title) {
        final CopyAssetDirectory self = new CopyAssetDirectory();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                self.init(targetActivity, sourceDir, destDir, title);
                // Synchronizes on the same task object the caller waits on. The caller holds that
                // lock from before posting until wait releases it, so when posted from another
                // thread this notify cannot happen before the wait starts.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        synchronized (task) {
            targetActivity.runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e) {
                Log.d("CopyAssetDirectory", "InterruptedException");
                return self;
            } 
        }

        self.run();
        return self;
    }

    /**
     * Must run on the UI thread because it creates and shows a dialog; it also stores the paths
     * and title that run reads afterwards.
     */
    private void init(Activity activity, String sourceDir, String destDir, String title) {
        Log.d("CopyAssetDirectory",
                "init, source dir = " + sourceDir + ", destDir=" + destDir);
        m_targetActivity = activity;
        m_sourceDir = sourceDir;
        m_destDir = destDir;
        m_title = title;

        m_progressDlg = new ProgressDialog(m_targetActivity);
        // The range 0 to 100 matches the whole-percent value that run computes.
        m_progressDlg.setMax(100);

        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressDlg.setTitle(m_title);
        m_progressDlg.setCancelable(false);
        m_progressDlg.setCanceledOnTouchOutside(false);
        m_progressDlg.show();
        // The window is adjusted after show so that the background is not dimmed and is
        // transparent.
        Window window = m_progressDlg.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = 0.0f;
        wl.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wl);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Adds the platform separator only when both parts are non-empty, so the asset root can be the
     * empty string: combinePath("", "a.png") gives "a.png", and combinePath("data", "a.png") gives
     * "data/a.png" on Android.
     */
    private static String combinePath(String head, String tail) {
        if (head.isEmpty() || tail.isEmpty()) {
            return head + tail;
        }
        else {
            return head + File.separator + tail;
        }
    }
    
    @Override
    public void run() {
        Log.d("CopyAssetDirectory", "run");
        Vector<FileInfo> fileList = new Vector<FileInfo>();
        BuildFileList(m_sourceDir, fileList);
        
        // The total bytes of all listed files is the denominator for the percent.
        long totalSize = 0;
        for (int i = 0; i < fileList.size(); ++i) {
            totalSize += fileList.get(i).size;
        }
        if (totalSize == 0) { // avoid division by zero
            totalSize = 1;
        }

        // The destination must exist before StatFs can query it.
        new File(m_destDir).mkdirs();
        long freeSpace = CalcFreeSpace(m_destDir);

        Log.d("CopyAssetDirectory", "freeSpace: " + freeSpace);

        // When space is short, nothing is copied, the progress dialog stays open, and m_finished
        // stays false.
        if (totalSize > freeSpace) {
            ShowNoSpaceDialog(totalSize);
            return;
        }

        // The byte count runs across all files, so the percent covers the whole set and not each
        // file.
        long currentVal = 0;
        int oldProgress = 0;
        boolean failed = false;
        for (int i = 0; i < fileList.size(); ++i) {
            FileInfo fileInfo = fileList.get(i);
            String relativePath = fileInfo.relativePath;
            String sourcePath = combinePath(m_sourceDir, relativePath);
            InputStream input = null;
            OutputStream output = null;
            try {
                input = assetManager().open(sourcePath);
                String destPath = combinePath(m_destDir, relativePath);
                File outputFile = new File(destPath);
                // Create directory tree if necessary.
                outputFile.getParentFile().mkdirs();
                output = new FileOutputStream(destPath);
                
                byte[] buffer = new byte[1024];
                for (;;) {
                    int nread = input.read(buffer);
                    if (nread == -1) {
                        break;
                    }
                    output.write(buffer, 0, nread);
                    currentVal += nread;
                    // Multiplying before dividing keeps integer precision: 500,000 of 2,000,000
                    // bytes gives 50,000,000 / 2,000,000 = 25. The dialog is updated only when
                    // this whole percent changes.
                    int progress = (int)(currentVal * 100 / totalSize);
                    if (progress != oldProgress) {
                        m_progressDlg.setProgress(progress);
                        oldProgress = progress;
                    }
                }

                // Setting the stream to null after closing tells the cleanup below that it is
                // closed, so only streams left open by an IOException are closed there.
                input.close();
                input = null;

                output.flush();
                output.close();
                output = null;
            } catch (IOException e) {
                // Skip this file and go on with the next one.
                failed = true;
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { /* Nothing we can do here. */
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) { /* Nothing we can do here. */
                }
            }
        }
        // Reached after every listed file has been tried; a skipped file leaves IsFinished false.
        m_progressDlg.cancel();
        m_finished = !failed;
    }

    public Boolean IsFinished() {
        return m_finished;
    }

    private AssetManager assetManager() {
        return m_targetActivity.getResources().getAssets();
    }

    /**
     * Create a vector contains all files which need to be copied.
     * 
     * @param fileList
     *            Destination vector for the relative path and size of all
     *            files need to be copied.
     */
    private void BuildFileList(String innerPath, Vector<FileInfo> fileList) {
        // Start with an empty relative path.
        BuildFileListInner(innerPath, "", fileList);
    }

    /**
     * Recurses through the tree, keeping each path relative to the root. An entry for which list
     * returns nothing is taken as a file, and its size comes from available(). For example, root
     * "data" holding "data/x/y.png" adds "x/y.png". Each level has its own try, so an IOException
     * drops only that entry or subtree.
     */
    private void BuildFileListInner(String innerPath, String appendPath,
            Vector<FileInfo> fileList) {
        try {
            String path = combinePath(innerPath, appendPath);
            String[] files = assetManager().list(path);
            if (files.length == 0) {
                // Assume that file cannot be a directory.
                // So this "asset file" is a real file in apk.
                InputStream input = assetManager().open(path);
                long fileSize = input.available();
                input.close();
                fileList.add(new FileInfo(appendPath, fileSize));
            } else {
                for (int i = 0; i < files.length; ++i) {
                    BuildFileListInner(innerPath,
                            combinePath(appendPath, files[i]), fileList);
                }
            }
        } catch (IOException e) {
            // Entries that cannot be listed or opened are skipped.
        }
    }

    /**
     * Multiplies available blocks by block size to get free bytes; the cast to long comes before
     * the multiply so the int product cannot overflow.
     */
    @SuppressWarnings("deprecation")
    private long CalcFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Posted to the UI thread because run executes on the caller's thread. The size is shown in MB
     * rounded up, so 1,500,000 bytes gives 1.43 and is shown as 2. The dialog cannot be cancelled,
     * and its only button dismisses it and calls System.exit(0).
     */
    private void ShowNoSpaceDialog(final long totalSize) {
        m_targetActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        m_targetActivity);

                builder.setTitle("存储空间不足");

                String message = "请保证设备有 "
                        + Integer.toString((int) Math.ceil(totalSize * 1.0
                                / (1024 * 1024))) + " MB 的存储空间";
                builder.setMessage(message);

                builder.setCancelable(false);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                System.exit(0);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
