/*
 * Exercises the debug REST endpoints over HTTP against project I6. A one-time setup writes process
 * and stylesheet files straight to disk. Each test then starts or attaches a debug session, drives
 * it with step, resume, close or cancel calls, and checks the frames parsed out of the XML
 * answers. Helpers build request XML by string concatenation and send it with an X-UserName
 * header, usually "Tester". That lets a test use "Other" to show that a second user can neither
 * see nor reach the session. Tests that end a session call gone, which polls the session list
 * until the id is absent.
 */
package de.lanritro.x4.server.designer.access.debug.rest;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.x4.server.designer.access.StandInServerTest;
import de.lanritro.x4.server.designer.access.debug.ProcessDebugger;
import de.lanritro.x4.server.designer.access.exception.DebugSessionCannotStartException;
import de.lanritro.x4.server.exception.ProcessExecutionException;
import de.lanritro.x4.server.shared.debug.rest.beans.StartProcessRequest;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.IOException;
import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Class-level JUnit timeout: every test and lifecycle method here fails after 90 seconds, so a
 * session that never stops or ends fails the test instead of hanging the run.
 */
@Timeout(90)
class DebugServiceTest extends StandInServerTest {

	/**
	 * Module 2 names I6/sub.wrf as its process, so stepping into action 2 of main.wrf enters
	 * sub.wrf.
	 */
	private static final String CALL = "<module id=\"2\" process=\"I6/sub.wrf\"/>";
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

	/**
	 * Runs once before all tests, so every test shares these files. The project is created through
	 * the API first, and the files are then written to its folder on disk.
	 */
	@BeforeAll
	static void files() throws IOException {
		post("/designer/project/I6", "<createProjectRequest/>");
		// Actions in document order are 10000, 1, 2 (the call into sub.wrf), 3 and 4. The test
		// still expects a new session to open at action 1.
		write("main.wrf", "<process><module id=\"10000\">x</module>" + ms(1) + CALL + ms(3, 4) + "</process>");
		write("sub.wrf", "<process>" + ms(1, 2) + "</process>");
		// A process kept in the private folder of m.wrf; the test expects its parent frame to show
		// m.wrf at action 0.
		write("m.wrf.private/p.wrf", "<process>" + ms(1) + "</process>");
		// Module 1 holds the text abc, module 2 carries parameter p and module 3 variable v. Quick
		// watch later shows p and v with the same content as the document module 1 left on the
		// pipe.
		write("q.wrf", "<process><module id=\"1\">abc</module><module id=\"2\" parameter=\"p\"/><module id=\"3\" variable=\"v\"/>"
				+ ms(4) + "</process>");
		write("b.wrf", "<process>" + ms(1, 2, 3, 4, 5) + "</process>");
		write("a.wrf", "<process>" + ms(1, 2, 3) + "</process>");
		// Text output "n=" followed by the number of elements in the input: 0 with no input, 2 for
		// <a><b/></a>.
		write("x.xsl", XSL + "<xsl:output method=\"text\"/><xsl:template match=\"/\">n=<xsl:value-of select=\"count(//*)\"/>"
				+ "</xsl:template></xsl:stylesheet>");
		// xsl:bogus is no XSLT instruction, so validating this sheet must fail.
		write("bad.xsl", XSL + "<xsl:template match=\"/\"><xsl:bogus/></xsl:template></xsl:stylesheet>");
	}

