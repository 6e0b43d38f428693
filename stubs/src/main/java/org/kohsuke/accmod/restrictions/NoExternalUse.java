/* Stand-in for the Jenkins API: the restriction to the plugin's own code. */
package org.kohsuke.accmod.restrictions;

public final class NoExternalUse {}
