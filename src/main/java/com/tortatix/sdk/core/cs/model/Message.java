/*
 * Mutable holder for one conversation row, filled through setters by ChatService and MessageStore
 * and read by MessageAdapter. self picks the side and colour, type picks between content and faq,
 * and status drives the sending and failed labels. A new instance has type 0, self false and every
 * reference null, so a caller must set faq before giving it type 1.
 */
package com.tortatix.sdk.core.cs.model;

import java.util.ArrayList;

/**
 * One row of the conversation. Type 0 is text, type 1 the FAQ list; status is only set on the
 * user's own messages.
 */
public class Message {
	public enum Status { sending, sendOk, sendFailed }

	public static class FaqContent {
		private final String header;
		private final ArrayList<FaqListResponse.FaqItem> items;

		public FaqContent(String header, ArrayList<FaqListResponse.FaqItem> items) {
			this.header = header;
			this.items = items;
		}

		public String getHeader() {
			return header;
		}

		public ArrayList<FaqListResponse.FaqItem> getItems() {
			return items;
		}
	}

	private boolean self;
	private String date;
	private String time;
	private String content;
	/**
	 * Defaults to 0; only 1 is read as a FAQ message.
	 */
	private int type;
	/**
	 * Left null on messages from others and on those loaded from the store.
	 */
	private Status status;
	private FaqContent faq;

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public FaqContent getFaq() {
		return faq;
	}

	public void setFaq(FaqContent faq) {
		this.faq = faq;
	}
}
