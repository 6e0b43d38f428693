/*
 * The plugin's start. An initializer registers this extension as a servlet filter, which answers MCP
 * clients under the Jenkins context path: Streamable HTTP at /mcp-server/mcp, and SSE at
 * /mcp-server/sse with messages posted to /mcp-server/message. The first such request builds one MCP
 * server per transport, both with the tools of every McpServerExtension and the admin's instructions.
 * Every other request goes on down the chain.
 */
package io.jenkins.plugins.mcp.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.init.Initializer;
import hudson.util.PluginServletFilter;

import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jenkins.util.SystemProperties;

import lombok.extern.slf4j.Slf4j;

import org.kohsuke.stapler.export.DataWriter;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.export.Flavor;
import org.kohsuke.stapler.export.ModelBuilder;
import org.kohsuke.stapler.export.NamedPathPruner;

/**
 * Serves the MCP tools over Streamable HTTP and SSE.
 */
@Extension
@Slf4j
public class Endpoint implements Filter {
    /**
     * Each path is compared for exact equality after the context path is stripped, so a trailing
     * slash makes a request miss the match and go down the chain. The same constants are also
     * given to the providers in start, so changing one changes both the filter match and what the
     * providers answer or advertise.
     */
    static final String MCP_PATH = "/mcp-server/mcp";
    static final String SSE_PATH = "/mcp-server/sse";
    static final String MESSAGE_PATH = "/mcp-server/message";

    /** How often SSE sessions are pinged, and how long a ping may take to be written. */
    static final Duration SSE_KEEP_ALIVE_INTERVAL = Duration.ofMillis(
            SystemProperties.getInteger(Endpoint.class.getName() + ".sseKeepAliveIntervalMillis", 30_000));
    /**
     * Both durations are read once, when Endpoint is initialized, from system properties named
     * after this class, with defaults of 30000 and 10000 ms. A property set after that has no
     * effect, which is why the test sets its interval first. start passes both to
     * SseSessions.startKeepAlive.
     */
    static final Duration SSE_WRITE_TIMEOUT = Duration.ofMillis(
            SystemProperties.getInteger(Endpoint.class.getName() + ".sseWriteTimeoutMillis", 10_000));

    /**
     * One shared Jackson mapper does three jobs: it converts tool arguments to parameter types,
     * turns results into structured content, and writes the text of results that are not exported
     * beans.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Null until the first MCP request builds the servers. */
    volatile HttpServletStreamableServerTransportProvider httpServletStreamableServerTransportProvider;
    /**
     * This field is not volatile. Each MCP request goes through the synchronized start before it
     * reads the field, and that lock makes the write in start visible.
     */
    private HttpServletSseServerTransportProvider httpServletSseServerTransportProvider;
    /**
     * A non-null value means start finished. It is assigned last, so the guard in start skips the
     * build only once both servers exist. doFilter also asks it for the session the SSE provider
     * created during service.
     */
    private SseSessions sseSessions;

