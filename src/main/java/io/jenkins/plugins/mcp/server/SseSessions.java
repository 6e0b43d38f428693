/*
 * Wraps an MCP transport provider so that every session it builds is registered here, and runs a
 * keep-alive loop that pings the registered sessions and closes any whose ping stays unfinished
 * past a timeout. The wrapped session factory adds each new session to a concurrent set and parks
 * it in a thread-local, where the same thread can collect it with takeCreatedSession. Once
 * startKeepAlive has been called, a single timer thread runs pingAll, which hands the ping sends
 * and the evictions to a separate pool. close, stopKeepAlive and closeGracefully tear this state
 * down, and all other transport calls are forwarded to the delegate unchanged.
 */
package io.jenkins.plugins.mcp.server;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

import reactor.core.publisher.Mono;

/**
 * Tracks the MCP SSE sessions and keeps them alive with periodic pings, closing a session whose
 * ping has not been written within the configured timeout.
 */
@Restricted(NoExternalUse.class)
@Slf4j
final class SseSessions implements McpServerTransportProvider {

    // Type reference for sending the ping request; the ping answer is ignored
    private static final TypeRef<Object> OBJECT_TYPE_REF = new TypeRef<>() {
    };

    /**
     * Underlying MCP transport provider that the calls are forwarded to.
     */
    private final McpServerTransportProvider delegate;

    /**
     * Live sessions, so keep-alive pings only sessions that are still around.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Session built on the current thread, picked up by {@link #takeCreatedSession()}.
     */
    private final ThreadLocal<Session> created = new ThreadLocal<>();
    /**
     * Both executors are null until startKeepAlive and again after stopKeepAlive, and they are
     * read and written under this object's lock.
     */
    private ScheduledExecutorService timer;
    private ExecutorService pingers;

    SseSessions(McpServerTransportProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * Live SSE session, with lifecycle state.
     */
    static final class Session {

        private final McpServerSession session;
        /**
         * Whether the close has happened.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Whether eviction has begun, so a stuck session is evicted only once.
         */
        private final AtomicBoolean evicting = new AtomicBoolean();
        /**
         * Last keep-alive ping - at most one in flight.
         */
        private volatile Future<?> ping;
        /**
         * Set before ping is assigned, and both fields are volatile, so a reader that sees a new
         * ping future also sees its start time.
         */
        private volatile long pingStartedNanos;

        private Session(McpServerSession session) {
            this.session = session;
        }
    }

    /**
     * Wraps the session factory so every session comes out tracked. The tracked session is parked
     * in {@code created} for {@link #takeCreatedSession()}.
     */
    @Override
    public void setSessionFactory(McpServerSession.Factory sessionFactory) {
        // The lambda runs whenever the delegate builds a session. The session is added to the set
        // before it is returned, so the next keep-alive pass can already see it.
        delegate.setSessionFactory(sessionTransport -> {
            McpServerSession session = sessionFactory.create(sessionTransport);
            Session tracked = new Session(session);
            sessions.add(tracked);
            // A session that was not collected by an earlier takeCreatedSession on this thread is
            // overwritten here.
            created.set(tracked);
            return session;
        });
    }

    /**
     * The session most recently built on this thread, or {@code null} when no session was built;
     * the stored session is cleared.
     */
    Session takeCreatedSession() {
        Session session = created.get();
        created.remove();
        return session;
    }

    /**
     * Closes a session. Stops tracking it, cancels its keep-alive ping and closes the underlying MCP
     * session. Idempotent - only the first call actually closes.
     */
    void close(Session session) {
        // The compareAndSet lets the body run once, even when an eviction and a caller close the
        // same session at the same time. A null session is ignored.
        if (session != null && session.closed.compareAndSet(false, true)) {
            sessions.remove(session);
            Future<?> ping = session.ping;
            if (ping != null) {
                ping.cancel(true);
            }
            session.session.close();
        }
    }

    /**
     * Starts the periodic keep-alive pings. A session whose ping has not been written within
     * {@code writeTimeout} is closed.
     *
     * @throws IllegalStateException when {@link #startKeepAlive} was called twice
     */
    synchronized void startKeepAlive(Duration interval, Duration writeTimeout) {
        if (timer != null) {
            throw new IllegalStateException("Keep-alive already started");
        }
        // A single scheduler thread means that two pingAll passes never overlap.
        timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("mcp-sse-keep-alive"));
        // Pings run on a cached-style pool - threads are created on demand, so one blocked ping
        // does not hold up the others
        pingers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                daemonThreads("mcp-sse-ping"));

