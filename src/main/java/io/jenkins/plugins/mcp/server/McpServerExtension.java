package io.jenkins.plugins.mcp.server;

import hudson.ExtensionPoint;

/**
 * Extension point for the MCP tools: every public method marked {@link io.jenkins.plugins.mcp.server.annotation.Tool}
 * on an implementation becomes a tool of the {@link Endpoint}.
 */
public interface McpServerExtension extends ExtensionPoint {}
