/*
 * Runs the real window and server in one JVM and stands sockets in for robots: each Robo connects,
 * sends a login line and reads lines that must match a regex. The window and main's static fields
 * (server, libenutzer, event, room, btnGo) are shared by all tests, so after each test aufraeumen
 * closes every robot socket, waits until the user list is empty, stops a running server and sets
 * the signal back to Stop. Checks on Swing state run on the EDT and are polled, because the window
 * fills its text areas later through invokeLater.
 */
package redbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Tests durch das Hauptfenster und den Server, Sockets stehen für die Roboter
public class ServerTest {

	static main fenster;
	/**
	 * Each Robo adds itself here in its constructor, so aufraeumen can close every socket a test
	 * opened.
	 */
	List<Robo> robos = new ArrayList<Robo>();

	// Ein Roboter: meldet sich mit name;127.0.0.1 an
	class Robo {
		Socket socket;
		BufferedReader ein;
		PrintStream aus;
		/**
		 * Holds only the lines read by the last warte call, since warte clears it first; tests use
		 * it to show that a line did not arrive before the awaited one.
		 */
		List<String> gelesen = new ArrayList<String>();

		Robo(int port, String anmeldung) throws IOException {
			socket = new Socket("localhost", port);
			// After 5 seconds without data readLine throws instead of blocking, so a missing line
			// fails the test rather than hanging it.
			socket.setSoTimeout(5000);
			ein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			aus = new PrintStream(socket.getOutputStream(), true);
			aus.println(anmeldung);
			robos.add(this);
		}

		// liest bis eine Zeile passt, merkt sich alles Gelesene
		Matcher warte(String regex) throws IOException {
			gelesen.clear();
			while (true) {
				String zeile = ein.readLine();
				assertTrue("Ende statt " + regex + " nach " + gelesen, zeile != null);
				gelesen.add(zeile);
				// matches() needs the whole line to fit, so warte("Stop") does not stop at a line
				// such as "robo2: Stop".
				Matcher m = Pattern.compile(regex).matcher(zeile);
				if (m.matches()) {
					return m;
				}
			}
		}

		// liest bis zum Ende des Streams
		void warteEnde() throws IOException {
			// With the socket timeout, a connection the server keeps open makes this throw after 5
			// seconds instead of looping forever.
			while (ein.readLine() != null) {
			}
		}
	}

	@BeforeClass
	public static void fensterOeffnen() throws Exception {
		SwingUtilities.invokeAndWait(() -> fenster = new main());
	}

