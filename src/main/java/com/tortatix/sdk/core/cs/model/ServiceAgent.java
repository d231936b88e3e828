/*
 * Holds the serving agent's name, taken from a chat answer.
 */
package com.tortatix.sdk.core.cs.model;

public class ServiceAgent {
	private final String name;

	public ServiceAgent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
