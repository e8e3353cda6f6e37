package t3.utils.ssh;

/**
 * Whether SSH tunnels can be opened in this program: the SSH library must be present.
 */
public final class SshTool {

	private SshTool() {
	}

	public static boolean isAvailable() {
		try {
			// With initialize false this only checks that the class can be found, without running
			// its static initializers.
			Class.forName("net.schmizz.sshj.SSHClient", false, SshTool.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
