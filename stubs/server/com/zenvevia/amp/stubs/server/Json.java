package com.zenvevia.amp.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal JSON reading and writing for the content server: objects become LinkedHashMaps, arrays ArrayLists,
 * integral numbers Longs, other numbers Doubles.
 */
public final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	public static Object parse(String text) {
		Json json = new Json(text);
		json.skipSpace();
		Object value = json.value();
		json.skipSpace();
		if (json.pos != text.length())
			throw json.error("trailing characters");
		return value;
	}

	private Object value() {
		skipSpace();
		if (pos >= text.length())
			throw error("unexpected end");
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		case 't':
			return literal("true", Boolean.TRUE);
		case 'f':
			return literal("false", Boolean.FALSE);
		case 'n':
			return literal("null", null);
		default:
			return number();
		}
	}

	private Map<String, Object> object() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		pos++;
		skipSpace();
		if (peek('}'))
			return map;
		do {
			skipSpace();
			String key = string();
			skipSpace();
			expect(':');
			map.put(key, value());
			skipSpace();
		} while (peek(','));
		expect('}');
		return map;
	}

	private List<Object> array() {
		List<Object> list = new ArrayList<Object>();
		pos++;
		skipSpace();
		if (peek(']'))
			return list;
		do {
			list.add(value());
			skipSpace();
		} while (peek(','));
		expect(']');
		return list;
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			// An unknown escape such as \x keeps the character after the backslash, whereas
			// standard JSON rejects it; raw control characters inside a string are also accepted
			// here, which JSON forbids.
			default: sb.append(e);
			}
		}
	}

	private Object number() {
		int start = pos;
		// This scan is looser than JSON's number grammar: a leading plus, leading zeros or stray
		// signs reach Double.valueOf or Long.valueOf, which accept some of these and throw
		// NumberFormatException for others.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String n = text.substring(start, pos);
		if (n.isEmpty())
			throw error("unexpected character");
		if (n.contains(".") || n.contains("e") || n.contains("E"))
			return Double.valueOf(n);
		return Long.valueOf(n);
	}

	private Object literal(String word, Object value) {
		if (!text.startsWith(word, pos))
			throw error("unexpected character");
		pos += word.length();
		return value;
	}

	private boolean peek(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c))
			throw error("expected '" + c + "'");
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + pos);
	}

	/**
	 * The value of a string or number member of a flat JSON object, or null; the name is part of a regex
	 * ("(?i)Id" matches without case).
	 */
	public static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3);
	}

	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
			}
			sb.append('"');
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(e.getKey(), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<Object>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else {
			// NaN and infinite doubles are written as those bare words, which standard JSON does
			// not allow.
			sb.append(value);
		}
	}

	/** Pretty enough for files people edit: one array element or object member per line at the top levels. */
	@SuppressWarnings("unchecked")
	public static String writeTable(Map<String, Object> table) {
		StringBuilder sb = new StringBuilder("{\n");
		boolean first = true;
		for (Map.Entry<String, Object> e : table.entrySet()) {
			if (!first)
				sb.append(",\n");
			first = false;
			sb.append("  ").append(write(e.getKey())).append(": ");
			if (e.getValue() instanceof List && !((List<Object>) e.getValue()).isEmpty()) {
				sb.append("[\n");
				List<Object> list = (List<Object>) e.getValue();
				for (int i = 0; i < list.size(); i++)
					sb.append("    ").append(write(list.get(i))).append(i + 1 < list.size() ? ",\n" : "\n");
				sb.append("  ]");
			} else {
				sb.append(write(e.getValue()));
			}
		}
		return sb.append("\n}\n").toString();
	}
}
