/*
 * Holds the answer text of one FAQ question.
 */
package com.tortatix.sdk.core.cs.model;

public class AnswerResponse {
	private final String answer;

	public AnswerResponse(String answer) {
		this.answer = answer;
	}

	public String getAnswer() {
		return answer;
	}
}
