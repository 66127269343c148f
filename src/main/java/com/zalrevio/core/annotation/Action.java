package com.zalrevio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method (JSONArray args, CallbackContext callbackContext) of a
 * {@link com.zalrevio.core.BaseCordovaPlugin} as the handler of the JS action named by value().
 * It is read by reflection at run time, so it must be retained at RUNTIME.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
    String value();
}
