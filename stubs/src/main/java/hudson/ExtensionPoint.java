/* Stand-in for the Jenkins API: the marker of a type that extensions implement. */
package hudson;

public interface ExtensionPoint {}