	static void klick(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// prüft auf dem EDT, wo das Fenster seine Bereiche füllt
	static void warteBis(BooleanSupplier bedingung) throws Exception {
		boolean[] erfuellt = new boolean[1];
		// Up to 500 rounds of 10 ms, about 5 seconds, before the assertion fails.
		for (int i = 0; i < 500 && !erfuellt[0]; i++) {
			Thread.sleep(10);
			// Reads the condition on the EDT, so the check also sees text appended there by
			// invokeLater calls queued earlier.
			klick(() -> erfuellt[0] = bedingung.getAsBoolean());
		}
		assertTrue(erfuellt[0]);
	}

	static int freierPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// Port eintragen, Start klicken, warten bis der Server annimmt
	static int starte() throws Exception {
		int port = freierPort();
		klick(() -> fenster.tPort.setText("" + port));
		klick(fenster.btnStart::doClick);
		// starten runs start() on its own thread, so the port may only be used once this log line
		// has appeared.
		warteBis(() -> main.event.getText().contains("Server waiting for Clients on port " + port + "."));
		return port;
	}

	@After
	public void aufraeumen() throws Exception {
		for (Robo r : robos) {
			r.socket.close();
		}
		// Waiting here keeps one test's users from appearing in the next test's list.
		warteBis(() -> main.libenutzer.isEmpty());
		if (main.server != null) {
			klick(fenster.btnStart::doClick);
		}
		// btnGo is static and keeps its text between tests; the server is already stopped at this
		// point, so Senden sends nothing and only the text changes back.
		if (main.btnGo.getText().equals("Go")) {
			klick(main.btnGo::doClick);
		}
	}

	@Test
	public void fensterStartetUndBeendetServer() throws Exception {
		// "x1500" makes Integer.parseInt throw, so starten only logs and server stays null.
		klick(() -> fenster.tPort.setText("x1500"));
		klick(fenster.btnStart::doClick);
		warteBis(() -> main.event.getText().contains("Invalid port number."));
		assertNull(main.server);

		int port = starte();
		for (int i = 1; i <= 6; i++) {
			new Robo(port, "robo" + i + ";127.0.0.1").warte("Stop");
		}

		// server is not null now, so starten calls stop and sets it to null.
		klick(fenster.btnStart::doClick); // zweiter Klick beendet den Server
		for (Robo r : robos) {
			r.warteEnde(); // jeder Roboter wird getrennt
		}
		warteBis(() -> main.libenutzer.isEmpty());
	}

	@Test
	public void konsolenstart() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process falsch = new ProcessBuilder(java, "-cp", "target/classes", "redbox.Server", "abc")
				.redirectErrorStream(true).start();
		String ausgabe = new String(falsch.getInputStream().readAllBytes());
		assertTrue(ausgabe, ausgabe.startsWith("Invalid port number.\nUsage is: > java Server [portNumber]"));

		int port = freierPort();
		Process server = new ProcessBuilder(java, "-cp", "target/classes", "redbox.Server", "" + port)
				.redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			while (!log.readLine().startsWith("Server waiting for Clients on port " + port)) {
			}
			Robo robo1 = new Robo(port, "robo1;127.0.0.1");
			robo1.warte("Benutzer;1;\\d+,robo1,127\\.0\\.0\\.1");
			robo1.warte("Stop");
		} finally {
			server.destroy();
		}
	}

	@Test
	public void benutzerlisteUndAbmelden() throws Exception {
		int port = starte();
		Socket stumm = new Socket("localhost", port); // ohne Anmeldezeile hält er die anderen nicht auf
		Robo robo1 = new Robo(port, "robo1;127.0.0.1");
		// group(1) captures the id the server gave robo1, used to build the expected lines below.
		String id1 = robo1.warte("Benutzer;1;(\\d+),robo1,127\\.0\\.0\\.1").group(1);
		Robo robo2 = new Robo(port, "robo2;127.0.0.1");
		String beide = "Benutzer;2;" + id1 + ",robo1,127\\.0\\.0\\.1;(\\d+),robo2,127\\.0\\.0\\.1";
		String id2 = robo2.warte(beide).group(1);
		// send_benutzer goes to every client, so robo1 also receives the two-user line.
		robo1.warte(beide);
		assertEquals(id1 + ",robo1,127.0.0.1", main.libenutzer.get(0));
		assertEquals(id2 + ",robo2,127.0.0.1", main.libenutzer.get(1));

		robo2.aus.println("abmelden");
		robo2.warteEnde(); // Server schließt die Verbindung
		robo1.warte("Benutzer;1;" + id1 + ",robo1,127\\.0\\.0\\.1");
		warteBis(() -> main.libenutzer.size() == 1);
		assertEquals(id1 + ",robo1,127.0.0.1", main.libenutzer.get(0));

		// Anmeldung ohne ; wird abgelehnt, kein Benutzer dazu
		new Robo(port, "robo");
		warteBis(() -> main.event.getText().contains("Anmeldezeile unvollständig"));
		assertEquals(1, main.libenutzer.size());
		stumm.close();
	}

	@Test
	public void goSignal() throws Exception {
		int port = starte();
		Robo robo1 = new Robo(port, "robo1;127.0.0.1");
		robo1.warte("Stop");
		Robo robo2 = new Robo(port, "robo2;127.0.0.1");
		robo2.warte("Stop");

		klick(main.btnGo::doClick);
		assertEquals("Go", main.btnGo.getText());
		robo1.warte("Go");
		robo2.warte("Go");
		klick(main.btnGo::doClick);
		assertEquals("Stop", main.btnGo.getText());
		robo1.warte("Stop");
	}

	@Test
	public void nachrichtenAnAndereUndAnEinen() throws Exception {
		int port = starte();
		Robo robo1 = new Robo(port, "robo1;127.0.0.1");
		String id1 = robo1.warte("Benutzer;1;(\\d+),robo1,.*").group(1);
		robo1.warte("Stop");
		Robo robo2 = new Robo(port, "robo2;127.0.0.1");
		robo2.warte("Stop");
		robo1.warte("Stop");

		robo1.aus.println("hallo");
		robo2.warte("robo1: hallo");
		// split(";", 3) gives "an", the id and "nur du", so only the client with id1 gets "robo2:
		// nur du".
		robo2.aus.println("an;" + id1 + ";nur du");
		robo1.warte("robo2: nur du");
		// gelesen holds everything robo1 read since its last "Stop", so an echoed "robo1: hallo"
		// would have shown up there.
		assertFalse(robo1.gelesen.contains("robo1: hallo")); // nie zurück an den Schreiber

		// id keine Zahl: gewöhnliche Nachricht, robo2 bleibt verbunden
		robo2.aus.println("an;abc;x");
		// "abc" makes parseInt throw, so the whole text goes to all other clients through
		// broadcast_ausschluss.
		robo1.warte("robo2: an;abc;x");
		robo1.aus.println("ok");
		robo2.warte("robo1: ok");
		assertFalse(robo2.gelesen.contains("robo2: nur du"));
		assertFalse(robo2.gelesen.contains("robo2: an;abc;x"));
		// auswerten_client writes each message to the room before routing it, so both the ordinary
		// and the failed direct message appear there.
		warteBis(() -> main.room.getText().contains("robo1: hallo\n") && main.room.getText().contains("robo2: an;abc;x\n"));
	}
}
