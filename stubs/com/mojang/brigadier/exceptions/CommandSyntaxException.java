// Stand-in for Brigadier's CommandSyntaxException (host), written from qmodeling's calls.
package com.mojang.brigadier.exceptions;

/** A parse or dispatch failure, with the input and cursor it happened at when known. */
public class CommandSyntaxException extends Exception {
	private final String rawMessage;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String message) {
		this(message, null, -1);
	}

	public CommandSyntaxException(String message, String input, int cursor) {
		super(message, null, false, false);
		this.rawMessage = message;
		this.input = input;
		this.cursor = cursor;
	}

	public String getRawMessage() {
		return rawMessage;
	}

	public String getInput() {
		return input;
	}

	public int getCursor() {
		return cursor;
	}

	@Override
	public String getMessage() {
		if (input == null || cursor < 0) {
			return rawMessage;
		}
		int at = Math.min(input.length(), cursor);
		return rawMessage + " at position " + cursor + ": " + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
	}
}
