package t3.utils.policy;

/**
 * Settings that an organisation's administrator fixes for every user of an installation. They are
 * handed to the program as system properties, for example in the launcher's options file:
 * {@code -Dpolicy.disableAiHelper=true} and {@code -Dpolicy.disableUpdateCheck=true}.
 */
public final class AdminPolicy {

	private AdminPolicy() {
	}

	public static boolean isAiHelperDisabled() {
		return Boolean.getBoolean("policy.disableAiHelper");
	}

	public static Boolean isUpdateCheckDisabled() {
		return Boolean.getBoolean("policy.disableUpdateCheck");
	}
}
