package com.client.pedius.connection;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a core service request on the UI thread.
 */
public interface OnTaskCompletedPedius {
	void onTaskCompletedPedius(JSONObject json);
}
