// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers, on the main thread, the
// requested fields (id, name, email) of the signed-in account (AccessToken + Profile). A token that
// is not the current one or has expired gets error 190; email is left out when it was declined.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The lookup runs on the main looper with no network call, unlike the SDK, which sends the
     * request to the Graph API off the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /**
     * Answers only from the AccessToken and Profile that tests set, not from Facebook's servers.
     */
    GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        Profile profile = Profile.getCurrentProfile();
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (profile != null && field.equals("name") && profile.getName() != null) {
                    me.put("name", profile.getName());
                } else if (profile != null && field.equals("email") && profile.getEmail() != null
                        && !accessToken.getDeclinedPermissions().contains("email")) {
                    me.put("email", profile.getEmail());
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
