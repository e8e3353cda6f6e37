// Stand-in for the PII scanner library (the maker ships it as a native engine that no registry
// serves): only the members this program calls. Real detection in plain Java (see Detectors), no
// canned answers: e-mail, phone, SSN, card numbers (Luhn), IBAN (mod 97), IPv4/IPv6, MAC, dates,
// and a few field names that name a category by themselves.
package com.studio3t.pii.scanner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Scans records for personal data. Each distinct leaf path of the records gets one finding: an
 * RFC 6901 pointer from the record root in which array indices do not appear (all elements share
 * the array's pointer), with the categories found in any of its values, or none. Thread-safe.
 */
public final class PiiScanner {

	/** What the loaded engine reports about itself. */
	public record EngineInfo(String engineVersion) {
	}

	private static final EngineInfo ENGINE = new EngineInfo("regex-java-1");

	private PiiScanner() {
	}

	/** Loads the engine. The pattern engine needs no native library, so it always loads. */
	public static PiiScanner load() throws PiiScannerUnavailableException {
		try {
			// Touching the detectors builds their patterns once.
			Detectors.forFieldName("");
			return new PiiScanner();
		} catch (RuntimeException | ExceptionInInitializerError e) {
			throw new PiiScannerUnavailableException(PiiScannerUnavailableException.Reason.ENGINE_INIT_FAILED, e);
		}
	}

	public EngineInfo engineInfo() {
		return ENGINE;
	}

	/** Where the native library was loaded from: none, this engine is plain Java. */
	public Optional<Path> nativeLibraryPath() {
		return Optional.empty();
	}

	public ScanReport scan(ScanRequest request) {
		Findings findings = new Findings();
		for (Map<String, Object> record : request.data()) {
			if (record != null) {
				walkMap(record, new StringBuilder(), findings);
			}
		}
		return findings.report();
	}

	/**
	 * Scans a UTF-8 JSON request: {@code {"scanMode":"full","scanType":"regex","data":[{...},...]}}.
	 *
	 * @throws PiiScanException when the request is malformed or names an unknown mode or type.
	 */
	public ScanReport scanJson(byte[] requestUtf8) {
		Findings findings = new Findings();
		ScanMode mode = null;
		ScanType type = null;
		boolean sawData = false;
		try (Reader in = new InputStreamReader(new ByteArrayInputStream(requestUtf8), StandardCharsets.UTF_8);
				JsonReader reader = new JsonReader(in)) {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				switch (name) {
				case "scanMode" -> mode = ScanMode.ofWireId(reader.nextString());
				case "scanType" -> type = ScanType.ofWireId(reader.nextString());
				case "data" -> {
					sawData = true;
					reader.beginArray();
					while (reader.hasNext()) {
						if (reader.peek() != JsonToken.BEGIN_OBJECT) {
							throw new PiiScanException(PiiScanException.Kind.INVALID_REQUEST,
									"Each record must be a JSON object", null);
						}
						walkJson(reader, new StringBuilder(), null, findings);
					}
					reader.endArray();
				}
				default -> reader.skipValue();
				}
			}
			reader.endObject();
			if (reader.peek() != JsonToken.END_DOCUMENT) {
				throw new PiiScanException(PiiScanException.Kind.MALFORMED_REQUEST, "Trailing data after the request", null);
			}
		} catch (IOException | JsonParseException | IllegalStateException | NumberFormatException e) {
			throw new PiiScanException(PiiScanException.Kind.MALFORMED_REQUEST, "The request is not valid JSON", e);
		}
		if (mode == null || type == null || !sawData) {
			throw new PiiScanException(PiiScanException.Kind.INVALID_REQUEST,
					"The request needs a known scanMode, a known scanType and a data array", null);
		}
		return findings.report();
	}

	private static void walkJson(JsonReader reader, StringBuilder path, String fieldName, Findings findings)
			throws IOException {
		switch (reader.peek()) {
		case BEGIN_OBJECT -> {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				int length = path.length();
				appendToken(path, name);
				walkJson(reader, path, name, findings);
				path.setLength(length);
			}
			reader.endObject();
		}
		case BEGIN_ARRAY -> {
			reader.beginArray();
			while (reader.hasNext()) {
				walkJson(reader, path, fieldName, findings);
			}
			reader.endArray();
		}
		case NULL -> {
			reader.nextNull();
			findings.leaf(path.toString(), fieldName, null);
		}
		case BOOLEAN -> findings.leaf(path.toString(), fieldName, String.valueOf(reader.nextBoolean()));
		default -> findings.leaf(path.toString(), fieldName, reader.nextString());
		}
	}

	private static void walkMap(Map<?, ?> map, StringBuilder path, Findings findings) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String name = String.valueOf(entry.getKey());
			int length = path.length();
			appendToken(path, name);
			walkValue(entry.getValue(), path, name, findings);
			path.setLength(length);
		}
	}

	private static void walkValue(Object value, StringBuilder path, String fieldName, Findings findings) {
		if (value instanceof Map<?, ?> map) {
			walkMap(map, path, findings);
		} else if (value instanceof Iterable<?> list) {
			for (Object element : list) {
				walkValue(element, path, fieldName, findings);
			}
		} else if (value instanceof Object[] array) {
			for (Object element : array) {
				walkValue(element, path, fieldName, findings);
			}
		} else {
			findings.leaf(path.toString(), fieldName, value == null ? null : value.toString());
		}
	}

	/** Appends "/" and the key with "~" escaped as "~0" and "/" as "~1". */
	private static void appendToken(StringBuilder path, String key) {
		path.append('/');
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (c == '~') {
				path.append("~0");
			} else if (c == '/') {
				path.append("~1");
			} else {
				path.append(c);
			}
		}
	}

	/** Categories per leaf path, in the order the paths were first seen. */
	private static final class Findings {
		private final Map<String, Set<Category>> byPath = new LinkedHashMap<>();

		void leaf(String path, String fieldName, String text) {
			Set<Category> found = byPath.computeIfAbsent(path, p -> Detectors.newSet());
			Detectors.detect(text, found);
			// A field name counts only for a value that holds something.
			if (text != null && !text.isBlank()) {
				Category hinted = Detectors.forFieldName(fieldName);
				if (hinted != null) {
					found.add(hinted);
				}
			}
		}

		ScanReport report() {
			List<Finding> findings = new ArrayList<>(byPath.size());
			for (Map.Entry<String, Set<Category>> entry : byPath.entrySet()) {
				List<CategoryFinding> categories = new ArrayList<>(entry.getValue().size());
				for (Category category : entry.getValue()) {
					categories.add(new CategoryFinding(category));
				}
				findings.add(new Finding(entry.getKey(), List.copyOf(categories)));
			}
			return new ScanReport(findings);
		}
	}
}
