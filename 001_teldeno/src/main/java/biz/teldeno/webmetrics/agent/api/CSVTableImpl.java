package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.CSVTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A CSV table read whole from a stream. The first row names the columns; every later row is a map
 * from column name to value. Values may be quoted ("a, b", with "" for a quote inside), and a
 * quoted value may span lines. Blank lines are skipped.
 */
public class CSVTableImpl implements CSVTable {

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private final Random random = new Random();

	public CSVTableImpl(InputStream input) throws IOException {
		this(input, false);
	}

	/**
	 * @param singleColumn every line is one value of the single column named by the first line,
	 * commas included
	 */
	public CSVTableImpl(InputStream input, boolean singleColumn) throws IOException {
		Reader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		List<String> header = null;
		List<String> record;
		while ((record = singleColumn ? readLine(reader) : readRecord(reader)) != null) {
			// A blank line reads as one empty value, and so does a line holding only two quote
			// marks; both are skipped.
			if (record.size() == 1 && record.get(0).isEmpty()) {
				continue;
			}
			if (header == null) {
				header = record;
				// A byte order mark at the start of the file is not part of the first name.
				if (header.get(0).startsWith("\uFEFF")) {
					header.set(0, header.get(0).substring(1));
				}
				continue;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			// Short records leave the missing columns out and extra values are dropped. Example:
			// header a,b with record 1,2,3 gives {a=1, b=2}; record 1 gives {a=1}. A repeated
			// column name keeps the later value.
			for (int i = 0; i < header.size() && i < record.size(); i++) {
				row.put(header.get(i), record.get(i));
			}
			// Rows are read-only, so scripts sharing one cached table cannot change them.
			rows.add(Collections.unmodifiableMap(row));
		}
	}

	private static List<String> readLine(Reader reader) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		// A last line without a newline is still returned; null only when nothing is left.
		if (c == -1 && line.length() == 0) {
			return null;
		}
		// A CR before the LF is dropped.
		if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
			line.setLength(line.length() - 1);
		}
		List<String> record = new ArrayList<String>();
		record.add(line.toString());
		return record;
	}

	/**
	 * Reads one record, or returns null at the end of the input.
	 */
	private static List<String> readRecord(Reader reader) throws IOException {
		List<String> record = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = reader.read()) != -1) {
			any = true;
			if (quoted) {
				if (c == '"') {
					// Looks one character ahead; reset puts it back unless it is a second quote.
					reader.mark(1);
					int next = reader.read();
					if (next == '"') {
						value.append('"');
					} else {
						quoted = false;
						// At the end of input there is nothing to put back.
						if (next != -1) {
							reader.reset();
						}
					}
				} else {
					value.append((char) c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				record.add(value.toString());
				value.setLength(0);
			} else if (c == '\n') {
				break;
			} else if (c != '\r') {
				value.append((char) c);
			}
		}
		// Input ending right after a newline gives null, not an extra empty record.
		if (!any) {
			return null;
		}
		record.add(value.toString());
		return record;
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public Map<String, String> get(int row) {
		return rows.get(row);
	}

	/**
	 * Returns any one row, or null for a table without rows.
	 */
	@Override
	public Map<String, String> random() {
		if (rows.isEmpty()) {
			return null;
		}
		return rows.get(random.nextInt(rows.size()));
	}
}
