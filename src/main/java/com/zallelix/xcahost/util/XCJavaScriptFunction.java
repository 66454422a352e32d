/*
 * Declares a method annotation with no members, kept in source only, so compiled classes never
 * carry it.
 */
package com.zallelix.xcahost.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface XCJavaScriptFunction {
}
