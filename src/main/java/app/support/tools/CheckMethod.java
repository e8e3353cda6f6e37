package app.support.tools;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a diagnostic method as a selectable check in a support-tool suite.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckMethod {

	/**
	 * The title shown in the check picker.
	 *
	 * @return the title.
	 */
	String title();

	/**
	 * The description shown in the check picker.
	 *
	 * @return the description.
	 */
	String description();

}
