/*
 * Wraps one shared Volley queue for calls to the CS server. Every call goes through send, which
 * builds a form-encoded StringRequest on serverUrl + path, parses the body as JSON and hands it to
 * the caller's listener. requestFaqList and request convert that JSON into FaqListResponse and
 * AnswerResponse. Missing JSON fields fall back to the optX defaults, 0 or an empty string,
 * instead of failing.
 */
package com.tortatix.sdk.core.net;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tortatix.sdk.core.cs.model.AnswerResponse;
import com.tortatix.sdk.core.cs.model.FaqListResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Talks to the CS server at the string resource comm_cs_server_url: JSON answers, form-encoded POSTs.
 */
public class RequestHelper {
	/**
	 * Created on the first construction with the application context and shared by every instance
	 * after that.
	 */
	private static RequestQueue queue;

	private final String serverUrl;

	public RequestHelper(Context context) {
		if (queue == null) {
			queue = Volley.newRequestQueue(context.getApplicationContext());
		}
		// Paths are appended without a leading slash, so the resource value must end with one for
		// the URL to be well formed.
		serverUrl = context.getString(context.getResources().getIdentifier("comm_cs_server_url", "string", context.getPackageName()));
	}

	public void requestFaqList(final Response.Listener<FaqListResponse> listener, Response.ErrorListener errorListener) {
		send(Request.Method.GET, "faq/list", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				ArrayList<FaqListResponse.FaqItem> items = new ArrayList<FaqListResponse.FaqItem>();
				JSONArray array = json.optJSONArray("items");
				// No items array gives an empty list, not an error; a missing code reads as 0.
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					items.add(new FaqListResponse.FaqItem(item.optInt("id"), item.optString("text")));
				}
				listener.onResponse(new FaqListResponse(json.optInt("code"), json.optString("msg"), json.optString("header"), items));
			}
		}, errorListener);
	}

	public void request(FaqListResponse.FaqItem question, final Response.Listener<AnswerResponse> listener, Response.ErrorListener errorListener) {
		// The question is looked up by its id alone; a missing answer field yields an empty
		// string.
		send(Request.Method.GET, "faq/answer?id=" + question.getId(), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				listener.onResponse(new AnswerResponse(json.optString("answer")));
			}
		}, errorListener);
	}

	/** Sends a request to path under the server's address, params as the form body; null listeners ignore the answer. */
	public void send(int method, String path, final Map<String, String> params,
	                 final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
		StringRequest request = new StringRequest(method, serverUrl + path, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// With no listener the body is never parsed, so a null errorListener is not
					// reached from here.
					if (listener != null) {
						listener.onResponse(new JSONObject(response));
					}
				} catch (JSONException e) {
					// A body that is not JSON reaches the error listener as a ParseError, the same
					// way a network failure does.
					errorListener.onErrorResponse(new ParseError(e));
				}
			}
		}, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// GET callers pass null here.
				return params;
			}
		};
		// Polls and chat messages must always reach the server.
		request.setShouldCache(false);
		queue.add(request);
	}
}
