// Stand-in for the host platform's annotation: marks a getter as a stored nested object.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ComplexPropertyAttribute {
    String name() default "";

    String displayName() default "";
}
