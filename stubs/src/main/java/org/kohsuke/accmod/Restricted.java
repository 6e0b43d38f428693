/* Stand-in for the Jenkins API: marks code that other plugins may not use. */
package org.kohsuke.accmod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Restricted {
    Class<?>[] value();
}
