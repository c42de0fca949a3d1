package core.pedius.contacts;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.client.pedius.R;
import com.client.pedius.connection.OkHttpRequest;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the core service about the contacts for the web client: uploads the contacts zip
 * (upload_contacts.json) or tells it the user said no (deny_contacts.json). Both are multipart
 * forms with the session "cookie"; the service answers {"result":0} when it takes them.
 */
public class FileSender {

    public static final String UPLOAD_ENDPOINT = "upload_contacts.json";
    public static final String DENIED_ENDPOINT = "deny_contacts.json";

    private final String cookie;
    private final boolean showToast;
    private final Activity activity;

    public FileSender(String cookie, boolean showToast, Activity activity) {
        this.cookie = cookie;
        this.showToast = showToast;
        this.activity = activity;
    }

    /**
     * Uploads the zip as the "file" part; blocks, so it runs off the main thread. True when the
     * service answered {"result":0}.
     */
    public boolean sendZip(Context context, File zip) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("cookie", cookie == null ? "" : cookie)
                .addFormDataPart("file", zip.getName(), RequestBody.create(MediaType.parse("application/zip"), zip))
                .build();
        boolean ok = false;
        try (Response response = new OkHttpRequest().executePOST(serverAddress(context) + UPLOAD_ENDPOINT, body)) {
            ok = isAccepted(response);
        } catch (Exception e) {
            Log.d("SyncTagFile", "Upload failed: " + e);
        }
        if (showToast && activity != null) {
            final boolean sent = ok;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, sent ? R.string.sync_contact_compleate_success
                            : R.string.sync_contact_compleate_error, Toast.LENGTH_LONG).show();
                }
            });
        }
        return ok;
    }

    /**
     * Tells the core service, in the background, that the user refused to send the contacts.
     */
    public void deniedRequest() {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("cookie", cookie == null ? "" : cookie)
                .build();
        new OkHttpRequest().callPOST(serverAddress(activity) + DENIED_ENDPOINT, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("SyncTagFile", "Denial not sent: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("SyncTagFile", "Denial sent, accepted: " + isAccepted(response));
                response.close();
            }
        });
    }

    private static String serverAddress(Context context) {
        return new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().getString("pref_server_address", "");
    }

    private static boolean isAccepted(Response response) {
        try {
            return response.code() == HttpURLConnection.HTTP_OK && new JSONObject(response.body().string()).optInt("result", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
