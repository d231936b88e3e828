/*
 * Turns each Message of a shared list into a row of the conversation list. getView inflates the
 * Row layout once through ViewInjector and keeps the holder in the view's tag. On every call it
 * rebinds alignment, colour, text, FAQ lines and the two status labels, so a recycled row shows
 * nothing of its previous message. A tap on a FAQ line calls the fragment's requestAnswer. The
 * list is held by reference, so changes its owner makes show once the adapter is told the data
 * changed.
 */
package com.tortatix.sdk.core.cs.conversation;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.sdk.core.cs.model.FaqListResponse;
import com.tortatix.sdk.core.cs.model.Message;
import com.tortatix.sdk.core.util.inject.ResourceName;
import com.tortatix.sdk.core.util.inject.ViewInjector;

import java.util.ArrayList;

/**
 * Rows of the conversation: the user's on the right with their sending state, the others on the
 * left; a FAQ row shows its header and a tappable line per question.
 */
public class MessageAdapter extends BaseAdapter {
	/**
	 * Holder for one row: ViewInjector inflates the layout named here and fills each id field from
	 * that layout.
	 */
	@ResourceName(name = "comm_item_message", type = "layout")
	private static class Row {
		@ResourceName(name = "message_content_textview", type = "id")
		private TextView contentText;
		@ResourceName(name = "message_faq_layout", type = "id")
		private LinearLayout faqLayout;
		@ResourceName(name = "message_sending_textview", type = "id")
		private TextView sendingText;
		@ResourceName(name = "message_failed_textview", type = "id")
		private TextView failedText;
	}

	private final ConversationFragment fragment;
	/**
	 * The same list the fragment appends to; the adapter only reads it.
	 */
	private final ArrayList<Message> messages;

	public MessageAdapter(ConversationFragment fragment, ArrayList<Message> messages) {
		this.fragment = fragment;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Row row;
		// A null convertView means a fresh row, so the layout is inflated and its holder stored in
		// the tag; otherwise the tag holds the holder made when that view was inflated.
		if (view == null) {
			row = new Row();
			view = ViewInjector.inject(row, parent.getContext(), parent);
			view.setTag(row);
		} else {
			row = (Row) view.getTag();
		}
		Message message = messages.get(position);
		((LinearLayout) view).setGravity(message.isSelf() ? Gravity.END : Gravity.START);
		row.contentText.setBackgroundColor(message.isSelf() ? 0xFFC8E6C9 : Color.WHITE);
		// Cleared on every bind because a recycled row may still carry the FAQ lines of another
		// message.
		row.faqLayout.removeAllViews();
		// Type 1 needs getFaq() set or this throws; any other type shows the plain content.
		if (message.getType() == 1) {
			row.contentText.setText(message.getFaq().getHeader());
			for (final FaqListResponse.FaqItem item : message.getFaq().getItems()) {
				TextView itemText = new TextView(parent.getContext());
				itemText.setText(item.getText());
				itemText.setTextColor(0xFF1565C0);
				itemText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item is final, so each listener asks for the answer to its own
						// question.
						fragment.requestAnswer(item);
					}
				});
				row.faqLayout.addView(itemText);
			}
		} else {
			row.contentText.setText(message.getContent());
		}
		// A null status, as on received or stored messages, hides both labels, and so does sendOk.
		row.sendingText.setVisibility(message.getStatus() == Message.Status.sending ? View.VISIBLE : View.GONE);
		row.failedText.setVisibility(message.getStatus() == Message.Status.sendFailed ? View.VISIBLE : View.GONE);
		return view;
	}
}
