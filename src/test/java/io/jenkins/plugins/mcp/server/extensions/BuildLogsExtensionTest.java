/*
 * Checks how BuildLogsExtension.readLines pages in-memory log texts by skip and limit, comparing
 * whole responses that lines builds.
 */
package io.jenkins.plugins.mcp.server.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.console.AnnotatedLargeText;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class BuildLogsExtensionTest {
    private static final String LOG = IntStream.rangeClosed(1, 150).mapToObj(String::valueOf).collect(Collectors.joining("\n"));

    private static BuildLogsExtension.BuildLogResponse read(Long skip, Integer limit, String... logs) throws Exception {
        List<AnnotatedLargeText<?>> texts = Arrays.stream(logs)
                .<AnnotatedLargeText<?>>map(log -> new AnnotatedLargeText<>(log.getBytes(StandardCharsets.UTF_8)))
                .toList();
        return BuildLogsExtension.readLines(texts, StandardCharsets.UTF_8, skip, limit);
    }

    private static BuildLogsExtension.BuildLogResponse lines(int from, int to, long totalLines) {
        return new BuildLogsExtension.BuildLogResponse(
                IntStream.rangeClosed(from, to).mapToObj(String::valueOf).toList(), totalLines);
    }

    @Test
    void readLinesPagesBySkipAndLimit() throws Exception {
        // With neither set, the last 100 of the 150 lines come back with the full count.
        assertEquals(lines(51, 150, 150), read(null, null, LOG));
        // With a positive limit, the expected count is -1 instead of the total.
        assertEquals(lines(11, 15, -1), read(10L, 5, LOG));
        assertEquals(lines(1, 3, -1), read(null, 3, LOG));
        assertEquals(lines(149, 150, 150), read(-2L, null, LOG));
        assertEquals(lines(148, 150, 150), read(null, -3, LOG));
        assertEquals(lines(149, 150, 150), read(148L, -5, LOG));
        // Each text ends its own line, so "b" and "c" stay apart, and a trailing newline adds no
        // empty line.
        assertEquals(new BuildLogsExtension.BuildLogResponse(List.of("a", "b", "c"), 3), read(null, null, "a\nb", "c\n"));
    }
}
