/* Stand-in for the Jenkins API: why something was started. */
package hudson.model;

public abstract class Cause {
    /** Started by the current user; the stand-in has no sign-in, so nobody in particular. */
    public static class UserIdCause extends Cause {}
}