	@Test
	void stepsIntoASubProcessAndResumes() {
		// Trace: the session opens at main:1, and stepOver goes to main:2. stepInto enters sub:1,
		// whose parent is main:2. Two stepOvers reach sub:2 and then come back to main:2. The
		// breakpoint at 4 is only hit by the first resume.
		String b = start("main.wrf", bp("breakpoints", "main.wrf", 4));
		String id = sid(b);
		assertEquals("main.wrf:1", frame(b, "callstack"));
		assertEquals("main.wrf:2", frame(ok(s(id, "stepOver")), "callstack"));
		b = ok(s(id, "stepInto"));
		assertEquals("sub.wrf:1", frame(b, "callstack"));
		assertEquals("main.wrf:2", frame(b, "parent"));
		assertEquals("sub.wrf:2", frame(ok(s(id, "stepOver")), "callstack"));
		assertEquals("main.wrf:2", frame(ok(s(id, "stepOver")), "callstack"));
		assertTrue(ok("sessions").contains(id));
		// The other user's list lacks the session, and reading it as that user answers 500.
		assertFalse(call("sessions", null, "Other").body().contains(id));
		assertEquals(500, call("sessions/" + id, null, "Other").statusCode());
		b = ok("sessions/" + id);
		// Counts the occurrences of the element: the start plus four steps give 5.
		assertEquals(5, b.split("<debuggedSteps>").length - 1);
		assertEquals("main.wrf:2", frame(b.substring(b.lastIndexOf("</debuggedSteps>")), "callstack"));
		assertEquals("main.wrf:4", frame(ok(s(id, "resume")), "callstack"));
		// The second resume runs to the end, so no callstack element is left and frame returns
		// null.
		assertNull(frame(ok(s(id, "resume")), "callstack"));
		assertFalse(ok("sessions").contains(id));
	}

	@Test
	void startsOnlyProcessesAndShowsTheOwnersOfAPrivateOne() throws Exception {
		assertEquals(500, code("start", tag("startDebugSessionRequest", path("x.xsl"))));
		// Called directly rather than over HTTP, so the exception type for a missing file can be
		// checked.
		assertThrows(DebugSessionCannotStartException.class, () -> ProcessDebugger.INSTANCE
				.newDebugSession(new RepositoryPath(REPOSITORY, "I6", false, List.of("none.wrf")), List.of(), null));
		String b = start("m.wrf.private/p.wrf", "");
		assertEquals("p.wrf:1", frame(b, "callstack"));
		assertEquals("m.wrf:0", frame(b, "parent"));
		// resumeNonBlocking can answer before the process finishes, hence gone polls rather than
		// checking once.
		ok(s(sid(b), "resumeNonBlocking"));
		gone(sid(b));
	}

	@Test
	void showsQuickWatchAndSavesTheDocumentOnThePipe() throws Exception {
		// The placeholders file is deleted right after the session starts. Quick watch still lists
		// PARAM_I6_K, built from group I6 and key K, so the value must be taken when the session
		// starts.
		Path placeholders = Files.writeString(X4DB.resolve("0/Placeholders.xml"),
				"<placeholders><placeholder group=\"I6\" key=\"K\">val</placeholder></placeholders>");
		String id = sid(start("q.wrf", bp("breakpoints", "q.wrf", 4)));
		Files.delete(placeholders);
		// Runs modules 1 to 3 and stops at the breakpoint on action 4.
		String b = ok(s(id, "resume"));
		String q = ok(s(id, "quickwatch"));
		assertTrue(q.contains("<dynamicParameters><name>p</name><content>YWJj</content>")
				&& q.contains("<placeholders><name>PARAM_I6_K</name><content>dmFs</content>")
				&& q.contains("<variables><name>v</name><content>YWJj</content>"), q);
		assertTrue(ok(s(id, "quickwatch/variable/PARAM_I6_K")).contains("dmFs"));
		assertEquals(500, code(s(id, "quickwatch/variable/none"), null));
		// The document id is the first documentId after the callstack element of the resume
		// answer.
		String doc = "document/" + between(b.substring(b.indexOf("<callstack>")), "<documentId>");
		assertTrue(ok(doc).contains("<content>YWJj</content>"));
		assertTrue(ok(doc, tag("saveDebugDocumentRequest", path("out/d.txt"))).contains("<segment>d.txt</segment>"));
		// The saved file on disk holds the plain text of module 1.
		assertEquals("abc", Files.readString(X4DB.resolve("1/I6/out/d.txt")));
		ok(s(id, "close"));
		gone(id);
	}

