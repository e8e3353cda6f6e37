package t3.utils.gui.eula;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.pmw.tinylog.Logger;

/**
 * The end user license agreement that ships with the application: the classpath resource
 * {@value #RESOURCE}, whose first line reads "Version: id" and the rest is the text.
 */
public final class EulaRegistry {

	static final String RESOURCE = "t3/utils/gui/eula/eula.txt";
	private static final String VERSION_PREFIX = "Version:";

	private static final EulaRegistry INSTANCE = new EulaRegistry();

	private final EulaVersion currentVersion;
	private final String text;

	/**
	 * A missing or unreadable resource leaves the version unknown and the text empty, and is only
	 * logged, so the start goes on.
	 */
	private EulaRegistry() {
		String content = "";
		try (InputStream in = EulaRegistry.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in != null) {
				content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} else {
				Logger.warn("The license agreement text {} is missing", RESOURCE);
			}
		} catch (IOException e) {
			Logger.error(e, "Cannot read the license agreement text");
		}
		String version = null;
		if (content.startsWith(VERSION_PREFIX)) {
			int end = content.indexOf('\n');
			// "Version: 3\nText" gives the id "3" and the text "Text". trim also drops a trailing
			// '\r', and a file of one line gives an empty text.
			version = (end < 0 ? content : content.substring(0, end)).substring(VERSION_PREFIX.length()).trim();
			content = end < 0 ? "" : content.substring(end + 1);
		}
		// A null version, from a file without the prefix, is a version that is never recognized.
		currentVersion = new EulaVersion(version);
		text = content.strip();
	}

	public static EulaRegistry getInstance() {
		return INSTANCE;
	}

	public EulaVersion getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * The agreement text; empty when the resource is missing.
	 */
	public String getText() {
		return text;
	}
}
