package t3.utils.connman.kerberos;

import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import com.mongodb.KerberosSubjectProvider;
import com.mongodb.SubjectProvider;

/**
 * The JAAS callback handler of Kerberos (GSSAPI) sign-ins: it answers the Kerberos login module
 * with the user name and password of the connection that signs in. It takes effect as the JVM's
 * default handler (security property {@value #PROPERTY}), which the driver's Kerberos login uses.
 * A login through {@link #subjectProvider(String)} is answered for its own principal, any other
 * login for the principal registered last.
 */
public class DefaultCallbackHandler implements CallbackHandler {

	public static final String PROPERTY = "auth.login.defaultCallbackHandler";

	private static final Map<String, char[]> PASSWORDS = new ConcurrentHashMap<>();
	private static volatile String lastPrincipal;
	private static final ThreadLocal<String> SIGNING_IN = new ThreadLocal<>();

	/** Makes this the default handler, unless the JVM was configured with another one. */
	public static void install() {
		if (Security.getProperty(PROPERTY) == null || Security.getProperty(PROPERTY).isEmpty()) {
			Security.setProperty(PROPERTY, DefaultCallbackHandler.class.getCanonicalName());
		}
	}

	/** The password to answer for that principal; an empty password lets the ticket cache decide. */
	public static void register(String principal, char[] password) {
		lastPrincipal = principal;
		if (password == null || password.length == 0) {
			PASSWORDS.remove(principal);
		} else {
			PASSWORDS.put(principal, Arrays.copyOf(password, password.length));
		}
	}

	/** The driver's Kerberos login (it keeps the ticket until it nears expiry), answered for that principal. */
	public static SubjectProvider subjectProvider(String principal) {
		KerberosSubjectProvider provider = new KerberosSubjectProvider();
		return () -> {
			SIGNING_IN.set(principal);
			try {
				return provider.getSubject();
			} finally {
				SIGNING_IN.remove();
			}
		};
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		String principal = SIGNING_IN.get() != null ? SIGNING_IN.get() : lastPrincipal;
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback name) {
				principal = principal != null ? principal : name.getDefaultName();
				name.setName(principal);
			} else if (callback instanceof PasswordCallback password) {
				char[] stored = principal == null ? null : PASSWORDS.get(principal);
				if (stored == null) {
					throw new UnsupportedCallbackException(callback, "No password is set for " + principal);
				}
				password.setPassword(stored);
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
