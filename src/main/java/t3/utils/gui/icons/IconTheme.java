package t3.utils.gui.icons;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageUtils;

/**
 * Base of the icon themes: maps every {@link IconKey} to an image path under the theme's icon
 * directory and loads the images from the classpath, one shared Image per path. A key "FooBarBaz"
 * is the image "16x16/Foo-bar-baz.png"; keys written in lower case ("iconObject") keep their name.
 */
public abstract class IconTheme {

	/**
	 * Breaks before an upper-case letter after a lower-case letter or digit, and inside a run of
	 * capitals before its last one: "HTTPServer" splits into "HTTP" and "Server", "Sql2Table" into
	 * "Sql2" and "Table".
	 */
	private static final Pattern WORD_BREAK = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");

	private static final String LIGHT_DIRECTORY = "t3/utils/Icons8/light/";
	private static final String DARK_DIRECTORY = "t3/utils/Icons8/dark/";

	protected final Map<IconKey, String> iconPaths = new EnumMap<>(IconKey.class);

	/**
	 * Runs before the subclass's constructor, so a subclass's getIconDirectory must not depend on
	 * its own instance fields.
	 */
	protected IconTheme() {
		populateIconPaths();
	}

	/**
	 * The folder the paths start with, ending in "/".
	 */
	protected abstract String getIconDirectory();

	protected void populateIconPaths() {
		for (IconKey key : IconKey.values()) {
			iconPaths.put(key, getIconDirectory() + "16x16/" + fileName(key) + ".png");
		}
	}

	static String fileName(IconKey key) {
		String name = key.name();
		if (Character.isLowerCase(name.charAt(0))) {
			return name;
		}
		String[] words = WORD_BREAK.split(name);
		StringBuilder sb = new StringBuilder(words[0]);
		for (int i = 1; i < words.length; i++) {
			// The first word keeps its case and the others are lower-cased: "HTTPServer" becomes
			// "HTTP-server".
			sb.append('-').append(words[i].toLowerCase());
		}
		return sb.toString();
	}

	/**
	 * A forced dark theme takes the dark images for every key.
	 */
	public void applyTweaks() {
		// Only paths under the light directory move over, so running it twice changes nothing
		// more.
		iconPaths.replaceAll((key, path) -> path.startsWith(LIGHT_DIRECTORY) ? DARK_DIRECTORY + path.substring(LIGHT_DIRECTORY.length()) : path);
	}

	public String getIconPath(IconKey key) {
		return iconPaths.get(key);
	}

	public Image getImage(IconKey key) {
		return getIcon(key, true);
	}

	/**
	 * The image of the key. With respectDisabledCheck a missing image gives null (and a warning),
	 * otherwise it is an error.
	 */
	public Image getIcon(IconKey key, boolean respectDisabledCheck) {
		return load(getIconPath(key), respectDisabledCheck);
	}

	/**
	 * The image of a key given by its constant name, or else of an image path.
	 */
	public Image getIconByName(String name, boolean respectDisabledCheck) {
		// A name that is no IconKey constant is used as the image path itself.
		String path = name;
		try {
			path = getIconPath(IconKey.valueOf(name));
		} catch (IllegalArgumentException notAKey) {
			// a path
		}
		return load(path, respectDisabledCheck);
	}

	private static Image load(String path, boolean respectDisabledCheck) {
		// A key without a path gives null, even when a missing image would otherwise be an error.
		if (path == null) {
			return null;
		}
		Image image = ImageUtils.getImage(path);
		if (image == null && !respectDisabledCheck) {
			throw new IllegalArgumentException("Cannot load icon " + path);
		}
		return image;
	}
}
