/*
 * Packs every plain file in files/pedius/contacts/ into files/pedius/contacts.zip, reporting
 * progress through the receiver as it goes. It then uploads the zip with FileSender, using the
 * "COOKIE" setting. The call blocks on the upload, so it must run off the main thread.
 */
package core.pedius.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files/pedius/contacts/ into files/pedius/contacts.zip and uploads it through FileSender.
 * Progress goes to the receiver with result code 0 and the int "progress": up to 90 while zipping,
 * 100 once the upload is accepted.
 */
public class AppZip {

    public static final String PROGRESS = "progress";

    private final Context context;
    private final boolean showToast;
    private final ResultReceiver receiver;

    public AppZip(Context context, boolean showToast, ResultReceiver receiver) {
        this.context = context;
        this.showToast = showToast;
        this.receiver = receiver;
    }

    /**
     * True when the zip was made and the core service accepted it.
     */
    public boolean zipFolder() {
        File folder = new File(context.getFilesDir() + "/pedius/contacts/");
        File zip = new File(context.getFilesDir() + "/pedius/contacts.zip");
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or not a directory; then nothing is
        // zipped or sent.
        if (files == null) {
            return false;
        }
        // The zip is rewritten from scratch on each run.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.length; i++) {
                // Subfolders are not added, but they still count toward progress.
                if (files[i].isFile()) {
                    out.putNextEntry(new ZipEntry(files[i].getName()));
                    try (InputStream in = new FileInputStream(files[i])) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    out.closeEntry();
                }
                // Progress is scaled to 90 over all entries, e.g. 3 entries report 30, 60 and 90.
                // An empty folder reports nothing and uploads an empty zip.
                sendProgress((i + 1) * 90 / files.length);
            }
        } catch (Exception e) {
            Log.d("SyncTagFile", "Zip failed: " + e);
            return false;
        }

        String cookie = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().getString("COOKIE", null);
        // The activity is only used by FileSender to show its toast; other contexts get no toast.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        boolean sent = new FileSender(cookie, showToast, activity).sendZip(context, zip);
        if (sent) {
            // 100 is sent only on acceptance, so a refused upload leaves the last reported value
            // at 90 or below.
            sendProgress(100);
        }
        return sent;
    }

    private void sendProgress(int progress) {
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putInt(PROGRESS, progress);
            receiver.send(0, data);
        }
    }
}
