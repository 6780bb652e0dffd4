/*
 * Stand-in for a Team Foundation Server: the WIQL parser and evaluator of the in-memory server.
 * Not the real server.
 */
package com.selvovo.stubs.tfs.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed WIQL statement: <code>SELECT [f],... FROM WorkItems|WorkItemLinks [WHERE ...]
 * [ORDER BY [f] [ASC|DESC],...] [MODE(...)]</code>. Conditions: =, &lt;&gt;, &gt;, &lt;, &gt;=, &lt;=,
 * [NOT] IN (...), CONTAINS, joined by AND, OR, NOT and parentheses; values are 'text', numbers,
 * <code>@project</code> and <code>@me</code>. In link statements fields may be prefixed with
 * <code>[Source].</code> or <code>[Target].</code>, and <code>[System.Links.LinkType]</code> names the
 * link type end (e.g. 'System.LinkTypes.Hierarchy-Forward').
 */
public class Wiql {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(\\[[^\\]]*\\]|'(?:[^']|'')*'|@\\w+|<>|>=|<=|[=<>(),.]|-?\\d+(?:\\.\\d+)?|[\\w.-]+)"); //$NON-NLS-1$

	/** Condition tree: op is AND, OR, NOT or a comparison; field may carry "Source."/"Target.". */
	private static class Node {
		String op, field;

		List<Object> values = new ArrayList<>();

		Node left, right;
	}

	public final List<String> columns = new ArrayList<>();

	public final boolean linkQuery;

	private final List<String> orderBy = new ArrayList<>();

	private final List<Boolean> descending = new ArrayList<>();

	private final Node where;

	private final List<String> tokens = new ArrayList<>();

	private int pos;

	public Wiql(String text) {
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (text.substring(end).trim().length() > 0) {
			throw new IllegalArgumentException("TF51005: WIQL syntax error near " + text.substring(end)); //$NON-NLS-1$
		}
		expect("SELECT"); //$NON-NLS-1$
		do {
			columns.add(field());
		} while (accept(",")); //$NON-NLS-1$
		expect("FROM"); //$NON-NLS-1$
		String from = next();
		linkQuery = from.equalsIgnoreCase("WorkItemLinks"); //$NON-NLS-1$
		if (!linkQuery && !from.equalsIgnoreCase("WorkItems")) { //$NON-NLS-1$
			throw new IllegalArgumentException("TF51006: Unknown source " + from); //$NON-NLS-1$
		}
		where = accept("WHERE") ? or() : null; //$NON-NLS-1$
		if (accept("ORDER")) { //$NON-NLS-1$
			expect("BY"); //$NON-NLS-1$
			do {
				orderBy.add(field());
				descending.add(accept("DESC")); //$NON-NLS-1$
				accept("ASC"); //$NON-NLS-1$
			} while (accept(",")); //$NON-NLS-1$
		}
		if (accept("MODE")) { //$NON-NLS-1$
			expect("("); //$NON-NLS-1$
			next();
			expect(")"); //$NON-NLS-1$
		}
		if (pos < tokens.size()) {
			throw new IllegalArgumentException("TF51005: WIQL syntax error near " + tokens.get(pos)); //$NON-NLS-1$
		}
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("TF51005: WIQL ends too early"); //$NON-NLS-1$
		}
		return tokens.get(pos++);
	}

	private boolean accept(String word) {
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word)) {
			throw new IllegalArgumentException("TF51005: Expected " + word + " in WIQL"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private String field() {
		String token = next();
		if (!token.startsWith("[")) { //$NON-NLS-1$
			throw new IllegalArgumentException("TF51005: Expected a field in WIQL near " + token); //$NON-NLS-1$
		}
		String name = token.substring(1, token.length() - 1);
		if ((name.equalsIgnoreCase("Source") || name.equalsIgnoreCase("Target")) && accept(".")) { //$NON-NLS-1$ //$NON-NLS-2$
			String inner = field();
			return (name.equalsIgnoreCase("Source") ? "Source." : "Target.") + inner; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return name;
	}

	private Node or() {
		Node node = and();
		while (accept("OR")) { //$NON-NLS-1$
			node = join("OR", node, and()); //$NON-NLS-1$
		}
		return node;
	}

	private Node and() {
		Node node = not();
		while (accept("AND")) { //$NON-NLS-1$
			node = join("AND", node, not()); //$NON-NLS-1$
		}
		return node;
	}

	private Node join(String op, Node left, Node right) {
		Node node = new Node();
		node.op = op;
		node.left = left;
		node.right = right;
		return node;
	}

	private Node not() {
		if (accept("NOT")) { //$NON-NLS-1$
			return join("NOT", not(), null); //$NON-NLS-1$
		}
		if (accept("(")) { //$NON-NLS-1$
			Node node = or();
			expect(")"); //$NON-NLS-1$
			return node;
		}
		Node node = new Node();
		node.field = field();
		node.op = next().toUpperCase(Locale.ENGLISH);
		if (node.op.equals("NOT")) { //$NON-NLS-1$
			expect("IN"); //$NON-NLS-1$
			node.op = "NOT IN"; //$NON-NLS-1$
		}
		if (node.op.endsWith("IN")) { //$NON-NLS-1$
			expect("("); //$NON-NLS-1$
			do {
				node.values.add(value());
			} while (accept(",")); //$NON-NLS-1$
			expect(")"); //$NON-NLS-1$
		} else if (List.of("=", "<>", ">", "<", ">=", "<=", "CONTAINS").contains(node.op)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			node.values.add(value());
		} else {
			throw new IllegalArgumentException("TF51005: Unknown operator " + node.op); //$NON-NLS-1$
		}
		return node;
	}

	private Object value() {
		String token = next();
		if (token.startsWith("'")) { //$NON-NLS-1$
			return token.substring(1, token.length() - 1).replace("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (token.startsWith("@")) { //$NON-NLS-1$
			return new StringBuilder(token.toLowerCase(Locale.ENGLISH)); // a macro, resolved at evaluation
		}
		if (token.matches("-?\\d+(\\.\\d+)?")) { //$NON-NLS-1$
			return Double.valueOf(token);
		}
		throw new IllegalArgumentException("TF51005: Unexpected value " + token); //$NON-NLS-1$
	}

	/**
	 * Whether a row satisfies the WHERE clause. The lookup answers a field value by name (with a
	 * "Source."/"Target." prefix in link statements); macros are @project and @me.
	 */
	public boolean matches(Function<String, Object> lookup, Map<String, String> macros) {
		return where == null || eval(where, lookup, macros);
	}

	private boolean eval(Node node, Function<String, Object> lookup, Map<String, String> macros) {
		switch (node.op) {
		case "AND": //$NON-NLS-1$
			return eval(node.left, lookup, macros) && eval(node.right, lookup, macros);
		case "OR": //$NON-NLS-1$
			return eval(node.left, lookup, macros) || eval(node.right, lookup, macros);
		case "NOT": //$NON-NLS-1$
			return !eval(node.left, lookup, macros);
		default:
		}
		Object actual = lookup.apply(node.field);
		boolean any = false;
		for (Object v : node.values) {
			Object expected = v instanceof StringBuilder ? macros.get(v.toString()) : v;
			int c = compare(actual, expected);
			switch (node.op) {
			case "=": //$NON-NLS-1$
			case "IN": //$NON-NLS-1$
			case "NOT IN": //$NON-NLS-1$
				any |= c == 0;
				break;
			case "<>": //$NON-NLS-1$
				return c != 0;
			case ">": //$NON-NLS-1$
				return c != Integer.MIN_VALUE && c > 0;
			case "<": //$NON-NLS-1$
				return c != Integer.MIN_VALUE && c < 0;
			case ">=": //$NON-NLS-1$
				return c != Integer.MIN_VALUE && c >= 0;
			case "<=": //$NON-NLS-1$
				return c != Integer.MIN_VALUE && c <= 0;
			default: // CONTAINS
				return actual != null && expected != null && actual.toString().toLowerCase(Locale.ENGLISH)
						.contains(expected.toString().toLowerCase(Locale.ENGLISH));
			}
		}
		return node.op.equals("NOT IN") ? !any : any; //$NON-NLS-1$
	}

	/** Compares a field value with a literal; Integer.MIN_VALUE when they cannot be ordered. */
	public static int compare(Object actual, Object expected) {
		String a = actual == null ? "" : actual.toString(); //$NON-NLS-1$
		String e = expected == null ? "" : expected.toString(); //$NON-NLS-1$
		try {
			if (actual instanceof Number || expected instanceof Number && a.length() > 0) {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(e));
			}
			if (actual instanceof Date) {
				return ((Date) actual).compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(e)); //$NON-NLS-1$
			}
		} catch (NumberFormatException | ParseException ex) {
			return Integer.MIN_VALUE;
		}
		if (a.length() == 0 || e.length() == 0) {
			return a.length() == e.length() ? 0 : Integer.MIN_VALUE;
		}
		return a.compareToIgnoreCase(e);
	}

	/** Orders rows by the ORDER BY fields (System.Id when there are none). */
	public int order(Function<String, Object> left, Function<String, Object> right) {
		List<String> keys = orderBy.isEmpty() ? List.of("System.Id") : orderBy; //$NON-NLS-1$
		for (int i = 0; i < keys.size(); i++) {
			int c = compare(left.apply(keys.get(i)), right.apply(keys.get(i)));
			if (c == Integer.MIN_VALUE) {
				c = 0;
			}
			if (c != 0) {
				return i < descending.size() && descending.get(i) ? -c : c;
			}
		}
		return 0;
	}
}
