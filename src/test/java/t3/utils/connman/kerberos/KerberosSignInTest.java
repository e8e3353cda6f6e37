/*
 * Starts an in-process Kerby KDC over TCP only, creates two principals, and checks that the first
 * connection's Kerberos credential still signs in as its own principal after the second
 * connection's credential has been made. The JDK is pointed at the KDC's krb5.conf and given a
 * JAAS configuration with a Kerberos login entry before any login runs.
 */
package t3.utils.connman.kerberos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.KerberosSubjectProvider;
import com.mongodb.MongoCredential;
import com.mongodb.SubjectProvider;

import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.connman.mongodb.auth.MongoAuthenticator;

/** Kerberos sign-ins of two connections against a KDC on a loopback port, each as its own user. */
class KerberosSignInTest {

	@TempDir
	Path kdcDir;

	private static ConnectionSettings kerberos(String user, String password) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setAuthenticationMode(AuthMechanism.KERBEROS);
		settings.setUsername(user);
		settings.setPassword(password.toCharArray(), true);
		return settings;
	}

	@Test
	void firstConnectionSignsInAgainAsItsOwnUser() throws Exception {
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(kdcDir.toFile());
		// With UDP off, the KDC listens and its krb5.conf points clients over TCP only.
		kdc.setAllowUdp(false);
		kdc.init();
		kdc.start();
		try {
			kdc.createPrincipal("alice", "alice-secret");
			kdc.createPrincipal("bob", "bob-secret");
			// Read when the first Kerberos login loads the JDK's Kerberos configuration.
			System.setProperty("java.security.krb5.conf", kdcDir.resolve("krb5.conf").toString());
			// Only the JGSS initiate entry is answered, with Krb5LoginModule required and no
			// options; every other login name gets null.
			Configuration.setConfiguration(new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return !name.equals("com.sun.security.jgss.krb5.initiate") ? null : new AppConfigurationEntry[] {
							new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", LoginModuleControlFlag.REQUIRED, Map.of()) };
				}
			});
			MongoClientBuilder.getInstance();
			MongoCredential alice = MongoAuthenticator.createCredential(kerberos("alice", "alice-secret"));
			// The second credential is made and dropped; it only has to exist before the first
			// user's login is checked.
			MongoAuthenticator.createCredential(kerberos("bob", "bob-secret"));

			// alice's next login, through the credential's subject provider or else the driver's default one.
			SubjectProvider login = alice.getMechanismProperty("JAVA_SUBJECT_PROVIDER", new KerberosSubjectProvider());
			// The login must yield exactly the first principal in the KDC's realm, not the second.
			assertEquals(Set.of(new KerberosPrincipal("alice@EXAMPLE.COM")), login.getSubject().getPrincipals(KerberosPrincipal.class));
		} finally {
			// Stopped in finally so a failed assertion still shuts the KDC down.
			kdc.stop();
		}
	}
}
