package com.zalrevio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a resource the generated Injector puts into the field: its id when returnId is true
 * (0 when the resource is absent), otherwise its value.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface BindRes {
    String value();

    ResType type();

    boolean returnId() default false;
}
