package t3.utils.system;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import org.pmw.tinylog.Logger;

import app.utils.PlatformUtils;

/**
 * Small operating-system look-ups.
 */
public final class GenericUtils {

	/** Where group policies put the program's settings in the Windows registry. */
	static final String POLICY_KEY = "SOFTWARE\\Policies\\AcmeWorkbench";

	private GenericUtils() {
	}

	/**
	 * A text value of the program's group-policy key in the Windows registry (machine first, then
	 * user); null elsewhere or when it is not set.
	 */
	public static String readRegistryValue(String name) {
		if (!PlatformUtils.isWindows()) {
			return null;
		}
		// The machine root is tried first, so a machine-wide policy wins over the user's value of
		// the same name.
		for (WinReg.HKEY root : new WinReg.HKEY[] { WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER }) {
			try {
				if (Advapi32Util.registryValueExists(root, POLICY_KEY, name)) {
					return Advapi32Util.registryGetStringValue(root, POLICY_KEY, name);
				}
			} catch (RuntimeException e) {
				Logger.debug(e, "Cannot read the registry value {}", name);
			}
		}
		return null;
	}
}
