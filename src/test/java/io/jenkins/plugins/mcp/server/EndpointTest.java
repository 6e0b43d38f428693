/*
 * Runs the plugin in an embedded Jetty host at context /jenkins with sample items loaded, and
 * checks through MCP SDK clients both transports, the tool schemas, the results and errors of all
 * seven tools, and how instructions are saved. start sets system properties before Endpoint and
 * the configuration read them, and sets instructions before the first MCP request builds the
 * servers. All tests share one Jenkins and one Streamable client.
 */
package io.jenkins.plugins.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.model.Item;
import hudson.model.TopLevelItem;
import hudson.model.View;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Sample;

/** The plugin in the stand-in host under the context path /jenkins, with the sample, through MCP clients. */
class EndpointTest {
    /**
     * Parses the JSON text that each tool result carries as its first content.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static so that one directory serves all tests. It is handed to Host.start, and the artifact
     * test's symlink points at a file in it, outside the build's artifacts.
     */
    @TempDir
    static Path root;

    private static Server server;
    private static String host;
    private static McpSyncClient client;

    @BeforeAll
    static void start() throws Exception {
        // A 200 ms interval lets the ping test see a ping quickly. Endpoint.class.getName() does
        // not initialize Endpoint, so the property is in place when the static durations are read.
        System.setProperty(Endpoint.class.getName() + ".sseKeepAliveIntervalMillis", "200");
        // A cap of 20 makes the 25-character instructions set below get cut.
        System.setProperty(McpServerConfiguration.class.getName() + ".maxInstructionsLength", "20");
        server = Host.start(root.toFile(), 0, "/jenkins");
        Sample.load(Jenkins.get());
        // host is the server root with a trailing slash. Endpoints are given with a leading
        // /jenkins, and raw URLs append "jenkins/..." without one.
        host = server.getURI().resolve("/").toString();
        // Set before the first MCP request, which builds the servers.
        McpServerConfiguration.get().setInstructions("  " + "x".repeat(25) + " ");
        // This first MCP request builds both servers, using the instructions just set.
        client = streamableClient();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.stop();
    }

    private static McpSyncClient streamableClient() {
        McpSyncClient client = McpClient.sync(
                HttpClientStreamableHttpTransport.builder(host).endpoint("/jenkins/mcp-server/mcp").build()).build();
        client.initialize();
        return client;
    }

    private static McpSchema.CallToolResult call(String tool, Map<String, Object> arguments) {
        return client.callTool(new McpSchema.CallToolRequest(tool, arguments));
    }

    private static String text(McpSchema.CallToolResult result) {
        // Endpoint always puts the text content first, so index 0 is safe for both results and
        // errors.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    private static JsonNode json(McpSchema.CallToolResult result) throws Exception {
        // On failure the assertion message is the tool's error text.
        assertTrue(result.isError() == null || !result.isError(), () -> text(result));
        return MAPPER.readTree(text(result));
    }

    private static String error(McpSchema.CallToolResult result) {
        assertTrue(result.isError());
        return text(result);
    }

    @Test
    void streamableHttpGivesTheInstructionsCutToTheCapAndListsTheTools() {
        // A separate client is used to read the initialize result. The instructions "  " + 25 x +
        // " " are trimmed to 25 x and cut to the cap of 20.
        try (McpSyncClient other = McpClient.sync(
                HttpClientStreamableHttpTransport.builder(host).endpoint("/jenkins/mcp-server/mcp").build()).build()) {
            assertEquals("x".repeat(20), other.initialize().instructions());
            Map<String, McpSchema.Tool> tools = other.listTools().tools().stream()
                    .collect(Collectors.toMap(McpSchema.Tool::name, tool -> tool));
            assertEquals(Set.of("getViews", "getViewJobs", "listBuildArtifacts", "getBuildArtifact",
                    "scanMultibranchPipeline", "getPipelineStages", "getStageLog"), tools.keySet());
            McpSchema.JsonSchema schema = tools.get("getBuildArtifact").inputSchema();
            // offset has a description, so it has @ToolParam, and it is missing here, so its
            // required() is false. The order follows the method's parameters.
            assertEquals(List.of("jobFullName", "relativePath"), schema.required());
            // An Integer or Long parameter maps to "integer".
            assertEquals(Map.of("type", "integer", "description", "Byte offset to start reading from (optional, default: 0)"),
                    schema.properties().get("offset"));
            assertEquals("string", ((Map<?, ?>) schema.properties().get("relativePath")).get("type"));
            // The hints come from @Tool's annotations. scanMultibranchPipeline's destructiveHint
            // may be the default, true.
            assertTrue(tools.get("getViews").annotations().readOnlyHint());
            assertTrue(tools.get("scanMultibranchPipeline").annotations().destructiveHint());
        }
    }