	@Test
	void changesTheBreakpointsOfTheCallersSessions() throws Exception {
		// Starts without breakpoints and adds them to the running session. Bulk add of 2, 3 and 4
		// plus single removal of 2 makes the first resume stop at 3. Removing 4 and adding 5 makes
		// the next one skip 4.
		String id = sid(start("b.wrf", ""));
		ok("breakpoints/add", tag("breakpoints", bp("breakpoints", "b.wrf", 2) + bp("breakpoints", "b.wrf", 3) + bp("breakpoints", "b.wrf", 4)));
		ok("breakpoint/remove", bp("breakpoint", "b.wrf", 2));
		assertEquals("b.wrf:3", frame(ok(s(id, "resume")), "callstack"));
		ok("breakpoints/remove", tag("breakpoints", bp("breakpoints", "b.wrf", 4)));
		ok("breakpoint/add", bp("breakpoint", "b.wrf", 5));
		assertEquals("b.wrf:5", frame(ok(s(id, "resume")), "callstack"));
		ok(s(id, "cancel"));
		gone(id);
	}

	@Test
	void attachedDebuggerStopsAProcessThatTheServerRuns() throws Exception {
		// The finally block detaches as Tester, so a failed assertion can't leave the debugger
		// attached for later tests.
		try {
			ok("attach", "<breakpoints/>");
			assertEquals(500, call("attach", "<breakpoints/>", "Other").statusCode());
			// With no process running, keepAlive carries no session.
			assertFalse(ok("keepAlive").contains("<sessionId>"));
			ok("breakpoint/add", bp("breakpoint", "a.wrf", 2));
			// Executes a.wrf on its own thread. The attached debugger holds it at breakpoint 2
			// until detach, and this thread keeps polling keepAlive meanwhile.
			Future<?> run = Executors.newSingleThreadExecutor().submit(() -> X4engineFactory
					.createProcessInstance(REPOSITORY, "I6/a.wrf", null, new Hashtable<>(), null, null).execute());
			String b = ok("keepAlive");
			assertTrue(b.contains("<segment>a.wrf</segment>"), b);
			assertTrue(ok("sessions").contains(sid(b)));
			assertEquals("a.wrf:3", frame(ok(s(sid(b), "stepOver")), "callstack"));
			ok("detach");
			// Waits at most 10 seconds for the process to end after detach; a TimeoutException
			// fails the test.
			run.get(10, TimeUnit.SECONDS);
		} finally {
			call("detach", null, "Tester");
		}
	}

	@Test
	void startingAProcessNeedsALicence() {
		assertEquals(500, code("process", tag("startProcessRequest", path("main.wrf"))));
		// The direct call shows that the 500 stems from a ProcessExecutionException caused by
		// InvalidLicenseException.
		assertInstanceOf(InvalidLicenseException.class, assertThrows(ProcessExecutionException.class, () -> startProcess("main.wrf")).getCause());
		// For a stylesheet the message names its repository address.
		assertTrue(assertThrows(ProcessExecutionException.class, () -> startProcess("x.xsl")).getMessage().contains("x4db:/1/I6/x.xsl"));
	}

