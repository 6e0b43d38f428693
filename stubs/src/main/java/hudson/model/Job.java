/* Stand-in for the Jenkins API: an item with numbered builds. */
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.kohsuke.stapler.export.Exported;

public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends AbstractItem {
    final List<RunT> builds = new CopyOnWriteArrayList<>();

    protected Job(String name) {
        super(name);
    }

    public RunT getBuildByNumber(int number) {
        return builds.stream().filter(run -> run.getNumber() == number).findFirst().orElse(null);
    }

    @Exported
    public RunT getLastBuild() {
        return builds.isEmpty() ? null : builds.get(builds.size() - 1);
    }

    /** The colour of the last build's result, animated while it runs. */
    @Exported
    public String getColor() {
        RunT last = getLastBuild();
        if (last == null) {
            return "notbuilt";
        }
        return last.isBuilding() ? "notbuilt_anime" : last.getResult().color;
    }
}
