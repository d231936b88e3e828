/*
 * Keeps one agent chat per process and shares it with the screens listening to it. connect posts
 * chat/connect, stores the returned session, applies the answer through update and schedules poll.
 * Each poll answer also goes through update and schedules the next poll. update appends agent
 * replies to history and the store and raises status changes, while sendMessage and disconnect use
 * the stored session. connect must run first, since it sets the context and RequestHelper that
 * poll and update use.
 */
package com.tortatix.sdk.core.cs.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortatix.sdk.core.cs.model.Message;
import com.tortatix.sdk.core.cs.model.ServiceAgent;
import com.tortatix.sdk.core.net.RequestHelper;
import com.tortatix.sdk.core.storage.MessageStore;
import com.tortatix.sdk.core.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat with an agent, kept across fragments. Status 0: none, 1: queued, 3: connect failed,
 * 6: served, 7: closed. The session is polled every 2 s; listeners are called on the main thread.
 */
public class ChatService {
	public interface ChatListener {
		void onStatusChanged();

		void onMessageSent(Message message);

		void onError(String error);

		void onMessageFailed(Message message);
	}

	/**
	 * Immutable: setStatus swaps the whole object, so code and message are always read as a pair.
	 */
	public static class ChatStatus {
		private final int code;
		private final String message;

		ChatStatus(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private static final long POLL_INTERVAL = 2000;

	private static ChatService instance;

	private final ArrayList<Message> history = new ArrayList<Message>();
	private final ArrayList<ChatListener> listeners = new ArrayList<ChatListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Code 0 with an empty message until the first answer or setStatus call.
	 */
	private ChatStatus status = new ChatStatus(0, "");
	private ServiceAgent agent;
	/**
	 * Null before connect answers and after disconnect or a 404 poll; poll compares against it to
	 * drop stale answers.
	 */
	private String session;
	private Context context;
	private RequestHelper requestHelper;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// The session at send time. If disconnect or a new connect changed it before the
			// answer came back, the answer is ignored and the loop is not rescheduled, which is
			// how a loop ends.
			final String polled = session;
			requestHelper.send(Request.Method.GET, "chat/poll?session=" + polled, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					if (polled.equals(session)) {
						update(json);
						// The next poll is queued only after this one answers, so the polls of one
						// loop never overlap.
						handler.postDelayed(poll, POLL_INTERVAL);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (!polled.equals(session)) {
						return;
					}
					if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
						// The server no longer knows the session: it was closed on its side.
						session = null;
						setStatus(7, String.valueOf(error));
					} else {
						// Any other failure, such as a timeout or a refused connection, keeps the
						// session and tries again in 2 s.
						handler.postDelayed(poll, POLL_INTERVAL);
					}
					// Listeners hear of every failure, including the one that closed the session.
					notifyError(String.valueOf(error));
				}
			});
		}
	};

	public static synchronized ChatService getInstance() {
		if (instance == null) {
			instance = new ChatService();
		}
		return instance;
	}

	public void addListener(ChatListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ChatListener listener) {
		listeners.remove(listener);
	}

	/** Always the same list: setHistory refills it. */
	public ArrayList<Message> getHistory() {
		return history;
	}

	/**
	 * Refills the list in place, so adapters holding getHistory() keep seeing the same list; null
	 * just empties it.
	 */
	public void setHistory(List<Message> messages) {
		history.clear();
		if (messages != null) {
			history.addAll(messages);
		}
	}

	public ChatStatus getStatus() {
		return status;
	}

	/**
	 * Notifies even when nothing changed; update is where repeats are filtered out.
	 */
	public void setStatus(int code, String message) {
		status = new ChatStatus(code, message);
		for (ChatListener listener : listeners) {
			listener.onStatusChanged();
		}
	}

	public ServiceAgent getAgent() {
		return agent;
	}

	public boolean isReady() {
		return status.getCode() == 6;
	}

	/**
	 * Type stays 0 and faq null; received messages pass a null status.
	 */
	public Message newMessage(boolean self, String content, Message.Status status) {
		Message message = new Message();
		message.setSelf(self);
		message.setDate(Util.getCurrentDate());
		message.setTime(Util.getCurrentTime());
		message.setContent(content);
		message.setStatus(status);
		return message;
	}

	public void connect(Context context) {
		// The application context is kept because it outlives the activity passed in; each connect
		// also builds a fresh RequestHelper.
		this.context = context.getApplicationContext();
		requestHelper = new RequestHelper(context);
		requestHelper.send(Request.Method.POST, "chat/connect", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				session = json.optString("session");
				update(json);
				handler.postDelayed(poll, POLL_INTERVAL);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed connect leaves no session and starts no poll, so the caller has to
				// connect again.
				setStatus(3, String.valueOf(error));
				notifyError(String.valueOf(error));
			}
		});
	}

	/** Closes the server's session, if any, and stops polling. */
	public void disconnect(Context context) {
		// Only a queued poll is cancelled; one already in flight is dropped by the session check
		// once session is set to null below.
		handler.removeCallbacks(poll);
		if (session != null) {
			// No listeners are passed, so the close answer is not looked at, whether it succeeds
			// or fails.
			new RequestHelper(context).send(Request.Method.POST, "chat/close", sessionParams(), null, null);
			session = null;
		}
	}

	/**
	 * Needs a session. The message object itself is handed to the listeners, which set its status,
	 * and only a sent message is saved to the store.
	 */
	public void sendMessage(final Context context, final Message message) {
		Map<String, String> params = sessionParams();
		params.put("content", message.getContent());
		new RequestHelper(context).send(Request.Method.POST, "chat/send", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				MessageStore.getInstance(context).saveMessage(message);
				for (ChatListener listener : listeners) {
					listener.onMessageSent(message);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				for (ChatListener listener : listeners) {
					listener.onMessageFailed(message);
				}
			}
		});
	}

	/** Takes the agent, its new messages and the status from a connect or poll answer. */
	private void update(JSONObject json) {
		// Set only when the key is present, so polls without it keep the last agent name.
		if (json.has("agent")) {
			agent = new ServiceAgent(json.optString("agent"));
		}
		JSONArray replies = json.optJSONArray("messages");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			// Replies are not own messages and carry no status.
			Message message = newMessage(false, replies.optString(i), null);
			history.add(message);
			MessageStore.getInstance(context).saveMessage(message);
		}
		int code = json.optInt("code");
		String message = json.optString("msg");
		// A missing code reads as 0. Example: with status 1 and msg m, a poll answering code 1,
		// msg m and no messages changes nothing, while the same answer with one reply still calls
		// setStatus so listeners redraw.
		if (code != status.getCode() || !message.equals(status.getMessage()) || (replies != null && replies.length() > 0)) {
			setStatus(code, message);
		}
	}

	private Map<String, String> sessionParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("session", session);
		return params;
	}

	private void notifyError(String error) {
		for (ChatListener listener : listeners) {
			listener.onError(error);
		}
	}
}