	@Test
	void runsAndValidatesStylesheets() {
		HttpResponse<String> r = call("xslt", tag("xsltExecutionRequest", path("x.xsl")), "Tester");
		// Without input the sheet counts no elements, and text output comes back as text/plain.
		assertEquals("n=0", r.body());
		assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(null));
		// The input document travels escaped inside <input>, so the server parses <a><b/></a> and
		// counts 2 elements.
		assertEquals("n=2", ok("xslt", tag("xsltExecutionRequest", path("x.xsl") + "<input>&lt;a&gt;&lt;b/&gt;&lt;/a&gt;</input>")));
		assertEquals(204, code("xslt/validate", tag("xsltValidationRequest", path("x.xsl"))));
		assertEquals(500, code("xslt/validate", tag("xsltValidationRequest", path("bad.xsl"))));
	}

	/**
	 * Files go under repository folder 1, project I6. createDirectories lets nested names such as
	 * m.wrf.private/p.wrf work.
	 */
	private static void write(String file, String text) throws IOException {
		Path target = X4DB.resolve("1/I6/" + file);
		Files.createDirectories(target.getParent());
		Files.writeString(target, text);
	}

	/**
	 * Empty module elements in the given order; ms(3, 4) gives <module id="3"/><module id="4"/>.
	 */
	private static String ms(int... ids) {
		StringBuilder modules = new StringBuilder();
		for (int id : ids) {
			modules.append("<module id=\"").append(id).append("\"/>");
		}
		return modules.toString();
	}

	/**
	 * Splits on "/", so "out/d.txt" becomes the segments out and d.txt.
	 */
	private static String path(String file) {
		return "<path>" + repositoryPath("I6", false, file.split("/")) + "</path>";
	}

	private static String tag(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	/**
	 * The element name is a parameter because lists wrap each item as <breakpoints> while single
	 * calls use <breakpoint>. bp("breakpoint", "b.wrf", 5) gives
	 * <breakpoint><processPath>I6/b.wrf</processPath><actionId>5</actionId></breakpoint>.
	 */
	private static String bp(String name, String file, int id) {
		return tag(name, "<processPath>I6/" + file + "</processPath><actionId>" + id + "</actionId>");
	}

	/**
	 * Calls DebugService in-process, bypassing HTTP, so the thrown exception and its cause reach
	 * the test instead of a 500 status.
	 */
	private static void startProcess(String file) {
		new DebugService().startProcess(JAXB.unmarshal(new StringReader(tag("startProcessRequest", path(file))), StartProcessRequest.class));
	}

	private static String start(String file, String breakpoints) {
		return ok("start", tag("startDebugSessionRequest", path(file) + breakpoints));
	}

	private static String s(String id, String operation) {
		return "sessions/" + id + "/" + operation;
	}

	/**
	 * A null body sends GET, anything else sends POST as application/xml. Each request times out
	 * after 20 seconds.
	 */
	private static HttpResponse<String> call(String path, String xml, String user) {
		HttpRequest.Builder r = request("/designer/debug/" + path).timeout(Duration.ofSeconds(20)).setHeader("X-UserName", user);
		return send(xml == null ? r.GET() : r.header("Content-Type", "application/xml").POST(BodyPublishers.ofString(xml)));
	}

	private static int code(String path, String xml) {
		return call(path, xml, "Tester").statusCode();
	}

	private static String ok(String path, String xml) {
		HttpResponse<String> r = call(path, xml, "Tester");
		// Any status of 300 or above fails, with the status and body as the message.
		assertTrue(r.statusCode() < 300, r.statusCode() + " " + r.body());
		return r.body();
	}

	private static String ok(String path) {
		return ok(path, null);
	}

	private static void gone(String id) throws InterruptedException {
		// Checks up to 50 times, 100 ms apart (about five seconds), then asserts once more so a
		// lingering session fails.
		for (int i = 0; i < 50 && ok("sessions").contains(id); i++) {
			Thread.sleep(100);
		}
		assertFalse(ok("sessions").contains(id));
	}

	private static String between(String text, String tag) {
		// Takes the text after the first occurrence of tag up to the next '<'. For
		// "<sessionId>ab</sessionId>" that gives ab.
		int start = text.indexOf(tag) + tag.length();
		return text.substring(start, text.indexOf('<', start));
	}

	private static String sid(String body) {
		return between(body, "<sessionId>");
	}

	/** The process file and action id of the first frame in the given element. */
	private static String frame(String body, String tag) {
		// The lazy .*? stops at the first segment that closes the processPath, and [\w.]+ keeps
		// only that segment's text. For
		// <callstack><processPath>…<segment>main.wrf</segment></processPath><actionId>2</actionId>
		// the result is main.wrf:2.
		Matcher m = Pattern.compile("<" + tag + "><processPath>.*?([\\w.]+)</segment></processPath><actionId>(\\d+)").matcher(body);
		return m.find() ? m.group(1) + ":" + m.group(2) : null;
	}
}
