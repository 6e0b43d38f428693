/*
 * Counts the open streamable MCP sessions by reading the private sessions map of the SDK transport
 * provider through reflection. The field is looked up once, when the class loads. Any failure
 * gives an empty OptionalLong, so callers can leave the metric out.
 */
package io.jenkins.plugins.mcp.server;

import hudson.ExtensionList;

import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.OptionalLong;

import lombok.extern.slf4j.Slf4j;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
@Slf4j
final class StreamableSessionGauge {

    private static final String SESSIONS_FIELD = "sessions";

    /**
     * Null when the lookup failed; activeSessions checks this before any read.
     */
    private static final Field SESSIONS = lookupSessionsField();

    private StreamableSessionGauge() {}

    private static Field lookupSessionsField() {
        try {
            // private field of the SDK holding the active sessions, read via reflection
            Field field = HttpServletStreamableServerTransportProvider.class.getDeclaredField(SESSIONS_FIELD);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.debug("Cannot read streamable session count from the MCP SDK, metric will be omitted", e);
            return null;
        }
    }

    static OptionalLong activeSessions() {
        if (SESSIONS == null) {
            return OptionalLong.empty();
        }
        // The provider instance whose map is read belongs to the Endpoint extension.
        Endpoint endpoint = ExtensionList.lookupFirst(Endpoint.class);
        if (endpoint.httpServletStreamableServerTransportProvider == null) {
            return OptionalLong.empty();
        }
        try {
            Object sessions = SESSIONS.get(endpoint.httpServletStreamableServerTransportProvider);
            // Only a Map gives a count; any other value, including null, falls through to the
            // empty result.
            if (sessions instanceof Map<?, ?> map) {
                return OptionalLong.of(map.size());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.debug("Failed to read the streamable session count", e);
        }
        return OptionalLong.empty();
    }
}
