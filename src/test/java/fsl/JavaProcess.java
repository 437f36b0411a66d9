package fsl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a program of this build run in its own JVM for a test: loopback only,
 * standard input held open, output collected, ended by its process id.
 */
public class JavaProcess {
	private final Process process;
	/**
	 * StringBuffer because the reader thread appends while the test thread reads.
	 */
	private final StringBuffer output = new StringBuffer();

	/**
	 * Starts a main class with the given system properties ("name=value")
	 * and arguments, with fxc.home pointing at home.
	 */
	public JavaProcess(File home, String mainClass, String[] properties, String... args) throws IOException {
		this(home, mainClass, properties, new HashMap<String, String>(), args);
	}

	/**
	 * The same with variables added to the program's environment.
	 */
	public JavaProcess(File home, String mainClass, String[] properties, Map<String, String> environment,
		String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// Lets the program reach into these packages by reflection, which the module system denies
		// otherwise.
		command.add("--add-opens=java.base/java.util=ALL-UNNAMED");
		command.add("--add-opens=java.desktop/java.awt=ALL-UNNAMED");
		command.add("--add-opens=java.base/java.text=ALL-UNNAMED");
		command.add("--add-opens=java.desktop/java.awt.font=ALL-UNNAMED");
		command.add("-Dfxc.home=" + home.getAbsolutePath());
		// Keeps the transceiver on loopback.
		command.add("-Dfxc.transceiver.hostaddress=127.0.0.1");
		// These come after fxc.home, and the JVM takes the last -D of a name, so a caller can
		// override it.
		for (String property : properties) {
			command.add("-D" + property);
		}
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// A single merged stream is read, so the child cannot stall on a full stderr pipe.
		builder.redirectErrorStream(true);
		// Relative paths the program uses resolve inside home.
		builder.directory(home);
		builder.environment().putAll(environment);
		process = builder.start();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						output.append(line).append('\n');
					}
				} catch (IOException ex) {
				}
			}
		};
		// Daemon, so a reader blocked on a live child does not keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Makes a folder to serve as fxc.home, with the log and state folders.
	 */
	public static File makeHome() throws IOException {
		// createTempFile reserves a unique name; deleting the file lets mkdirs turn it into a
		// folder.
		File home = File.createTempFile("fxc", "home");
		home.delete();
		new File(home, "fsl/data/logs").mkdirs();
		new File(home, "fsl/data/state").mkdirs();
		new File(home, "fsl/data/config").mkdirs();
		return home;
	}

	/**
	 * Waits until something listens on the port of 127.0.0.1.
	 */
	public static void waitForPort(int port, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException ex) {
				// The deadline is checked only after a failed attempt, so at least one connection
				// is always tried.
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("nothing listens on port " + port);
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Waits until the output holds the text; returns whether it did.
	 */
	public boolean waitForOutput(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (output.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	public String getOutput() {
		return output.toString();
	}

	/**
	 * Writes a line to the program's standard input.
	 */
	public void send(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	/**
	 * Closes standard input and waits for the end, at most the given time.
	 */
	public boolean closeInput(long millis) throws Exception {
		// Closing standard input is how programs that read it until the end are told to stop.
		process.getOutputStream().close();
		return process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public int exitValue() {
		return process.exitValue();
	}

	/**
	 * Ends the program by its process id.
	 */
	public void end() {
		// Kills only this process, not any processes it started.
		ProcessHandle.of(process.pid()).ifPresent(ProcessHandle::destroyForcibly);
	}
}
