/* Stand-in for the Jenkins API: an item that Jenkins and its views hold. */
package hudson.model;

public interface TopLevelItem extends Item {}