    @Test
    void sseClientUnderAContextPathListsAndCallsTools() throws Exception {
        // The client base URL ends in jenkins, and the message URL comes from the endpoint event,
        // which carries /jenkins from the provider's baseUrl.
        try (McpSyncClient sse = McpClient.sync(HttpClientSseClientTransport.builder(host + "jenkins")
                .sseEndpoint("/jenkins/mcp-server/sse").build()).build()) {
            sse.initialize();
            // The SSE server was built from the same tool list, so it also has seven tools.
            assertEquals(7, sse.listTools().tools().size());
            McpSchema.CallToolResult result = sse.callTool(new McpSchema.CallToolRequest("getViews", Map.of()));
            assertEquals("all", MAPPER.readTree(text(result)).get(0).get("name").asText());
        }
    }

    @Test
    void keepAlivePingReachesTheSseStream() throws Exception {
        // A plain GET opens an SSE stream with no MCP handshake. Keep-alive pings each registered
        // session, so a ping line should arrive within the 200 ms interval.
        HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(host + "jenkins/mcp-server/sse")).build(),
                HttpResponse.BodyHandlers.ofLines());
        try (Stream<String> lines = response.body()) {
            // The timeout is preemptive because anyMatch would block forever on the open stream if
            // no ping came.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertTrue(lines.anyMatch(line -> line.contains("\"method\":\"ping\""))));
        }
    }

    @Test
    void getViewsSkipsViewsTheCallerMayNotRead() throws Exception {
        View hidden = new View("hidden", List.of());
        // The view is denied READ, so only all and main may be listed.
        hidden.getACL().deny(View.READ);
        Jenkins.get().addView(hidden);
        assertEquals(MAPPER.readTree("[{\"name\":\"all\",\"url\":\"view/all/\"},{\"name\":\"main\",\"url\":\"view/main/\"}]"),
                json(call("getViews", Map.of())));
    }

    @Test
    void getViewJobsGivesASortedReadablePageWithTheTreeFieldsOnly() throws Exception {
        // The failed run makes c's color red, and b-secret is denied READ.
        WorkflowJob c = new WorkflowJob("c");
        new WorkflowRun(c, null).setResult(hudson.model.Result.FAILURE);
        WorkflowJob secret = new WorkflowJob("b-secret");
        secret.getACL().deny(Item.READ);
        Jenkins.get().addView(new View("paged", List.<TopLevelItem>of(c, new WorkflowJob("a"), secret, new WorkflowJob("b"))));

        // The readable jobs sorted by name are a, b, c, so skip 1 and limit 2 give b then c.
        JsonNode page = json(call("getViewJobs", Map.of("viewName", "paged", "skip", 1, "limit", 2)));
        assertEquals(2, page.size());
        // b has no builds, so its color is notbuilt and lastBuild is null.
        assertEquals(MAPPER.readTree("{\"name\":\"b\",\"fullName\":\"b\",\"url\":\"job/b/\",\"color\":\"notbuilt\",\"lastBuild\":null}"),
                page.get(0));
        assertEquals("red", page.get(1).get("color").asText());
        List<String> fields = new ArrayList<>();
        page.get(1).get("lastBuild").fieldNames().forEachRemaining(fields::add);
        // The tool's tree limits lastBuild to these three fields.
        assertEquals(Set.of("number", "result", "timestamp"), Set.copyOf(fields));
    }

    @Test
    void listBuildArtifactsGivesPathsSizesAndUrls() throws Exception {
        String url = Jenkins.get().getRootUrl() + "job/app/2/artifact/";
        // Sizes are in bytes; report.txt is 34 because the check mark takes three UTF-8 bytes.
        assertEquals(MAPPER.readTree("{\"buildNumber\":2,\"truncated\":false,\"artifacts\":["
                        + "{\"relativePath\":\"dist/app.bin\",\"fileName\":\"app.bin\",\"size\":5,\"url\":\"" + url + "dist/app.bin\"},"
                        + "{\"relativePath\":\"report.txt\",\"fileName\":\"report.txt\",\"size\":34,\"url\":\"" + url + "report.txt\"}]}"),
                json(call("listBuildArtifacts", Map.of("jobFullName", "app"))));
    }

    @Test
    void getBuildArtifactReadsTextAndBase64ChunksAndRefusesEscapes() throws Exception {
        JsonNode text = json(call("getBuildArtifact", Map.of("jobFullName", "app", "relativePath", "report.txt")));
        assertEquals("Build report\nAll tests passed ✓\n", text.get("content").asText());
        assertEquals("text", text.get("encoding").asText());
        JsonNode binary = json(call("getBuildArtifact", Map.of("jobFullName", "app", "relativePath", "dist/app.bin")));
        assertEquals("base64", binary.get("encoding").asText());
        assertEquals("AAEC/38=", binary.get("content").asText());
        // The chunk ends inside the three bytes of the check mark, which are held back for the next read.
        JsonNode chunk = json(call("getBuildArtifact", Map.of("jobFullName", "app", "relativePath", "report.txt", "limit", 31)));
        assertEquals("Build report\nAll tests passed ", chunk.get("content").asText());
        // "Build report\n" is 13 bytes and "All tests passed " is 17, so 30 bytes are returned,
        // and the next read starts at the check mark.
        assertEquals(30, chunk.get("nextOffset").asLong());

        // A path with a dot segment is refused with the path in the message.
        assertEquals("relativePath must not contain '.' or '..': dist/../report.txt",
                error(call("getBuildArtifact", Map.of("jobFullName", "app", "relativePath", "dist/../report.txt"))));
        WorkflowRun first = Jenkins.get().getItemByFullName("app", WorkflowJob.class).getBuildByNumber(1);
        Files.createDirectories(first.getArtifactsDir().toPath());
        // The link points outside the artifacts directory, so it is reported as not found rather
        // than read.
        Files.createSymbolicLink(first.getArtifactsDir().toPath().resolve("link.txt"), root.resolve("outside.txt"));
        assertEquals("Artifact not found in build #1: link.txt",
                error(call("getBuildArtifact", Map.of("jobFullName", "app", "buildNumber", 1, "relativePath", "link.txt"))));
        assertEquals("Job not found: nope", error(call("getBuildArtifact", Map.of("jobFullName", "nope", "relativePath", "a"))));
    }

    @Test
    void scanMultibranchPipelineQueuesOneScan() throws Exception {
        // The first request schedules a scan; the result also carries structured content because
        // this tool sets structuredOutput.
        McpSchema.CallToolResult scheduled = call("scanMultibranchPipeline", Map.of("jobFullName", "multibranch"));
        assertEquals("SCHEDULED", json(scheduled).get("status").asText());
        assertEquals("SCHEDULED", ((Map<?, ?>) scheduled.structuredContent()).get("status"));
        JsonNode queued = json(call("scanMultibranchPipeline", Map.of("jobFullName", "multibranch")));
        assertEquals("ALREADY_QUEUED", queued.get("status").asText());
        // The repeat request finds the queued scan and reports the same queue id.
        assertEquals(json(scheduled).get("queueId"), queued.get("queueId"));
        assertEquals(Jenkins.get().getRootUrl() + "job/multibranch/indexing/", queued.get("scanUrl").asText());

        WorkflowMultiBranchProject running = Jenkins.get().putItem(new WorkflowMultiBranchProject("running", "git"));
        // A computation that is already building gives ALREADY_RUNNING with a null queueId.
        running.getComputation().setBuilding(true);
        JsonNode busy = json(call("scanMultibranchPipeline", Map.of("jobFullName", "running")));
        assertEquals("ALREADY_RUNNING", busy.get("status").asText());
        assertTrue(busy.get("queueId").isNull());

        assertEquals("Jenkins item 'app' is not a Multibranch Pipeline",
                error(call("scanMultibranchPipeline", Map.of("jobFullName", "app"))));
        Jenkins.get().putItem(new WorkflowMultiBranchProject("locked", "git")).getACL().deny(Item.BUILD);
        // The MCP client sends no credentials, so the caller is anonymous.
        assertEquals("anonymous is missing the Job/Build permission",
                error(call("scanMultibranchPipeline", Map.of("jobFullName", "locked"))));
    }

    /**
     * Maps stage name to stage id for build 1, the finished one.
     */
    private static Map<String, String> stageIds() throws Exception {
        Map<String, String> ids = new HashMap<>();
        json(call("getPipelineStages", Map.of("jobFullName", "pipeline", "buildNumber", 1))).get("stages")
                .forEach(stage -> ids.put(stage.get("name").asText(), stage.get("id").asText()));
        return ids;
    }

    @Test
    void getPipelineStagesGivesStatusesParentsAndErrors() throws Exception {
        JsonNode finished = json(call("getPipelineStages", Map.of("jobFullName", "pipeline", "buildNumber", 1)));
        Map<String, String> names = new HashMap<>();
        // The map is inverted to id → name so that parentId can be printed as a parent name; a
        // stage with no parent prints "null".
        stageIds().forEach((name, id) -> names.put(id, name));
        List<String> stages = new ArrayList<>();
        finished.get("stages").forEach(stage -> stages.add(String.join(" ", stage.get("name").asText(),
                stage.get("type").asText(), String.valueOf(names.get(stage.get("parentId").asText(null))),
                stage.get("status").asText(), stage.get("errorMessage").asText(null))));
        assertEquals(List.of("Checkout STAGE null SUCCESS null", "Test STAGE null UNSTABLE null",
                "unit PARALLEL_BRANCH Test SUCCESS null", "lint PARALLEL_BRANCH Test UNSTABLE null",
                "Deploy STAGE null FAILURE script returned exit code 1", "Cleanup STAGE null SKIPPED null"), stages);
        assertEquals(2000, finished.get("stages").get(0).get("durationMillis").asLong());

        // With no buildNumber the last build is used, and that one is still running.
        JsonNode running = json(call("getPipelineStages", Map.of("jobFullName", "pipeline")));
        assertTrue(running.get("building").asBoolean());
        assertEquals("IN_PROGRESS", running.get("stages").get(0).get("status").asText());
    }

    @Test
    void getStageLogGivesTheLinesOfAStageWithItsBranches() throws Exception {
        // The log of the Test stage includes its two parallel branches' lines.
        JsonNode log = json(call("getStageLog", Map.of("jobFullName", "pipeline", "buildNumber", 1,
                "stageId", stageIds().get("Test"))));
        // totalLines is an exact 3 here, not the -1 that a forward read reports.
        assertEquals(MAPPER.readTree("{\"lines\":[\"Running unit tests\",\"All 42 tests passed\",\"lint: 1 warning\"],"
                + "\"totalLines\":3}"), log);
        assertTrue(error(call("getStageLog", Map.of("jobFullName", "pipeline", "buildNumber", 1, "stageId", "x")))
                .endsWith("has no stage or parallel branch with id 'x'"));
    }

    @Test
    void instructionsAreTrimmedClearedSavedAndRestored() {
        McpServerConfiguration configuration = McpServerConfiguration.get();
        configuration.setInstructions("  Be brief.\n");
        // A fresh configuration reads back the saved value, so this checks both trimming and
        // saving.
        assertEquals("Be brief.", new McpServerConfiguration().getInstructions());
        // A blank value clears the instructions to null, both in memory and when read back.
        configuration.setInstructions("   ");
        assertNull(configuration.getInstructions());
        assertNull(new McpServerConfiguration().getInstructions());
    }
}
