/*
 * Holds one global Jenkins setting, free-form instructions for MCP clients, which
 * GlobalConfiguration loads and saves. The setter normalizes input and saves right away, while
 * instructionsForServer reads the stored text and cuts it to the cap before it reaches clients.
 */
package io.jenkins.plugins.mcp.server;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.Util;

import jenkins.model.GlobalConfiguration;
import jenkins.util.SystemProperties;

import lombok.extern.slf4j.Slf4j;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Global configuration of the MCP server.
 */
@Extension
@Symbol("mcpServer")
@Slf4j
public class McpServerConfiguration extends GlobalConfiguration {
    /**
     * How many characters of admin-supplied {@linkplain #instructions} are sent to
     * MCP clients before the rest is cut off.
     */
    public static final int MAX_INSTRUCTIONS_LENGTH =
            SystemProperties.getInteger(McpServerConfiguration.class.getName() + ".maxInstructionsLength", 10_000);

    /**
     * Always trimmed, and null rather than blank, since every write goes through setInstructions;
     * it may still exceed the cap, because only reads are truncated.
     */
    private String instructions;

    /**
     * Constructs a new instance of the global configuration, loading persisted settings.
     */
    public McpServerConfiguration() {
        // Restores persisted instructions when the extension is created, so get() sees saved
        // values.
        load();
    }

    /**
     * Retrieves the singleton configuration instance.
     */
    public static McpServerConfiguration get() {
        return GlobalConfiguration.all().getInstance(McpServerConfiguration.class);
    }

    /**
     * Returns the admin-supplied guidance for MCP clients.
     *
     * @return the configured instructions, or {@code null} when not set
     */
    public @CheckForNull String getInstructions() {
        return instructions;
    }

    /**
     * Updates the server-level instructions advertised to clients.
     *
     * @param instructions free-form guidance for AI clients; blank input clears the value
     *
     * @see #getInstructions()
     */
    @DataBoundSetter
    public void setInstructions(@CheckForNull String instructions) {
        // For example, "  hi " is stored as "hi" and "   " as null.
        this.instructions = Util.fixEmptyAndTrim(instructions);
        // Each change is persisted at once, with no separate save step.
        save();
    }

    /**
     * Returns the guidance to send to MCP clients.
     *
     * <p>The value is cut to at most {@link #MAX_INSTRUCTIONS_LENGTH} characters; the cap
     * can be raised through a system property.
     */
    @CheckForNull
    /* package */ String instructionsForServer() {
        var text = instructions;
        // With the default cap of 10,000, a 12,000-character text is cut to its first 10,000
        // characters and logged on every call, while null or shorter text passes through
        // unchanged.
        if (text != null && text.length() > MAX_INSTRUCTIONS_LENGTH) {
            log.warn(
                    "MCP server instructions are {} characters long; sending the first {} characters",
                    text.length(),
                    MAX_INSTRUCTIONS_LENGTH);
            return text.substring(0, MAX_INSTRUCTIONS_LENGTH);
        }
        return text;
    }
}
