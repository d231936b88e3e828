/*
 * Fragment screen for a support chat whose state lives in the ChatService singleton: history,
 * status code, agent and listeners. On activity creation it shows the history held by ChatService.
 * If that is empty, LoadHistoryTask loads stored messages, shows them and appends an FAQ message
 * fetched through RequestHelper. chatListener is registered only after history is in place, and it
 * updates the title, tips bar and message list as status and send results arrive. Back and
 * minimize either ask before ending an active session or end it right away, which clears history
 * and disconnects.
 */
package com.tortatix.sdk.core.cs.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortatix.sdk.core.cs.BaseFragment;
import com.tortatix.sdk.core.cs.model.AnswerResponse;
import com.tortatix.sdk.core.cs.model.FaqListResponse;
import com.tortatix.sdk.core.cs.model.Message;
import com.tortatix.sdk.core.cs.model.ServiceAgent;
import com.tortatix.sdk.core.cs.service.ChatService;
import com.tortatix.sdk.core.storage.MessageStore;
import com.tortatix.sdk.core.net.RequestHelper;
import com.tortatix.sdk.core.util.Util;
import com.tortatix.sdk.core.util.inject.ResourceName;
import com.tortatix.sdk.core.util.inject.ViewInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that carry resource names are assigned through ViewInjector.inject in onCreateView;
 * nothing else in this class sets them.
 */
@ResourceName(name = "comm_frag_custom_service", type = "layout")
public class ConversationFragment extends BaseFragment {
	@ResourceName(name = "custom_service_minimize", type = "id")
	private ImageButton minimizeButton;
	@ResourceName(name = "title_name_textview", type = "id")
	private TextView titleText;
	@ResourceName(name = "conversation_listview", type = "id")
	private ListView conversationList;
	@ResourceName(name = "reply_editText", type = "id")
	private EditText replyEditText;
	@ResourceName(name = "submit_btn", type = "id")
	private Button submitButton;
	@ResourceName(name = "tips_layout", type = "id")
	private View tipsLayout;
	@ResourceName(name = "tips_textview", type = "id")
	private TextView tipsText;
	@ResourceName(name = "retry_textview", type = "id")
	private TextView retryText;

	/**
	 * Created in showMessages; showTips and showNotice check it for null because they can run
	 * before the first showMessages call.
	 */
	private MessageAdapter adapter;
	private RequestHelper requestHelper;

	/**
	 * Kept so that onDetach can cancel a load that is still running.
	 */
	private LoadHistoryTask loadTask;

	@Override
	public Bundle getSavedState() {
		return null;
	}

