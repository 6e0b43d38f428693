/* Stand-in for the Jenkins API: a setter that form data binds to. */
package org.kohsuke.stapler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataBoundSetter {}
