package fsl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fsl.JavaProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

/**
 * The programs that submit Reverse-911 polygons, posting to a Reverse-911
 * database played by an HTTP server on 127.0.0.1.
 */
public class Reverse911ProgramsTest {
	/**
	 * Each entry is the request's Content-Type, a newline, then the body decoded as UTF-8. The
	 * entries are appended by server handler threads and polled by the test thread.
	 */
	private final List<String> posted = new ArrayList<String>();
	/**
	 * Holds every server started, so `end` can stop them even when a test fails partway through.
	 */
	private final List<HttpServer> databases = new ArrayList<HttpServer>();
	private JavaProcess program;

	@After
	public void end() {
		if (program != null)
			program.end();
		// A delay of 0 stops each server at once, without waiting for exchanges still in progress.
		for (HttpServer http : databases)
			http.stop(0);
	}

	private void startDatabase(int port) throws Exception {
		startDatabase(port, null);
	}

	/** The database, over HTTPS when given a context: it takes each document and accepts it. */
	private void startDatabase(int port, SSLContext context) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		// HttpsServer extends HttpServer, so one variable and the one stop loop in `end` serve
		// both kinds.
		HttpServer http = (context == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0));
		// The configurator carries the context whose key managers present this database's
		// certificate during the handshake.
		if (context != null)
			((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(context));
		databases.add(http);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The handler runs on the server's own thread, so it takes the same lock that the
				// waiting loops take.
				synchronized (posted) {
					// A request without a Content-Type header is recorded as "null", which the
					// first test's startsWith check would reject.
					posted.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
						+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				}
				// The answer is the same whatever was posted; the submitting program's printed
				// "200" line comes from this code.
				byte[] answer = "<INS-NOAA><RESULT CODE=\"200\">accepted</RESULT></INS-NOAA>".getBytes("UTF-8");
				// The length is known before writing, so a fixed-length response is sent rather
				// than a chunked one.
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				// Closing the body stream completes the exchange.
				out.close();
			}
		});
		http.start();
	}

	private static void write(File file, String text) throws Exception {
		// Creates the folders the programs watch or read, for example fsl/data/state; it does
		// nothing if they already exist.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Drops the file for the forwarder, again every 8 s in case it was
	 * written before the forwarder took its first look, until the database
	 * got a document.
	 */
	private String dropUntilPosted(File file, String text) throws Exception {
		// A 40 s budget, inside the 60 s timeout of the tests that use it.
		long end = System.currentTimeMillis() + 40000;
		// Starting at 0 makes the first pass write the file immediately.
		long next = 0;
		while (true) {
			synchronized (posted) {
				// Checking before each write stops the file from being dropped again once a
				// document has arrived.
				if (!posted.isEmpty())
					return posted.get(0);
			}
			if (System.currentTimeMillis() >= next) {
				write(file, text);
				// With writes at 0, 8, 16, 24 and 32 s, the file is dropped at most five times
				// before the 40 s limit fails the test.
				next = System.currentTimeMillis() + 8000;
			}
			// The program's output serves as the failure message, so a timeout shows what the
			// program printed.
			assertTrue(program.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Waits until the database got a document. */
	private String waitForPost() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (posted) {
				if (!posted.isEmpty())
					return posted.get(0);
			}
			assertTrue(program.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * A single ring of four points whose last point repeats the first. The first test counts these
	 * four POINT tags, and the forwarder tests look for the PLANID.
	 */
	private static final String PLAN = "<INS-NOAA><CUSTOMERID>CU0001</CUSTOMERID><PLANID>CU20260101000000</PLANID>"
		+ "<USERID>FXC</USERID><FEATURES><POLYGON PRIORITY=\"1\" PRIORITY_POINT=\"Center\" RING_COUNT=\"1\">"
		+ "<RING POINT_COUNT=\"4\"><POINT X=\"-105.000000\" Y=\"40.000000\"/><POINT X=\"-104.000000\" Y=\"40.000000\"/>"
		+ "<POINT X=\"-104.000000\" Y=\"41.000000\"/><POINT X=\"-105.000000\" Y=\"40.000000\"/></RING></POLYGON>"
		+ "</FEATURES></INS-NOAA>";

	@Test(timeout = 60000)
	public void submitReverse911DataPostsTheDocumentAndPrintsThePlan() throws Exception {
		startDatabase(15872);
		File home = JavaProcess.makeHome();
		File plan = new File(home, "plan.xml");
		write(plan, PLAN);
		program = new JavaProcess(home, "fsl.support.SubmitReverse911Data", new String[0], plan.getPath(),
			"http://127.0.0.1:15872/submit");
		// The exit value and output are checked only after closeInput reports true within 30000
		// ms.
		assertTrue(program.closeInput(30000));
		assertEquals(program.getOutput(), 0, program.exitValue());
		// The result line may be the first line of the output or may follow others, so both
		// positions are accepted.
		assertTrue(program.getOutput(), program.getOutput().contains("\n200 CU20260101000000\n")
			|| program.getOutput().startsWith("200 CU20260101000000\n"));
		String document = waitForPost();
		assertTrue(document, document.startsWith("text/xml\n"));
		assertTrue(document, document.contains("<PLANID>CU20260101000000</PLANID>"));
		// The number of "<POINT " tags is the number of split pieces minus one; four points give
		// five pieces.
		assertEquals(document, 4, document.split("<POINT ").length - 1);

		// Nothing listens: -1.
		program = new JavaProcess(home, "fsl.support.SubmitReverse911Data", new String[0], plan.getPath(),
			"http://127.0.0.1:15873/submit");
		assertTrue(program.closeInput(30000));
		// No server runs on port 15873, so the submission fails with exit value 1.
		assertEquals(program.getOutput(), 1, program.exitValue());
		// (?s) lets .* cross newlines, so any earlier lines are allowed, but "-1" must be the
		// final line.
		assertTrue(program.getOutput(), program.getOutput().matches("(?s)(.*\n)?-1\n"));
	}

	@Test(timeout = 60000)
	public void theForwarderSendsTheDocumentDroppedInItsFolder() throws Exception {
		startDatabase(15870);
		File home = JavaProcess.makeHome();
		// The forwarder writes its soundTrigger file into this folder.
		new File(home, "fsl/linux").mkdirs();
		// Only port 15870 has a server, so the second entry fails and produces the error message
		// checked at the end of the test.
		write(new File(home, "fsl/data/config/Reverse911Databases.txt"),
			"http://127.0.0.1:15870/r911 CU0001 FXC\nhttp://127.0.0.1:15871/r911 XY0002 OTHER\n");
		program = new JavaProcess(home, "fsl.support.Reverse911Forwarder", new String[0]);
		// The file is dropped only after the forwarder reports that it has started.
		assertTrue(program.getOutput(), program.waitForOutput("Starting Reverse 911 forwarder", 20000));
		String document = dropUntilPosted(new File(home, "fsl/data/state/Reverse911.xml"), PLAN);
		assertTrue(document, document.contains("<PLANID>CU20260101000000</PLANID>"));
		File planIDs = new File(home, "fsl/data/state/Reverse911PlanID.txt");
		File sound = new File(home, "fsl/linux/soundTrigger");
		// The sound trigger is written last.
		long end = System.currentTimeMillis() + 20000;
		// The file can exist before its content is written, so the loop waits until it is
		// non-empty.
		while (!sound.exists() || read(sound).isEmpty()) {
			assertTrue(program.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertEquals("CU20260101000000\n", read(planIDs));
		assertEquals("Bell\n", read(sound));
		assertTrue(program.getOutput(), program.getOutput().contains(
			"Error while trying to send document to Reverse-911 database at http://127.0.0.1:15871/r911."));
	}

	@Test(timeout = 60000)
	public void theForwarderMakesTheDocumentOfAWarningPolygon() throws Exception {
		startDatabase(15874);
		File home = JavaProcess.makeHome();
		write(new File(home, "fsl/data/config/Reverse911Databases.txt"), "http://127.0.0.1:15874/r911 CU0001 FXC\n");
		// Here the dropped file is warning text rather than an XML document, and the forwarder
		// must build the polygon document itself.
		program = new JavaProcess(home, "fsl.support.Reverse911Forwarder", new String[] {"fxc.intrado.direct=yes"});
		assertTrue(program.getOutput(), program.waitForOutput("Starting Reverse 911 forwarder", 20000));
		// Each pair is latitude then longitude in hundredths of a degree, and longitude becomes
		// negative. For example, "4010 10490" becomes Y="40.099998" X="-104.900002", where float
		// rounding shows in the sixth decimal.
		String document = dropUntilPosted(new File(home, "fsl/data/state/watchWarning.txt"),
			"TORNADO WARNING\nLAT...LON 4000 10500 4010 10490 3990 10480\n      4000 10470\n");
		// The plan id is generated as CU followed by 14 digits, since the warning text carries
		// none.
		assertTrue(document, document.matches("(?s).*<PLANID>CU\\d{14}</PLANID>.*"));
		// The point of the continuation line is kept; the ring is closed.
		assertTrue(document, document.contains("<RING POINT_COUNT=\"5\">"));
		// Whitespace is collapsed so that the line breaks between POINT tags in the document do
		// not matter.
		assertTrue(document, document.replaceAll("\\s+", " ").contains("<POINT X=\"-105.000000\" Y=\"40.000000\"/> "
			+ "<POINT X=\"-104.900002\" Y=\"40.099998\"/> <POINT X=\"-104.800003\" Y=\"39.900002\"/> "
			+ "<POINT X=\"-104.699997\" Y=\"40.000000\"/> <POINT X=\"-105.000000\" Y=\"40.000000\"/>"));
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the keytool of the JVM running the tests.
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(java.util.Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The merged output is read before waiting so the process cannot stall on a full pipe, and
		// a non-zero exit fails with that output as the message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
	}

	/** Two HTTPS databases, each with a certificate of its own that only its own trust store holds. */
	@Test(timeout = 90000)
	public void theForwarderTrustsEachDatabaseThroughItsOwnStore() throws Exception {
		File home = JavaProcess.makeHome();
		File config = new File(home, "fsl/data/config");
		config.mkdirs();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			String keys = new File(config, "database" + i + ".p12").getPath();
			String certificate = new File(config, "database" + i + ".cer").getPath();
			keytool("-genkeypair", "-alias", "db", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keys, "-storepass", "secret" + i);
			keytool("-exportcert", "-alias", "db", "-keystore", keys, "-storepass", "secret" + i, "-file", certificate);
			// Each trust store holds only its own database's certificate, so a database is reached
			// only through the store named on its config line.
			keytool("-importcert", "-noprompt", "-alias", "db", "-file", certificate, "-storetype", "PKCS12",
				"-keystore", new File(config, "trust" + i + ".p12").getPath(), "-storepass", "truststore" + i);
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream(keys), ("secret" + i).toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, ("secret" + i).toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// No trust managers are given, since the server side does not check the client.
			context.init(factory.getKeyManagers(), null, null);
			startDatabase(15875 + i, context);
			// For i = 1 this gives port 15876, customer CU0001 and trust store trust1.p12 with its
			// password.
			lines.append("https://127.0.0.1:" + (15875 + i) + "/r911 CU000" + i + " FXC - - - trust" + i + ".p12 PKCS12 truststore" + i + "\n");
		}
		write(new File(config, "Reverse911Databases.txt"), lines.toString());
		program = new JavaProcess(home, "fsl.support.Reverse911Forwarder", new String[0]);
		assertTrue(program.getOutput(), program.waitForOutput("Starting Reverse 911 forwarder", 20000));
		// A single drop must produce posts to both databases; dropUntilPosted returns after the
		// first, and the loop below waits for the second.
		dropUntilPosted(new File(home, "fsl/data/state/Reverse911.xml"), PLAN);
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (posted) {
				if (posted.size() == 2)
					break;
			}
			assertTrue(program.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}

		// The submission program gets its store's password in its environment.
		program.end();
		File plan = new File(home, "plan.xml");
		write(plan, PLAN);
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("javax.net.ssl.trustStorePassword", "truststore1");
		// Only trust1.p12 is supplied, which holds the certificate of the database on port 15876.
		program = new JavaProcess(home, "fsl.support.SubmitReverse911Data", new String[] {"javax.net.ssl.trustStore="
			+ new File(config, "trust1.p12"), "javax.net.ssl.trustStoreType=PKCS12"}, environment, plan.getPath(),
			"https://127.0.0.1:15876/r911");
		assertTrue(program.closeInput(30000));
		// Only the result line is checked here, not the exit value.
		assertTrue(program.getOutput(), program.getOutput().contains("200 CU20260101000000\n"));
	}
}
