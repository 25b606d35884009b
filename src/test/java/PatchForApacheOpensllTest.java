/*
 * Drives the PatchForApacheOpensll program end to end as a child JVM against a fresh copy of
 * stubs/ in a JUnit temporary directory. Before each test the shell copies the tree and packs it
 * into a gzip archive. Each test then calls run with a chosen argument, os.name and INFOHOME
 * setting; run watches the merged output for each prompt in turn and types the paired answer. The
 * test then checks the exit status, the captured output in out, the rewritten files, and the
 * backup directory and its logs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as its users do: a separate java process started in a scratch copy of stubs/
 * holding the packed archive, each answer written after its prompt has appeared.
 */
class PatchForApacheOpensllTest {
	/**
	 * Resolved against the directory the tests start in, so stubs/ must be there; it is made
	 * absolute so it still points there when commands run inside dir.
	 */
	private static final Path STUBS = Paths.get("stubs").toAbsolutePath();

	@TempDir
	Path tmp;
	private Path dir;
	private String out;

	@BeforeEach
	void copyStubs() throws Exception {
		// The real path resolves any links in the temporary path, so expected strings built from
		// dir match the working directory the child process actually runs in.
		dir = tmp.toRealPath();
		// The trailing "/." copies hidden entries too; the archive holds only bin, conf, lib and
		// modules, taken from under apache2.2.22.
		sh("cp -a " + STUBS + "/. . && tar czf apache2.2.22.tar.gz -C apache2.2.22 bin conf lib modules");
	}

	@Test
	void appliesOnUnixAndStopsWhenAlreadyApplied() throws Exception {
		assertEquals(0, apply());
		String conf = read("apache/conf/httpd.conf");
		for (String line : new String[] { "ServerRoot \"" + dir + "/apache\"", "ServerName websrv:8080", "User daemon",
				"Group daemon", "ServerAdmin admin@example.com", "\nListen 8080\n",
				"\n# Include conf/extra/httpd-ssl.conf\n", "\n#LoadModule ssl_module modules/mod_ssl.so\n" })
			assertTrue(conf.contains(line), line + " in\n" + conf);
		assertTrue(read("apache/bin/apachectl").contains(dir + "/apache/bin/httpd"));
		assertTrue(Files.isExecutable(dir.resolve("apache/bin/apachectl")));
		assertTrue(Files.isSymbolicLink(dir.resolve("apache/lib/libssl.so")));
		// The backup must hold the unpatched configuration byte for byte.
		assertEquals(Files.readString(STUBS.resolve("apache/conf/httpd.conf")),
				Files.readString(backup().resolve("conf/httpd.conf")));
		assertTrue(log("backup_").contains("Patch installation is completed."));

		// A second run with the same home path is expected to stop before any further prompt.
		assertEquals(0, run(false, null, "shutdown!", "", "Apache home path:", dir + "/apache"));
		assertTrue(out.contains("Patch has already been applied, exit!"), out);
	}

	@Test
	void rollbackRestoresTheOldApache() throws Exception {
		assertEquals(0, apply());
		assertEquals(0, run(false, "rollback", "shutdown!", "", "Apache home path:", dir + "/apache",
				"document root path", ""));
		// diff -r exits non-zero on any difference, and sh turns that into a failed assertion.
		sh("diff -r apache " + STUBS.resolve("apache"));
		assertTrue(log("rollback_").contains("Patch rollback is completed."));
	}

