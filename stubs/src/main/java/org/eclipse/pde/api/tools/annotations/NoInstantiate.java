package org.eclipse.pde.api.tools.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Compile-time stand-in for the Eclipse API-tools annotation of the same name, which the JFace
 * jars carry on some classes (TreeViewer, TableViewer ...) without shipping it. javac needs the
 * class file when a type extends such a class while annotation processing (Lombok) runs.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface NoInstantiate {
}
