/*
 * Singleton SQLiteOpenHelper holding the conversation in one table. saveMessage inserts one row
 * per call, even when the same message is saved twice, and loadMessages reads every row back. Only
 * self, date, time, content and type are stored, so loaded messages come back with a null status
 * and a null faq.
 */
package com.tortatix.sdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortatix.sdk.core.cs.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation's messages kept on the device, in SQLite.
 */
public class MessageStore extends SQLiteOpenHelper {
	private static MessageStore instance;

	private final Context context;

	private MessageStore(Context context) {
		super(context, "cs_messages.db", null, 1);
		this.context = context;
	}

	public static synchronized MessageStore getInstance(Context context) {
		// Rebuilt when called with a different application context; the comparison is by identity.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MessageStore(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, self INTEGER, date TEXT,"
				+ " time TEXT, content TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The stored messages, oldest first. */
	public List<Message> loadMessages() {
		List<Message> messages = new ArrayList<Message>();
		// try-with-resources closes the cursor even if reading a row throws.
		try (Cursor cursor = getReadableDatabase().query("message", new String[]{"self", "date", "time", "content", "type"},
				null, null, null, null, "_id")) {
			while (cursor.moveToNext()) {
				Message message = new Message();
				// self is stored as 0 or 1 because SQLite has no boolean type.
				message.setSelf(cursor.getInt(0) != 0);
				message.setDate(cursor.getString(1));
				message.setTime(cursor.getString(2));
				message.setContent(cursor.getString(3));
				message.setType(cursor.getInt(4));
				messages.add(message);
			}
		}
		return messages;
	}

	public void saveMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("self", message.isSelf() ? 1 : 0);
		values.put("date", message.getDate());
		values.put("time", message.getTime());
		values.put("content", message.getContent());
		values.put("type", message.getType());
		getWritableDatabase().insert("message", null, values);
	}
}
