/* Stand-in for the Jenkins API: thrown when the caller lacks a permission. */
package hudson.security;

public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