    @Initializer
    public static void init() {
        // lookupFirst returns the instance Jenkins created from @Extension, so the registered
        // filter is the same object whose fields hold the servers.
        PluginServletFilter.addFilter(ExtensionList.lookupFirst(Endpoint.class));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Stripping the context path makes the match work at any mount point. For example, with
        // context /jenkins and URI /jenkins/mcp-server/sse, path is /mcp-server/sse. getRequestURI
        // leaves out the query string, so a sessionId parameter on message posts does not affect
        // the match.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        if (!path.equals(MCP_PATH) && !path.equals(SSE_PATH) && !path.equals(MESSAGE_PATH)) {
            chain.doFilter(request, response);
            return;
        }
        // The first MCP request builds the servers, and its context path becomes part of the SSE
        // message URL. Later calls still take the lock but return at once.
        start(req.getContextPath());
        if (path.equals(MCP_PATH)) {
            httpServletStreamableServerTransportProvider.service(request, response);
            return;
        }
        // Both the SSE stream GET and the message POST reach this call.
        httpServletSseServerTransportProvider.service(request, response);
        // The provider built a session when it opened a stream; it is forgotten when the stream ends.
        SseSessions.Session session = sseSessions.takeCreatedSession();
        if (session != null) {
            // getAsyncContext needs the request to already be in async mode, which the provider
            // entered when it opened the stream. Completion, timeout and error all end the stream,
            // and each one closes the session so SseSessions stops pinging it. onStartAsync does
            // nothing.
            req.getAsyncContext().addListener(new AsyncListener() {
                @Override
                public void onComplete(AsyncEvent event) {
                    sseSessions.close(session);
                }

                @Override
                public void onTimeout(AsyncEvent event) {
                    sseSessions.close(session);
                }

                @Override
                public void onError(AsyncEvent event) {
                    sseSessions.close(session);
                }

                @Override
                public void onStartAsync(AsyncEvent event) {}
            });
        }
    }

    /**
     * Builds both servers once. The SSE endpoint event names the message URL under the context path, so
     * it works when Jenkins is not served at the root.
     */
    private synchronized void start(String contextPath) {
        // Because sseSessions is set last, an exception partway through leaves it null, and the
        // next request runs the whole build again.
        if (sseSessions != null) {
            return;
        }
        // Tools and instructions are read only here, so instructions changed after the first MCP
        // request do not reach these servers.
        List<SyncToolSpecification> tools = tools();
        String instructions = McpServerConfiguration.get().instructionsForServer();
        // The Streamable provider stays in a local variable and is published to the field only
        // after its server is built, so the field never holds a provider without a server.
        var streamable = HttpServletStreamableServerTransportProvider.builder().mcpEndpoint(MCP_PATH).build();
        build(McpServer.sync(streamable), tools, instructions);
        httpServletSseServerTransportProvider = HttpServletSseServerTransportProvider.builder()
                .baseUrl(contextPath)
                .sseEndpoint(SSE_PATH)
                .messageEndpoint(MESSAGE_PATH)
                .build();
        // The SSE server is built on SseSessions rather than on the provider directly. SseSessions
        // puts its own session factory on the provider, which lets it see each session created,
        // hand it to doFilter and ping it.
        var sessions = new SseSessions(httpServletSseServerTransportProvider);
        build(McpServer.sync(sessions), tools, instructions);
        sessions.startKeepAlive(SSE_KEEP_ALIVE_INTERVAL, SSE_WRITE_TIMEOUT);
        httpServletStreamableServerTransportProvider = streamable;
        sseSessions = sessions;
    }

    /**
     * Both servers get the same tool specifications. Building the server attaches it to its
     * transport provider, so the returned server object is not kept.
     */
    private static void build(McpServer.SyncSpecification<?> spec, List<SyncToolSpecification> tools, String instructions) {
        spec.capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .instructions(instructions)
                .tools(tools)
                // Tools run on the request thread, which carries the caller's rights.
                .immediateExecution(true)
                .build();
    }

    /** A tool for each {@code @Tool} method of every extension. */
    private static List<SyncToolSpecification> tools() {
        // For each registered extension, every public method (getMethods includes inherited ones)
        // with @Tool becomes one tool named after the method. Two methods with the same name are
        // both added.
        List<SyncToolSpecification> tools = new ArrayList<>();
        for (McpServerExtension extension : ExtensionList.lookup(McpServerExtension.class)) {
            for (Method method : extension.getClass().getMethods()) {
                Tool tool = method.getAnnotation(Tool.class);
                if (tool != null) {
                    // The handler captures the extension and method and ignores the exchange; only
                    // the request's arguments reach call.
                    tools.add(new SyncToolSpecification(describe(method, tool),
                            (exchange, request) -> call(extension, method, tool, request.arguments())));
                }
            }
        }
        return tools;
    }

    private static McpSchema.Tool describe(Method method, Tool tool) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            ToolParam param = parameter.getAnnotation(ToolParam.class);
            Map<String, Object> property = new LinkedHashMap<>();
            property.put("type", jsonType(parameter.getType()));
            if (param != null) {
                property.put("description", param.description());
            }
            properties.put(parameter.getName(), property);
            if (param == null || param.required()) {
                required.add(parameter.getName());
            }
        }
        // Only readOnlyHint and destructiveHint are carried over; title and the other hints are
        // null.
        return McpSchema.Tool.builder()
                .name(method.getName())
                .description(tool.description())
                .inputSchema(new McpSchema.JsonSchema("object", properties, required, null, null, null))
                .annotations(new McpSchema.ToolAnnotations(null, tool.annotations().readOnlyHint(),
                        tool.annotations().destructiveHint(), null, null, null))
                .build();
    }

    /**
     * Mapping: Boolean/boolean gives boolean; Integer, Long, int and long give integer; any other
     * Number subclass or primitive (double, float, short, byte, char) gives number; everything
     * else, including String, enums and collections, gives string.
     */
    private static String jsonType(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        if (type == Integer.class || type == Long.class || type == int.class || type == long.class) {
            return "integer";
        }
        return Number.class.isAssignableFrom(type) || type.isPrimitive() ? "number" : "string";
    }

    /** Invokes the tool; an exception from it, or a bad argument, becomes an error result with its message. */
    private static McpSchema.CallToolResult call(Object extension, Method method, Tool tool, Map<String, Object> arguments) {
        try {
            Parameter[] parameters = method.getParameters();
            Object[] values = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                // A missing argument, or a null argument map, is looked up as null. Jackson
                // converts each value to the parameter type; for example, 31 becomes an Integer. A
                // value it cannot convert throws IllegalArgumentException, which ends in the
                // generic catch as an error result.
                Object argument = arguments == null ? null : arguments.get(parameters[i].getName());
                values[i] = MAPPER.convertValue(argument, parameters[i].getType());
            }
            // Reflection wraps anything the tool throws in InvocationTargetException. It is
            // unwrapped below so the client sees the tool's own message.
            Object result = method.invoke(extension, values);
            // Text content is always added; structured content is added only when the tool asks
            // for it. The tests read both.
            var answer = McpSchema.CallToolResult.builder().addTextContent(toJson(result, tool.defaultTree()));
            if (tool.structuredOutput()) {
                // Converting to Object turns a record into a Map, so scanMultibranchPipeline's
                // structured content has a status key.
                answer.structuredContent(MAPPER.convertValue(result, Object.class));
            }
            return answer.build();
        } catch (InvocationTargetException e) {
            return error(e.getCause());
        } catch (Exception e) {
            // This catches reflective access failures, conversion failures and IOException from
            // toJson.
            return error(e);
        }
    }

    private static McpSchema.CallToolResult error(Throwable e) {
        // The failure is logged only at debug level. The client receives the message, or the
        // exception's toString when the message is null, for example
        // "java.lang.NullPointerException".
        log.debug("MCP tool call failed", e);
        return McpSchema.CallToolResult.builder()
                .addTextContent(Objects.requireNonNullElse(e.getMessage(), e.toString()))
                .isError(true)
                .build();
    }

    /** Exported beans, alone or in a list, go through the export model limited to the tree; the rest through Jackson. */
    static String toJson(Object value, String tree) throws IOException {
        // A List is checked item by item; any other value is checked as a one-item list. The
        // export path runs only when every item is non-null and its class has @ExportedBean. A
        // null value, an empty list, or a mix of beans and other objects is written by Jackson
        // instead, so null becomes "null".
        List<?> items = value instanceof List<?> list ? list : Collections.singletonList(value);
        boolean exported = !items.isEmpty()
                && items.stream().allMatch(item -> item != null && item.getClass().isAnnotationPresent(ExportedBean.class));
        if (!exported) {
            return MAPPER.writeValueAsString(value);
        }
        StringWriter out = new StringWriter();
        DataWriter writer = Flavor.JSON.createDataWriter(value, out);
        // Only a List is wrapped in a JSON array; a single bean is written as one object.
        if (value instanceof List) {
            writer.startArray();
        }
        for (Object item : items) {
            writeBean(item, tree, writer);
        }
        if (value instanceof List) {
            writer.endArray();
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeBean(T bean, String tree, DataWriter writer) throws IOException {
        // The unchecked cast is needed because getClass returns Class<? extends T>. A new
        // ModelBuilder and a new pruner built from the same tree are made for each bean.
        new ModelBuilder().get((Class<T>) bean.getClass()).writeTo(bean, new NamedPathPruner(tree), writer);
    }
}
