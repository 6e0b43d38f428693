/* Stand-in for the Jenkins API: the outcome of a build, best first, with the colour of its ball. */
package hudson.model;

public enum Result {
    SUCCESS("blue"),
    UNSTABLE("yellow"),
    FAILURE("red"),
    NOT_BUILT("notbuilt"),
    ABORTED("aborted");

    final String color;

    Result(String color) {
        this.color = color;
    }

    public boolean isWorseThan(Result that) {
        return compareTo(that) > 0;
    }
}
