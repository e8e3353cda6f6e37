package t3.utils.policy;

/**
 * Settings that an organisation's administrator fixes for every user of an installation. They are
 * handed to the program as system properties, for example in the launcher's options file:
 * {@code -Dpolicy.disableAiHelper=true}, {@code -Dpolicy.disableUpdateCheck=true} and
 * {@code -Dpolicy.disablePasswordReveal=true}.
 */
public final class AdminPolicy {

	private AdminPolicy() {
	}

	public static boolean isAiHelperDisabled() {
		// True only when the property is "true", ignoring case. When it is absent or holds any
		// other value, the feature stays on.
		return Boolean.getBoolean("policy.disableAiHelper");
	}

	public static Boolean isUpdateCheckDisabled() {
		// This is boxed from getBoolean, so it is never null.
		return Boolean.getBoolean("policy.disableUpdateCheck");
	}

	/** True when the show-password buttons of password fields stay disabled. */
	public static boolean isPasswordRevealDisabled() {
		return Boolean.getBoolean("policy.disablePasswordReveal");
	}
}
