/* Stand-in for the Jenkins API: the filters that plugins add, which the host runs in front of every request. */
package hudson.util;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginServletFilter implements Filter {
    private static final List<Filter> FILTERS = new CopyOnWriteArrayList<>();

    /**
     * Adds the filter without calling its init method, unlike Jenkins, which initializes a filter
     * that is added while Jenkins is running.
     */
    public static void addFilter(Filter filter) {
        FILTERS.add(filter);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain rest)
            throws IOException, ServletException {
        new FilterChain() {
            private int next;

            @Override
            public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
                if (next < FILTERS.size()) {
                    FILTERS.get(next++).doFilter(request, response, this);
                } else {
                    rest.doFilter(request, response);
                }
            }
        }.doFilter(request, response);
    }
}