	/**
	 * Can be called from any thread, because the work is posted to the UI thread. With autoHide,
	 * null text hides the bar at once, while other text leaves visibility as it is and hides the
	 * bar after 5 seconds. Without autoHide the bar is made visible. The list then scrolls to its
	 * end.
	 */
	final void showTips(final String text, final boolean autoHide, final boolean showRetry) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tipsText.setText(text);
				if (showRetry) {
					retryText.setVisibility(View.VISIBLE);
				} else {
					retryText.setVisibility(View.GONE);
				}
				if (autoHide) {
					if (text == null) {
						tipsLayout.setVisibility(View.GONE);
					} else {
						// The tick interval equals the total time, so only onFinish does work.
						new CountDownTimer(5000, 5000) {
							@Override
							public void onFinish() {
								tipsLayout.setVisibility(View.GONE);
							}

							@Override
							public void onTick(long millisUntilFinished) {

							}
						}.start();
					}
				} else {
					tipsLayout.setVisibility(View.VISIBLE);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					conversationList.setSelection(messages.size());
				}
			}
		});
	}

	/**
	 * Unlike showTips, this runs directly on the calling thread; it always shows the bar and hides
	 * the retry link.
	 */
	private void showNotice(String notice) {
		tipsText.setText(notice);
		tipsLayout.setVisibility(View.VISIBLE);
		retryText.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			conversationList.setSelection(messages.size());
		}
	}

	/**
	 * Confirming ends the conversation. The other button only removes the listener and closes the
	 * fragment, leaving the ChatService connection, status and history untouched.
	 */
	private void showEndDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(getStringRes("comm_str_tips"))
				.setMessage(getStringRes("comm_str_conversationOver"))
				.setPositiveButton(getStringRes("comm_str_confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						endConversation();
					}
				})
				.setNegativeButton(getStringRes("comm_str_backToGame"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChatService.getInstance().removeListener(chatListener);
						closeFragment();
					}
				})
				.create()
				.show();
	}

	/**
	 * Clears history and resets status to code 0 before removing the listener and disconnecting. A
	 * reopened fragment then finds empty history and loads from storage, and code 0 counts as no
	 * active session.
	 */
	private void endConversation() {
		ChatService.getInstance().setHistory(null);
		ChatService.getInstance().setStatus(0, "");
		ChatService.getInstance().removeListener(chatListener);
		ChatService.getInstance().disconnect(activity);
		closeFragment();
	}

	protected void connect() {
		ChatService.getInstance().connect(activity);
	}

	/**
	 * Codes 0, 3, 7 and 10 mean no active session; every other code, including codes not handled
	 * elsewhere, counts as active.
	 */
	private static boolean isSessionActive() {
		int code = ChatService.getInstance().getStatus().getCode();
		return code != 0
				&& code != 10
				&& code != 7
				&& code != 3;
	}

	/**
	 * Backing list of the adapter, taken from ChatService.getHistory in onActivityCreated and
	 * appended to by sends, answers and the FAQ message.
	 */
	ArrayList<Message> messages;

	/**
	 * Builds an incoming message, not marked as sent by this user, stamped with the current date
	 * and time; type 0 is used for answers and type 1 for the FAQ list.
	 */
	private static Message createMessage(String text, int type) {
		Message message = new Message();
		message.setSelf(false);
		message.setDate(Util.getCurrentDate());
		message.setTime(Util.getCurrentTime());
		message.setContent(text);
		message.setType(type);
		return message;
	}

	private void registerListener() {
		ChatService.getInstance().addListener(chatListener);
	}

	/**
	 * Case order does not change matching: 7 and 10 still reach their own case even though it
	 * follows default. Codes 1, 2, 5 and 9 show the status message as a notice. Code 8 puts it
	 * into the reconnecting text. Code 3 with a message shows it with a retry link. Any other code
	 * hides the tips.
	 */
	private void refreshStatus() {
		ChatService.ChatStatus status = ChatService.getInstance().getStatus();
		switch (status.getCode()) {
			case 1:
			case 2:
			case 5:
			case 9:
				showNotice(status.getMessage());
				break;
			case 8:
				showNotice(String.format(getStringRes("comm_str_reconnecting"), status.getMessage()));
				break;
			case 3:
				if (!TextUtils.isEmpty(status.getMessage())) {
					showTips(status.getMessage(), false, true);
					break;
				}
				// without a message this falls through to the default handling
			default:
				showTips(null, true, false);
				break;
			case 7:
			case 10:
				showTips(getStringRes("comm_str_connectClosed"), false, true);
				break;
		}
	}

	/**
	 * Builds a new adapter on each call instead of reusing the old one, then scrolls to the last
	 * item; it does nothing while messages is null.
	 */
	final void showMessages() {
		if (messages != null) {
			adapter = new MessageAdapter(this, messages);
			conversationList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			conversationList.setSelection(messages.size());
		}
	}

	/**
	 * Code 1 clears the input box, and code 6 sets the title to the agent's name or to the default
	 * helper name; every status change then goes through refreshStatus.
	 */
	private ChatService.ChatListener chatListener = new ChatService.ChatListener() {
		@Override
		public void onStatusChanged() {
			if (ChatService.getInstance().getStatus().getCode() == 1) {
				replyEditText.setText("");
			} else if (ChatService.getInstance().getStatus().getCode() == 6) {
				ServiceAgent agent = ChatService.getInstance().getAgent();
				if (agent != null) {
					titleText.setText(agent.getName());
				} else {
					titleText.setText(getStringRes("comm_str_helper_name"));
				}
			}
			refreshStatus();
		}

		@Override
		public void onMessageSent(Message message) {
			// Matching uses Message.equals, so each list entry equal to the reported message gets
			// the new status.
			for (Message msg : messages) {
				if (msg.equals(message)) {
					msg.setStatus(Message.Status.sendOk);
				}
			}
			adapter.notifyDataSetChanged();
			conversationList.setSelection(messages.size());
		}

		@Override
		public void onError(String error) {
			adapter.notifyDataSetChanged();
			conversationList.setSelection(messages.size());
		}

		@Override
		public void onMessageFailed(Message message) {
			for (Message msg : messages) {
				if (msg.equals(message)) {
					msg.setStatus(Message.Status.sendFailed);
				}
			}
			adapter.notifyDataSetChanged();
			conversationList.setSelection(messages.size());
		}
	};

	/**
	 * On success the answer text, and on error the error's message, is appended as a type-0
	 * message; the tips bar is hidden in both cases.
	 */
	public void requestAnswer(FaqListResponse.FaqItem question) {
		requestHelper.request(
				question,
				new Response.Listener<AnswerResponse>() {
					@Override
					public void onResponse(AnswerResponse response) {
						showTips(null, true, false);
						Message message = createMessage(response.getAnswer(), 0);
						if (message != null) {
							messages.add(message);
						}
						adapter.notifyDataSetChanged();
						conversationList.setSelection(messages.size());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showTips(null, true, false);
						Message message = createMessage(error.getMessage(), 0);
						if (message != null) {
							messages.add(message);
						}
						adapter.notifyDataSetChanged();
						conversationList.setSelection(messages.size());
					}
				}
		);
	}

	/**
	 * Returns true when the back press is used to show the end dialog; otherwise it ends the
	 * conversation at once and returns false.
	 */
	public boolean handleBack() {
		if (isSessionActive()) {
			showEndDialog();
			return true;
		} else {
			endConversation();
		}
		return false;
	}

	/**
	 * When ChatService already has history, it is shown at once, status is refreshed if present
	 * and the listener is registered. Otherwise LoadHistoryTask does the showing and registering
	 * after the load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		requestHelper = new RequestHelper(getActivity());
		messages = ChatService.getInstance().getHistory();
		if (messages == null || messages.isEmpty()) {
			loadTask = new LoadHistoryTask();
			loadTask.execute();
		} else {
			showMessages();
			if (ChatService.getInstance().getStatus() != null) {
				refreshStatus();
			}
			registerListener();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// inject must run first because it assigns the view fields used by the click listeners
		// below.
		View rootView = ViewInjector.inject(this, activity.getBaseContext(), container);

		minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSessionActive()) {
					showEndDialog();
				} else {
					endConversation();
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the service is not ready, the status code decides: 0, 3, 7 and 10
				// reconnect, 8 and 9 show a reconnecting toast, 1, 2 and 5 show a queueing toast,
				// and any other code does nothing.
				if (ChatService.getInstance().isReady()) {
					Editable editable = replyEditText.getText();
					if (editable != null && !TextUtils.isEmpty(editable.toString())) {
						String content = editable.toString();
						// The message is added with status sending and shown before it is sent;
						// onMessageSent or onMessageFailed later marks it by equality.
						Message message = ChatService.getInstance().newMessage(true, content, Message.Status.sending);
						messages.add(message);
						showMessages();
						replyEditText.setText("");
						ChatService.getInstance().sendMessage(activity, message);
					}
				} else {
					switch (ChatService.getInstance().getStatus().getCode()) {
						case 0:
						case 3:
						case 7:
						case 10:
							connect();
							break;
						case 8:
						case 9:
							Toast.makeText(activity, "正在重连，请稍候", Toast.LENGTH_SHORT).show();
							break;
						case 1:
						case 2:
						case 5:
							Toast.makeText(activity, "正在排队，请稍候", Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
		});
		retryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
			}
		});
		return rootView;
	}

	@Override
	public void onDetach() {
		if (loadTask != null) {
			// cancel(false) lets a running load finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so nothing is shown or registered after detach.
			loadTask.cancel(false);
		}
		// Removing the listener stops the singleton from calling into a detached fragment.
		ChatService.getInstance().removeListener(chatListener);
		super.onDetach();
	}

	@Override
	public void onStop() {
		Log.d("tctest", "conversation Fragment onStop");
		super.onStop();
	}

	/**
	 * Reads stored messages on a background thread; onPostExecute hands the result to
	 * onHistoryLoaded on the UI thread.
	 */
	private class LoadHistoryTask extends AsyncTask<Void, Void, List<Message>> {

		protected List<Message> loadHistory() {
			return MessageStore.getInstance(getActivity()).loadMessages();
		}

		/**
		 * A non-null result is stored as ChatService history and shown, and then the FAQ list is
		 * requested. The listener is registered even when the load returned null.
		 */
		protected void onHistoryLoaded(List<Message> messageList) {
			super.onPostExecute(messageList);
			if (messageList != null) {
				ChatService.getInstance().setHistory(messageList);
				showMessages();
				Response.Listener<FaqListResponse> loadFaqSuccess = new Response.Listener<FaqListResponse>() {
					@Override
					public void onResponse(FaqListResponse response) {
						// A nonzero response code puts the code and message in the tips bar with a
						// retry link.
						if (response.getCode() != 0) {
							Log.e("ConversationFragment", "get FAQ list error, code:" + response.getCode() + ",msg:" + response.getMsg());
							showTips(response.getCode() + " " + response.getMsg(), false, true);
						} else {
							ArrayList<FaqListResponse.FaqItem> items = response.getItems();
							String header = response.getHeader();
							// The plain-text content is the header followed by each item's text
							// joined without separators; setFaq attaches the same header and items
							// in structured form.
							String content = header;
							for (FaqListResponse.FaqItem faqItem : items) {
								content += faqItem.getText();
							}
							showTips(null, true, false);
							Message message = createMessage(content, 1);
							message.setFaq(new Message.FaqContent(header, items));
							if (message != null) {
								messages.add(message);
								showMessages();
							}
						}
					}
				};
				// Failures of the FAQ request go to a FaqErrorListener built with this fragment.
				requestHelper.requestFaqList(loadFaqSuccess, new FaqErrorListener(ConversationFragment.this));
			}
			registerListener();
		}

		@Override
		protected List<Message> doInBackground(Void... params) {
			return loadHistory();
		}

		@Override
		protected void onPostExecute(List<Message> messageList) {
			onHistoryLoaded(messageList);
		}
	}
}