	@Test
	void appliesOnWindowsWithHttpsAndAsksAgainForWrongAnswers() throws Exception {
		// An https URL here is expected to make the program ask for an https port rather than a
		// plain port.
		Files.writeString(dir.resolve("reporter/infospc/Universal.conf"), "webURL=https://websrv/reporter\n");
		// Each wrong answer must be followed by its error message and a repeat of the same prompt.
		// Giving the apache directory as the Tomcat home counts as wrong.
		assertEquals(0, run(true, null, "shutdown!", "", "Apache2.2.22 home path:", dir + "/nowhere",
				"The path does not exist!\nPlease input Apache2.2.22 home path:", dir + "/apache",
				"Tomcat home path:", dir + "/apache",
				"not a valid Tomcat home path!\nPlease input Tomcat home path:", dir + "/tomcat",
				"document root path", "", "server name", "websrv", "https port number", "abc",
				"The port number is invalid!\nPlease input https port number", ""));
		String conf = read("apache/conf/httpd.conf");
		for (String line : new String[] { "\nInclude conf/extra/httpd-ssl.conf\n",
				"\nLoadModule ssl_module modules/mod_ssl.so\n", "\n#Listen 443\n",
				"JkWorkersFile \"" + dir + "/tomcat/conf/workers.properties\"" })
			assertTrue(conf.contains(line), line + " in\n" + conf);
		assertTrue(read("apache/conf/extra/httpd-ssl.conf").contains("\nListen 443\n"));
		assertFalse(Files.exists(dir.resolve("apache/lib/libssl.so"), LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	void failedInstallRollsBackByItself() throws Exception {
		// A dangling link in bin makes filling the placeholders fail after the backup and extraction.
		Files.createSymbolicLink(dir.resolve("apache/bin/envvars"), Paths.get("missing"));
		assertEquals(1, apply());
		assertTrue(out.contains("Doing rollback!"), out);
		String log = log("backup_");
		assertTrue(log.contains("FileNotFoundException") && log.contains("Starting rollback the patch."), log);
		for (String file : new String[] { "apache/bin/apachectl", "apache/conf/httpd.conf" })
			assertEquals(Files.readString(STUBS.resolve(file)), read(file));
		// The modules directory, which comes only from the archive, must be gone after the
		// automatic rollback.
		assertFalse(Files.exists(dir.resolve("apache/modules")));
	}

	@Test
	void failureBeforeTheBackupLeavesApacheAlone() throws Exception {
		// Without httpd.conf the run is expected to fail before any backup is taken, so no
		// rollback message appears.
		Files.delete(dir.resolve("apache/conf/httpd.conf"));
		assertEquals(1, apply());
		assertFalse(out.contains("Doing rollback!"), out);
		assertEquals(Files.readString(STUBS.resolve("apache/bin/apachectl")), read("apache/bin/apachectl"));
	}

	@Test
	void exitAtAPromptEndsTheRun() throws Exception {
		assertEquals(0, run(false, null, "shutdown!", "", "Apache home path:", "exit"));
		assertTrue(out.contains("Exit patch processing!"), out);
	}

	@Test
	void stopsWithoutInfoHome() throws Exception {
		// INFOHOME is left unset and no prompts are expected, so the program must exit before
		// asking anything.
		assertEquals(1, run(false, null, false));
		assertTrue(out.contains("INFOHOME is not defined, exit!") && !out.contains("Please"), out);
	}

	private int apply() throws Exception {
		return run(false, null, "shutdown!", "", "Apache home path:", dir + "/apache", "Tomcat home path:",
				dir + "/tomcat", "document root path", "", "server name", "websrv", "port number", "");
	}

	private int run(boolean windows, String arg, String... promptsAndAnswers) throws Exception {
		return run(windows, arg, true, promptsAndAnswers);
	}

	/** Starts the program and answers each prompt once it appears; returns the exit status. */
	private int run(boolean windows, String arg, boolean infoHome, String... promptsAndAnswers) throws Exception {
		// Uses the test's own java binary and classpath, so the child loads the same compiled
		// program classes.
		List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path")));
		if (windows)
			cmd.add("-Dos.name=Windows 7");
		cmd.add("PatchForApacheOpensll");
		if (arg != null)
			cmd.add(arg);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
		// Removing the variable first keeps any INFOHOME inherited from the test environment out
		// of the child.
		pb.environment().remove("INFOHOME");
		if (infoHome)
			pb.environment().put("INFOHOME", dir + "/reporter/infospc");
		Process p = pb.start();
		// StringBuffer is synchronized, and the reader thread appends while the main thread
		// searches it.
		StringBuffer output = new StringBuffer();
		// Reads one character at a time, so a prompt that does not end in a newline becomes
		// visible at once.
		Thread reader = new Thread(() -> {
			try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
				for (int c; (c = r.read()) != -1;)
					output.append((char) c);
			} catch (Exception e) {
			}
		});
		reader.start();
		OutputStream stdin = p.getOutputStream();
		// from moves past each matched prompt, so a repeated prompt must appear again later in the
		// output. For example, if "Tomcat home path:" (17 chars) matches at 500, from becomes 517,
		// and the retry is then found inside "Please input Tomcat home path:".
		int from = 0;
		for (int i = 0; i < promptsAndAnswers.length; i += 2) {
			long deadline = System.currentTimeMillis() + 30000;
			int at;
			while ((at = output.indexOf(promptsAndAnswers[i], from)) < 0) {
				// Fails with the output so far if the process has exited or 30 seconds have passed
				// without the prompt.
				if (!p.isAlive() || System.currentTimeMillis() > deadline)
					fail("no prompt " + promptsAndAnswers[i] + " in\n" + output);
				Thread.sleep(20);
			}
			from = at + promptsAndAnswers[i].length();
			stdin.write((promptsAndAnswers[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
			stdin.flush();
		}
		// Closing stdin gives the program end of input if it reads past the last answer.
		stdin.close();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
		// Joining makes sure every byte of output has been appended before out is set.
		reader.join();
		out = output.toString();
		return p.exitValue();
	}

	private Path backup() {
		return dir.resolve("reporter/infospc/backup/vpatch_ITNR-2.2_ApacheOpenssl-IV29878-988-0");
	}

	private String log(String prefix) throws Exception {
		try (Stream<Path> files = Files.list(backup())) {
			// Takes the first entry whose name starts with the prefix. get throws if there is
			// none, which fails the test.
			return Files.readString(files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().get());
		}
	}

	private String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}

	private void sh(String command) throws Exception {
		// inheritIO sends the command's output to the test's console.
		Process p = new ProcessBuilder("sh", "-c", command).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor(), command);
	}
}
