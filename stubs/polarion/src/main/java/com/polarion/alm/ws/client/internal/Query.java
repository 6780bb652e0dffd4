/*
 * Stand-in part of the Polarion web-service client (com.polarion.alm.ws.client, not served): the query
 * language of the in-memory server, parsed from the Lucene-style strings the connector builds.
 */
package com.polarion.alm.ws.client.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A parsed query: {@code field:value} and bare terms, {@code AND}, {@code OR}, {@code NOT}, brackets,
 * quoted phrases, a trailing {@code *} for prefixes and {@code ######NULL} for an empty field. Terms
 * side by side are joined with AND. A bare term searches the full text.
 */
final class Query {

	/** The value that matches an empty field. */
	static final String EMPTY = "######NULL";

	/** The field a bare term searches. */
	static final String FULL_TEXT = "";

	private final List<String> tokens = new ArrayList<String>();

	private int next;

	private final Node root;

	private interface Node {
		boolean matches(Function<String, List<String>> fields);
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the text is not a query
	 */
	Query(String text) {
		tokenize(text == null ? "" : text);
		if (tokens.isEmpty()) {
			root = fields -> true;
			return;
		}
		root = parseOr();
		if (next < tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + tokens.get(next) + "'");
		}
	}

	/**
	 * @param fields
	 *            gives the values of a field of the object, or of its full text for {@link #FULL_TEXT}
	 */
	boolean matches(Function<String, List<String>> fields) {
		return root.matches(fields);
	}

	private void tokenize(String text) {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				StringBuilder token = new StringBuilder();
				while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '('
						&& text.charAt(i) != ')') {
					if (text.charAt(i) == '"') {
						int end = text.indexOf('"', i + 1);
						if (end < 0) {
							throw new IllegalArgumentException("Unclosed quote");
						}
						token.append(text, i, end + 1);
						i = end + 1;
					} else {
						token.append(text.charAt(i++));
					}
				}
				tokens.add(token.toString());
			}
		}
	}

	private String peek() {
		return next < tokens.size() ? tokens.get(next) : null;
	}

	private String take() {
		String token = peek();
		if (token == null) {
			throw new IllegalArgumentException("Unexpected end of query");
		}
		next++;
		return token;
	}

	private Node parseOr() {
		Node left = parseAnd();
		while ("OR".equals(peek())) {
			next++;
			Node a = left, b = parseAnd();
			left = fields -> a.matches(fields) || b.matches(fields);
		}
		return left;
	}

	private Node parseAnd() {
		Node left = parseUnary();
		while (peek() != null && !"OR".equals(peek()) && !")".equals(peek())) {
			if ("AND".equals(peek())) {
				next++;
			}
			Node a = left, b = parseUnary();
			left = fields -> a.matches(fields) && b.matches(fields);
		}
		return left;
	}

	private Node parseUnary() {
		String token = take();
		if (token.equals("NOT")) {
			Node inner = parseUnary();
			return fields -> !inner.matches(fields);
		}
		if (token.equals("(")) {
			Node inner = parseOr();
			if (!")".equals(take())) {
				throw new IllegalArgumentException("Missing ')'");
			}
			return inner;
		}
		if (token.equals(")") || token.equals("AND") || token.equals("OR")) {
			throw new IllegalArgumentException("Unexpected '" + token + "'");
		}
		int colon = token.indexOf(':');
		String field = colon > 0 && !token.startsWith("\"") ? token.substring(0, colon) : FULL_TEXT;
		String value = field.isEmpty() ? token : token.substring(colon + 1);
		if (value.isEmpty() || value.equals("*") && field.isEmpty()) {
			throw new IllegalArgumentException("Missing value in '" + token + "'");
		}
		return term(field, value);
	}

	private static Node term(String field, String value) {
		if (value.equals(EMPTY)) {
			return fields -> fields.apply(field).isEmpty();
		}
		boolean phrase = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
		boolean prefix = !phrase && value.endsWith("*");
		String wanted = (phrase ? value.substring(1, value.length() - 1)
				: prefix ? value.substring(0, value.length() - 1) : value).toLowerCase(Locale.ENGLISH);
		return fields -> {
			for (String text : fields.apply(field)) {
				String lower = text.toLowerCase(Locale.ENGLISH);
				if (phrase ? lower.contains(wanted) : prefix ? startsWord(lower, wanted) : hasWord(lower, wanted)) {
					return true;
				}
			}
			return false;
		};
	}

	private static boolean hasWord(String text, String word) {
		return text.equals(word) || words(text).contains(word);
	}

	private static boolean startsWord(String text, String start) {
		if (text.startsWith(start)) {
			return true;
		}
		for (String word : words(text)) {
			if (word.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.split("[^\\p{L}\\p{N}_\\-]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

}
