package t3.utils.os;

/** A detected operating system version. */
public interface OsVersion {

	/** The version's name, as "Ubuntu 22.04" or "Ventura". */
	String getVersionName();

	/** The operating system and version, for logs and reports. */
	String getOSInfo();
}
