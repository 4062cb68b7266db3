/*
 * Runs LeonardoXC against an in-process LeonardoServer over HTTPS. Each test writes an IGC file
 * into the app's external files directory and submits it. It then reads the link or debug file
 * that LeonardoXC leaves beside it and compares it with what the server recorded. Setup gives
 * AppSettings the context and the server address before any submission, and the server is stopped
 * after every test, so each test gets a new port and an empty flight list.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import leonardo.LeonardoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeonardoXCTest {

	private static final String IGC = "AXXX001\nHFDTE160826\nB1200004730000N00830000EA0100001000\nB1200044730010N00830010EA0101001010\n";

	private LeonardoServer leonardo;
	private String server;
	private File directory;

	@Before
	public void startServer() throws Exception {
		// The only account the server accepts is pilot with password secret.
		leonardo = new LeonardoServer(Map.of("pilot", "secret"));
		server = "localhost:" + leonardo.port() + "/leonardo";
		AppSettings.SetContext(RuntimeEnvironment.getApplication());
		AppSettings.setLeonardoXC_Server(server);
		directory = AppSettings.context.getExternalFilesDir(null);
	}

	@After
	public void stopServer() {
		leonardo.stop();
	}

	private boolean submit(String file, String password, String type) {
		return new LeonardoXC(server, "pilot", password, type, file, "Glider", "1").sendToLeonardoXC();
	}

	private String read(String file, String ending) throws Exception {
		// Output file name is the flight name, an underscore, and the server address with dots and
		// slashes turned into underscores. For example, flight1 on "localhost:12345/leonardo"
		// gives "flight1_localhost:12345_leonardo.lxc", with the colon kept.
		return Files.readString(new File(directory, file + "_" + server.replace(".", "_").replace("/", "_") + ending).toPath());
	}

	@Test
	public void submitsFlightsAndWritesTheirLinks() throws Exception {
		// Each row holds the file name, the type handed to LeonardoXC and the gliderCat the server
		// must receive for that type.
		String[][] flights = {{"flight1", "4", "3"}, {"flight2", "99", "0"}};
		for (String[] flight : flights) {
			// The trailing L record makes each file's text unique, so the stored IGC proves which
			// file was sent.
			String igc = IGC + "LFLIGHT " + flight[0] + "\n";
			Files.writeString(new File(directory, flight[0] + ".igc").toPath(), igc);
			assertTrue(submit(flight[0], "secret", flight[1]));

			String link = read(flight[0], ".lxc");
			Matcher m = Pattern.compile(Pattern.quote("https://" + server + "/index.php?") + ".*flightID=(\\d+)").matcher(link);
			assertTrue(link, m.matches());
			// The stub keeps flight N at index N - 1, so the ID from the link finds the form it
			// stored.
			Map<String, String> stored = leonardo.flights.get(Integer.parseInt(m.group(1)) - 1);
			assertEquals(igc, stored.get("IGCigcIGC"));
			assertEquals(flight[0], stored.get("igcfn"));
			assertEquals(flight[2], stored.get("gliderCat"));
		}
	}

	@Test
	public void relativeLinkWithoutIndexPageGetsServerPrefix() throws Exception {
		// A relative link without index.php, and this is the first flight in this test's fresh
		// server, so the expected ID is 1.
		leonardo.link = "flights/";
		Files.writeString(new File(directory, "flight4.igc").toPath(), IGC);
		assertTrue(submit("flight4", "secret", "1"));
		assertEquals("https://" + server + "/flights/1", read("flight4", ".lxc"));
	}

	@Test
	public void wrongPasswordWritesServerMessageAsText() throws Exception {
		Files.writeString(new File(directory, "flight3.igc").toPath(), IGC);
		assertFalse(submit("flight3", "wrong", "1"));

		String debug = read("flight3", ".debug");
		assertTrue(debug, debug.contains("Login failed for user pilot"));
		// No '<' left means the HTML tags of the server's reply were stripped before writing.
		assertFalse(debug, debug.contains("<"));
		assertTrue(leonardo.flights.isEmpty());
	}

	@Test
	public void missingIgcFilePostsNothing() {
		assertFalse(submit("absent", "secret", "1"));
		// A count of zero shows that no request at all reached the server, not even a failed one.
		assertEquals(0, leonardo.requests.get());
	}
}
