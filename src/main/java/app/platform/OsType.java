/*
 * Operating system families returned by Platform.getOsType, with Unknown when none match.
 */
package app.platform;

public enum OsType {
   Windows, Linux, Mac, Unknown;
}
