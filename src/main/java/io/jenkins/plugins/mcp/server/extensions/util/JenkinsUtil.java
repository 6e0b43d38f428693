package io.jenkins.plugins.mcp.server.extensions.util;

import hudson.model.Job;
import hudson.model.Run;

import java.util.Optional;

import jenkins.model.Jenkins;

/**
 * Lookups shared by the tools.
 */
public final class JenkinsUtil {
    private JenkinsUtil() {}

    /**
     * The build of that number when the number is positive, else the last build; empty when the job is
     * missing or unreadable, or has no such build.
     */
    public static Optional<Run<?, ?>> getBuildByNumberOrLast(String jobFullName, Integer buildNumber) {
        Job<?, ?> job = Jenkins.get().getItemByFullName(jobFullName, Job.class);
        if (job == null) {
            return Optional.empty();
        }
        Run<?, ?> run = buildNumber != null && buildNumber > 0 ? job.getBuildByNumber(buildNumber) : job.getLastBuild();
        return Optional.ofNullable(run);
    }
}
