/* Stand-in for the Jenkins API: something attached to a model object. */
package hudson.model;

public interface Action {}
