package app.support.tools;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a support-tool class as a suite of checks, which contains the methods marked with
 * {@link CheckMethod}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckSuite {

	/**
	 * The suite title shown in the check picker.
	 *
	 * @return the title.
	 */
	String title();

	/**
	 * A one line summary of the suite shown in the check picker.
	 *
	 * @return the summary.
	 */
	String summary();

}