        // The interval serves as the initial delay and as the gap between the end of one pass and
        // the start of the next; with 30 s, the first pass runs at 30 s. Under 1 ms, toMillis
        // gives 0, and scheduleWithFixedDelay rejects a delay of 0 with IllegalArgumentException.
        long millis = interval.toMillis();
        timer.scheduleWithFixedDelay(() -> pingAll(writeTimeout), millis, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the keep-alive pings.
     */
    synchronized void stopKeepAlive() {
        if (timer != null) {
            // shutdownNow interrupts running pings. Setting both fields to null makes later passes
            // return early and allows startKeepAlive to be called again.
            timer.shutdownNow();
            pingers.shutdownNow();
            timer = null;
            pingers = null;
        }
    }

    /**
     * One pass. Sends a keep-alive ping to every open session without a ping in flight; if the
     * previous ping has not finished within {@code writeTimeout}, evicts the session. Ends quietly
     * on shutdown.
     */
    private void pingAll(Duration writeTimeout) {
        ExecutorService executor;
        // The pool is copied under the lock and then used without it. If stopKeepAlive runs during
        // the loop, submit throws RejectedExecutionException, which is caught below.
        synchronized (this) {
            executor = pingers;
        }
        if (executor == null) {
            return;
        }
        try {
            // The concurrent set can be iterated while sessions are added or removed; a session
            // added during a pass may or may not be visited.
            for (Session session : sessions) {
                Future<?> ping = session.ping;
                // For example, with writeTimeout 10 s and a ping started at t=0 that is still
                // running, a pass at t=12 s evicts the session. The evicting flag makes sure later
                // passes do not queue a second close.
                if (ping != null && !ping.isDone()) {
                    // Previous ping still in flight; evict once it exceeds writeTimeout
                    if (System.nanoTime() - session.pingStartedNanos >= writeTimeout.toNanos()
                            && session.evicting.compareAndSet(false, true)) {
                        log.warn("Closing SSE session {}: keep-alive ping not written after {} ms", session.session.getId(),
                                writeTimeout.toMillis());
                        // Running close on the pool keeps a slow close from holding up the timer
                        // thread.
                        executor.execute(() -> close(session));
                    }
                    continue;
                }
                // The iteration can still return a session that close has just removed, so a
                // closed session gets no new ping.
                if (session.closed.get()) {
                    continue;
                }
                // The start time is written before the new future is published; the reason is
                // given on the field.
                session.pingStartedNanos = System.nanoTime();
                session.ping = executor.submit(() -> ping(session));
            }
        } catch (RejectedExecutionException e) {
            // Stopped while we were running
            log.debug("SSE keep-alive stopped");
        } catch (RuntimeException e) {
            // An exception escaping would cancel the scheduled task
            log.warn("SSE keep-alive run failed", e);
        }
    }

    private static void ping(Session session) {
        // The submitted future completes when this method returns, so writeTimeout bounds only
        // that call and not the arrival of the answer. A failure is only logged.
        session.session.sendRequest("ping", null, OBJECT_TYPE_REF)
                .subscribe(answer -> { /* the answer is ignored */ },
                        e -> log.warn("Keep-alive ping to SSE session {} failed: {}", session.session.getId(),
                                e.getMessage()));
    }

    /**
     * Threads are named name-1, name-2 and so on, and they are daemons, so they do not keep the
     * JVM alive.
     */
    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        return delegate.notifyClients(method, params);
    }

    @Override
    public Mono<Void> notifyClient(String sessionId, String method, Object params) {
        return delegate.notifyClient(sessionId, method, params);
    }

    @Override
    public Mono<Void> closeGracefully() {
        // doFinally runs on completion, error or cancellation, so keep-alive stops even when the
        // delegate fails.
        return delegate.closeGracefully().doFinally(signal -> {
            stopKeepAlive();
            // Clearing the set only stops tracking; close is not called for each session.
            sessions.clear();
        });
    }

    @Override
    public List<String> protocolVersions() {
        return delegate.protocolVersions();
    }

}
