package t3.eldanex.gui.ssh.credentials.model;

/** How an SSH credential signs in: with a password or with a private key. */
public enum SshCredentialMode {
	PASSWORD,
	PRIVATE_KEY
}
