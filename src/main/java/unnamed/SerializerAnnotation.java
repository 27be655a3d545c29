/*
 * Runtime annotation on classes or fields that names an adapter class and whether null handling is
 * automatic.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface SerializerAnnotation {
    // The adapter class to apply.
    Class<?> value();

    // Defaults to automatic null handling.
    boolean nullSafe() default true;
}
