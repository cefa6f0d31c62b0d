package com.zenvevia.amp.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The tables of a content folder. Each table is one file "<Table>.json":
 * {"Rows":[{...,"Revision":n}], "Deleted":[{"Id":id,"Revision":n}]}; a missing file is an empty table.
 * Files are read on every call, so edits made while the server runs are served at once.
 */
public class ContentStore {

	private final File folder;

	public ContentStore(File folder) {
		this.folder = folder;
	}

	public File getFolder() {
		return folder;
	}

	/** Name of the id field of a table's rows */
	public static String idField(String table) {
		return table.equalsIgnoreCase("ItemKeywords") ? "ID" : "Id";
	}

	/** Name of the revision field of a table's rows */
	public static String revisionField(String table) {
		return table.equalsIgnoreCase("ItemLocation") ? "RevisionNumber" : "Revision";
	}

	public synchronized List<Map<String, Object>> rows(String table) {
		return list(read(table), "Rows");
	}

	/** Entries {"Id":id,"Revision":n} of the rows deleted from the table */
	public synchronized List<Map<String, Object>> deleted(String table) {
		return list(read(table), "Deleted");
	}

	public static long number(Map<String, Object> row, String field) {
		Object value = row.get(field);
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String && !((String) value).isEmpty())
			return Long.parseLong((String) value);
		return 0;
	}

	public static long revision(String table, Map<String, Object> row) {
		return number(row, revisionField(table));
	}

	/** The highest revision in the table, counting deletions */
	public synchronized long maxRevision(String table) {
		long max = 0;
		for (Map<String, Object> row : rows(table))
			max = Math.max(max, revision(table, row));
		for (Map<String, Object> gone : deleted(table))
			max = Math.max(max, number(gone, "Revision"));
		return max;
	}

	/**
	 * Adds the row, or changes the fields it gives of the row with its id, and gives the row the table's
	 * next revision.
	 */
	public synchronized void putRow(String table, Map<String, Object> row) {
		Map<String, Object> data = read(table);
		long revision = maxRevision(table) + 1;
		long id = number(row, idField(table));
		Map<String, Object> copy = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> rows = list(data, "Rows");
		for (Map<String, Object> r : rows) {
			if (number(r, idField(table)) == id)
				copy.putAll(r);
		}
		copy.putAll(row);
		copy.put(revisionField(table), revision);
		rows.removeIf(r -> number(r, idField(table)) == id);
		rows.add(copy);
		list(data, "Deleted").removeIf(d -> number(d, "Id") == id);
		write(table, data);
	}

	/** Removes the row and records its deletion under the table's next revision. */
	public synchronized void deleteRow(String table, long id) {
		Map<String, Object> data = read(table);
		long revision = maxRevision(table) + 1;
		list(data, "Rows").removeIf(r -> number(r, idField(table)) == id);
		Map<String, Object> gone = new LinkedHashMap<String, Object>();
		gone.put("Id", id);
		gone.put("Revision", revision);
		list(data, "Deleted").add(gone);
		write(table, data);
	}

	private File file(String table) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().equalsIgnoreCase(table + ".json"))
					return f;
			}
		}
		return new File(folder, table + ".json");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> read(String table) {
		File file = file(table);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (file.isFile()) {
			try {
				data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("can't read " + file, e);
			}
		}
		list(data, "Rows");
		list(data, "Deleted");
		return data;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> data, String key) {
		Object value = data.get(key);
		if (!(value instanceof List)) {
			value = new ArrayList<Object>();
			data.put(key, value);
		}
		return (List<Map<String, Object>>) value;
	}

	private void write(String table, Map<String, Object> data) {
		try {
			Files.write(file(table).toPath(), Json.writeTable(data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("can't write table " + table, e);
		}
	}

	/** Copies a content folder (for example the sample) so a test can change its copy. */
	public static void copy(File from, File to) throws IOException {
		Path source = from.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
