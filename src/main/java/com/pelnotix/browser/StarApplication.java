/*
 * Keeps a process-wide reference to the running application and to a browser controller that other
 * code registers through the setter. Static helpers such as the suggestion adapter and
 * SettingsHelper can then reach resources without a Context argument. At startup the application
 * publishes itself, writes first-run settings, prepares WebView, and installs a crash handler for
 * every thread. That handler logs the throwable, appends its stack trace to a timestamped text
 * file under shared external storage, and ends the process.
 */
package com.pelnotix.browser;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.WebViewInitializer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StarApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static StarApplication instance;
    /**
     * Not set here; it holds whatever controller was last passed to setBrowserEngine.
     */
    public BrowserController browserEngine;

    public static StarApplication getInstance() {
        return instance;
    }

    public void setBrowserEngine(BrowserController browserEngine) {
        this.browserEngine = browserEngine;
    }

    public BrowserController getBrowserEngine() {
        return browserEngine;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before applyDefaults, which on a first run reads string arrays through
        // getInstance().getResources() and would otherwise find no instance.
        instance = this;
        SettingsHelper.applyDefaults();
        WebViewInitializer.init(this);
        // 全局未捕获异常处理
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler("EaseApplication", "Starfish", true, true));
    }

    class CrashHandler implements Thread.UncaughtExceptionHandler {
        private String tag;
        /**
         * Used both as the log prefix and as the folder and sub-folder prefix of the crash file
         * path, so with "Starfish" reports go to <external storage>/Starfish/Starfish_Log.
         */
        private String message;
        private boolean logEnabled;
        private boolean exitAfterCrash;

        public CrashHandler(String tag, String message, boolean logEnabled, boolean exitAfterCrash) {
            this.tag = tag;
            this.message = message;
            this.logEnabled = logEnabled;
            this.exitAfterCrash = exitAfterCrash;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                Log.e(tag, message + " 程序崩溃了!!!程序崩溃了!!!程序崩溃了!!!", ex);
                Log.e(tag, message + " 程序崩溃了!!!程序崩溃了!!!程序崩溃了!!!", ex);
                // The trace is captured into the string writer first and written to disk only
                // after the directory has been prepared.
                ex.printStackTrace(printWriter);
                // Dash-separated time, e.g. "2020-01-31_08-05-09", which also becomes part of the
                // file name; shared storage allows no colons in file names.
                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(System.currentTimeMillis()));
                File fileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + message + "/" + message + "_Log");
                if (!fileDir.exists()) {
                    Log.e(tag, "mkdirs");
                    fileDir.mkdirs();
                } else {
                    Log.e(tag, "mkdirs");
                }
                // There is one file per second of crash time, and the writer opens in append mode,
                // so two crashes within the same second share one file.
                File mFile = new File(fileDir.getAbsolutePath(), time  + "_bug.txt");
                FileWriter fWriter = new FileWriter(mFile, true);
                // Each entry starts with a blank line and the time, and the trace's line endings
                // are converted to CRLF.
                fWriter.write("\r\n" + time + "\r\n");
                String bugs = stringWriter.toString();
                fWriter.write(bugs.replace("\n", "\r\n"));
                fWriter.flush();
                fWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after both a successful write and a failed one, so the process always
                // terminates with status 0 once a crash reaches this handler.
                System.exit(0);
            }
        }
    }
}
