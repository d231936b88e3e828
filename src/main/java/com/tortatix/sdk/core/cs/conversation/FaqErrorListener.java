package com.tortatix.sdk.core.cs.conversation;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Shows a failed FAQ list request in the fragment's tips bar, with the retry link.
 */
public class FaqErrorListener implements Response.ErrorListener {
	private final ConversationFragment fragment;

	public FaqErrorListener(ConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		fragment.showTips(String.valueOf(error), false, true);
	}
}
