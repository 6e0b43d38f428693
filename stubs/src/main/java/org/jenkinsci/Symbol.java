/* Stand-in for the Jenkins API: the short name of an extension in configuration as code. */
package org.jenkinsci;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Symbol {
    String[] value();
}
