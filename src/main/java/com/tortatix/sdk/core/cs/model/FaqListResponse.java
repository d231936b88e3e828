package com.tortatix.sdk.core.cs.model;

import java.util.ArrayList;

/**
 * The CS server's FAQ list: code 0 with a header and its questions, or an error code and msg.
 */
public class FaqListResponse {
	public static class FaqItem {
		private final int id;
		private final String text;

		public FaqItem(int id, String text) {
			this.id = id;
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public String getText() {
			return text;
		}
	}

	private final int code;
	private final String msg;
	private final String header;
	private final ArrayList<FaqItem> items;

	public FaqListResponse(int code, String msg, String header, ArrayList<FaqItem> items) {
		this.code = code;
		this.msg = msg;
		this.header = header;
		this.items = items;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getHeader() {
		return header;
	}

	public ArrayList<FaqItem> getItems() {
		return items;
	}
}
