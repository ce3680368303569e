/*
 * Runs small processes from folder I6u in repository 1 under a ProcessDebugAttachment and checks
 * where stepping and breakpoints stop them. It also checks that the shared AttachedProcessDebugger
 * accepts one owner at a time, and that debug sessions expire only after idle time. Finally, it
 * checks that the document cache's temp files go away when the server starts. Processes and
 * blocking polls run on POOL, and the test thread drives them through futures.
 */
package de.lanritro.x4.server.designer.access.debug;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.designer.access.StandInServerTest;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthentication;
import de.lanritro.x4.server.designer.access.auth.DesignerAuthenticationMetadata;
import de.lanritro.x4.server.designer.access.debug.rest.beans.Breakpoint;
import de.lanritro.x4.server.designer.access.exception.DebugException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 60 seconds instead of hanging on a process held at a stop.
 */
@Timeout(60)
class DebugRulesTest extends StandInServerTest {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	@Test
	void processStopsByTheStepRulesAndBreakpoints() throws Exception {
		Path dir = Files.createDirectories(X4DB.resolve("1/I6u"));
		// The caller's modules 2 and 3 call s.wrf; modules 10000 and 5 get breakpoints below.
		Files.writeString(dir.resolve("u.wrf"), "<process><module id=\"1\"/><module id=\"2\" process=\"I6u/s.wrf\"/><module id=\"3\" "
				+ "process=\"I6u/s.wrf\"/><module id=\"10000\"/><module id=\"4\"/><module id=\"5\"/></process>");
		Files.writeString(dir.resolve("s.wrf"), "<process><module id=\"1\"/><module id=\"2\"/></process>");
		List<Breakpoint> breakpoints = List.of(new Breakpoint("I6u/u.wrf", 10000), new Breakpoint("I6u/u.wrf", 5));
		// Breakpoints live in the shared debugger, so the finally block removes them again.
		AttachedProcessDebugger.INSTANCE.getBreakpoints().addAll(breakpoints);
		ProcessDebugAttachment a = new ProcessDebugAttachment(DocumentCache.INSTANCE::addDocument);
		ProcessDebugAttachment b = new ProcessDebugAttachment(DocumentCache.INSTANCE::addDocument);
		try {
			Future<?> run = run(a);
			// The run stops at module 1, though it has no breakpoint.
			assertEquals("u.wrf:1", at(a.waitForNextResult()));
			assertEquals("u.wrf:2", at(a.stepOver()));
			// Step into enters the sub-process at its first module.
			assertEquals("s.wrf:1", at(a.stepInto()));
			assertEquals("s.wrf:2", at(a.stepOver()));
			// back in the caller: the result of the calling module
			assertEquals("u.wrf:2", at(a.stepOver()));
			assertEquals("u.wrf:3", at(a.stepOver()));
			// over the sub-process and module 10000, though that has a breakpoint
			assertEquals("u.wrf:4", at(a.stepOver()));
			// Resume runs until the breakpoint on module 5.
			assertEquals("u.wrf:5", at(a.resume()));
			a.detach();
			// After detach, the run must finish on its own within ten seconds.
			run.get(10, TimeUnit.SECONDS);
			Future<?> cancelled = run(b);
			b.waitForNextResult();
			// Terminating while stopped ends the run with a DebugException, which the future wraps
			// in an ExecutionException.
			b.terminate();
			assertInstanceOf(DebugException.class, assertThrows(ExecutionException.class, () -> cancelled.get(10, TimeUnit.SECONDS)).getCause());
			// terminated while running between stops: the next module aborts the run
			ProcessDebugAttachment c = new ProcessDebugAttachment(DocumentCache.INSTANCE::addDocument);
			c.terminate();
			Future<?> running = run(c);
			assertInstanceOf(DebugException.class, assertThrows(ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS)).getCause());
		} finally {
			AttachedProcessDebugger.INSTANCE.getBreakpoints().removeAll(breakpoints);
			a.detach();
			b.detach();
		}
	}

	@Test
	void attachedDebuggerHasOneOwner() throws Exception {
		AttachedProcessDebugger debugger = AttachedProcessDebugger.INSTANCE;
		try {
			assertTrue(debugger.attach(owner("a")));
			// A second owner is refused while one is attached, and so is the same owner attaching
			// again.
			assertFalse(debugger.attach(owner("b")));
			assertFalse(debugger.attach(owner("a")));
			debugger.getBreakpoints().add(new Breakpoint("I6u/u.wrf", 1));
			// A detach by someone else fails and keeps the breakpoints; the owner's detach clears
			// them.
			assertFalse(debugger.detach(owner("b")));
			assertEquals(1, debugger.getBreakpoints().size());
			assertTrue(debugger.isAttachedTo(owner("a")));
			assertTrue(debugger.detach(owner("a")));
			assertTrue(debugger.getBreakpoints().isEmpty());
			assertTrue(debugger.attach(owner("b")));
			// two polls at once: the second waits in the queue until the detach
			Future<?> first = POOL.submit(() -> debugger.waitForNextBreakpointNotification(owner("b")));
			Future<?> second = POOL.submit(() -> debugger.waitForNextBreakpointNotification(owner("b")));
			// Gives both polls time to start waiting.
			Thread.sleep(500);
			debugger.forceDetach();
			// forceDetach releases each waiting poll with an empty Optional.
			assertEquals(Optional.empty(), first.get(5, TimeUnit.SECONDS));
			assertEquals(Optional.empty(), second.get(5, TimeUnit.SECONDS));
		} finally {
			// Leaves the singleton free for the other tests.
			debugger.forceDetach();
		}
	}

	@Test
	void sessionsExpireOnlyWhenUnused() throws InterruptedException {
		// The expiry is 1000 ms. Six reads 250 ms apart cover 1500 ms, longer than the expiry, so
		// each read must restart the clock.
		DebugSessionRepository sessions = new DebugSessionRepository(1000, TimeUnit.MILLISECONDS);
		DebugSession session = new DebugSession(UUID.randomUUID(), List.of(), new ProcessDebugAttachment(null), owner("a"));
		sessions.addDebugSession(session);
		for (int i = 0; i < 6; i++) {
			Thread.sleep(250);
			assertTrue(sessions.getDebugSession(session.getId()).isPresent(), "after " + (i + 1) * 250 + " ms");
		}
		// 1500 ms without a read passes the 1000 ms limit.
		Thread.sleep(1500);
		assertFalse(sessions.getDebugSession(session.getId()).isPresent());
	}

	@Test
	void documentCacheKeepsTempFilesUntilTheServerStarts() throws IOException {
		// A document with no content gets a reference with size -1.
		assertEquals(-1, DocumentCache.INSTANCE.addDocument(X4DocumentFactory.createX4Document(null, "UTF-8", "text/plain")).getDocumentSizeInBytes());
		// Random content makes the one temp file holding it easy to find among other files.
		byte[] bytes = UUID.randomUUID().toString().getBytes();
		X4DocumentReference reference = DocumentCache.INSTANCE.addDocument(X4DocumentFactory.createX4Document(bytes, "UTF-8", "text/plain"));
		List<Path> files;
		// Searches tmpdir/x4-server for x4.debug.*.tmp files that hold exactly these bytes.
		try (Stream<Path> all = Files.list(Path.of(System.getProperty("java.io.tmpdir"), "x4-server"))) {
			files = all.filter(p -> p.getFileName().toString().matches("x4\\.debug\\..*\\.tmp") && holds(p, bytes))
					.collect(Collectors.toList());
		}
		assertEquals(1, files.size());
		assertArrayEquals(bytes, DocumentCache.INSTANCE.getDocument(reference.getDocumentId()).getAsByteArray());
		// Server start deletes the temp file and empties the cache.
		new DebugBootstrapListener().serverStarted();
		assertFalse(Files.exists(files.get(0)));
		assertNull(DocumentCache.INSTANCE.getDocument(reference.getDocumentId()));
	}

	private static Future<?> run(ProcessDebugAttachment attachment) {
		// Runs I6u/u.wrf of repository 1 with a DebugHandler that passes each execution to the
		// attachment and detaches it on close. The future reports how the run ended.
		return POOL.submit(X4engineFactory.createProcessInstance(REPOSITORY, "I6u/u.wrf", null, new Hashtable<>(), null, new DebugHandler() {

			@Override
			public Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> callstack) {
				return attachment.handleExecution(callstack);
			}

			@Override
			public void close() {
				attachment.detach();
			}
		})::execute);
	}

	private static String at(ProcessDebugState state) {
		// Gives the file name and action id, as in u.wrf:2, or null when the state has no
		// callstack.
		return state.getCallstack().map(c -> c.getProcessPath().getFileName() + ":" + c.getActionId()).orElse(null);
	}

	private static DesignerAuthenticationMetadata owner(String user) {
		// The same user gives equal owners, since equality compares values, not instances.
		return new DesignerAuthenticationMetadata(new DesignerAuthentication(user, REPOSITORY, user), "127.0.0.1");
	}

	private static boolean holds(Path file, byte[] bytes) {
		// A file that cannot be read counts as no match.
		try {
			return Arrays.equals(bytes, Files.readAllBytes(file));
		} catch (IOException e) {
			return false;
		}
	}
}
