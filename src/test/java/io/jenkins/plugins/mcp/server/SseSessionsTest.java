/*
 * Checks that SseSessions closes a session whose keep-alive ping cannot be written within the
 * write timeout. A minimal provider only captures the factory SseSessions puts on it. A session is
 * created through that factory over a transport whose send sleeps for a minute, and with a 50 ms
 * interval and a 200 ms timeout the transport's close must be called within ten seconds.
 */
package io.jenkins.plugins.mcp.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

class SseSessionsTest {

    @Test
    void closesASessionWhosePingIsNotWrittenInTime() throws Exception {
        // Holds the factory SseSessions gives the provider; calling it plays the part of a client
        // opening a stream.
        AtomicReference<McpServerSession.Factory> factory = new AtomicReference<>();
        SseSessions sessions = new SseSessions(new McpServerTransportProvider() {
            @Override
            public void setSessionFactory(McpServerSession.Factory sessionFactory) {
                factory.set(sessionFactory);
            }

            @Override
            public Mono<Void> notifyClients(String method, Object params) {
                return Mono.empty();
            }

            @Override
            public Mono<Void> closeGracefully() {
                return Mono.empty();
            }
        });
        // This inner factory builds the real session. Creating through the captured factory lets
        // SseSessions record it.
        sessions.setSessionFactory(transport -> new McpServerSession("stuck", Duration.ofMinutes(1), transport, null,
                Map.of(), Map.of()));

        CountDownLatch closed = new CountDownLatch(1);
        factory.get().create(new McpServerTransport() {
            @Override
            public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
                // A write that never finishes, until the eviction interrupts it.
                return Mono.fromRunnable(() -> {
                    try {
                        Thread.sleep(60_000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag once the sleep is interrupted.
                        Thread.currentThread().interrupt();
                    }
                });
            }

            @Override
            public Mono<Void> closeGracefully() {
                return Mono.empty();
            }

            @Override
            public void close() {
                // The only signal the test waits for: the session's transport was closed.
                closed.countDown();
            }

            @Override
            public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
                return null;
            }
        });
        // The creation registered the session, and taking it matches what doFilter does after
        // service.
        assertNotNull(sessions.takeCreatedSession());

        sessions.startKeepAlive(Duration.ofMillis(50), Duration.ofMillis(200));
        try {
            assertTrue(closed.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the keep-alive schedule from outliving the test, even when
            // the wait fails.
            sessions.stopKeepAlive();
        }
    }
}
