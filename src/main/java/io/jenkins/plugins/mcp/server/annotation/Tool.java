package io.jenkins.plugins.mcp.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link io.jenkins.plugins.mcp.server.McpServerExtension} as an MCP tool named after the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {
    String description();

    /** Export tree that limits how an {@code @ExportedBean} result is written; empty for none. */
    String defaultTree() default "";

    /** Whether the result also goes out as structured content. */
    boolean structuredOutput() default false;

    Annotations annotations() default @Annotations;

    /** MCP tool annotations, with MCP's own defaults. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Annotations {
        boolean readOnlyHint() default false;

        boolean destructiveHint() default true;
    }
}
