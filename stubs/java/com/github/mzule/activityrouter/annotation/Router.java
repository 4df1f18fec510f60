/*
 * Stand-in for ActivityRouter's @Router, written for this app: not the real library. Marks an
 * activity with the url patterns that open it, e.g. "moment/:momentId".
 */
package com.github.mzule.activityrouter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Router {
  String[] value();
}
