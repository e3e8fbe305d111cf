package redbox;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Hauptfenster: startet und beendet den Server, zeigt Log, Raum und Benutzer
public class main extends JFrame {

	static Server server; // der laufende Server, null wenn keiner läuft
	static Benutzerliste libenutzer = new Benutzerliste(); // angemeldete Benutzer
	static JButton btnGo = new JButton("Stop"); // aktuelles Signal an die Clients
	static JTextArea event = new JTextArea(); // Log fenster
	static JTextArea room = new JTextArea(); // Nachrichten der Clients
	JTextField tPort = new JTextField("1500", 6); // Port des Servers
	JButton btnStart = new JButton("Start"); // Server starten, nochmal: beenden

	main() {
		super("Server");
		JPanel oben = new JPanel();
		oben.add(new JLabel("Port:"));
		oben.add(tPort);
		oben.add(btnStart);
		oben.add(btnGo);
		add(oben, BorderLayout.NORTH);

		JPanel mitte = new JPanel(new GridLayout(1, 3));
		mitte.add(new JScrollPane(room));
		mitte.add(new JScrollPane(event));
		mitte.add(new JScrollPane(new JList<String>(libenutzer)));
		add(mitte, BorderLayout.CENTER);

		btnStart.addActionListener(e -> starten());
		// Signal umschalten und an alle senden
		btnGo.addActionListener(e -> {
			btnGo.setText(btnGo.getText().equals("Stop") ? "Go" : "Stop");
			Senden(btnGo.getText());
		});

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 400);
		setVisible(true);
	}

	// Server starten, wenn er läuft: beenden
	private void starten() {
		if (server != null) {
			server.stop();
			server = null;
			return;
		}
		int port;
		try {
			port = Integer.parseInt(tPort.getText().trim());
		} catch (NumberFormatException e) {
			appendEvent("Invalid port number.");
			return;
		}
		server = new Server(port, this);
		new Thread(server::start).start(); // start() blockiert
	}

	// Zeile in das Log fenster, auf dem EDT
	static void appendEvent(String str) {
		SwingUtilities.invokeLater(() -> event.append(str + "\n"));
	}

	// Zeile in den Raum, auf dem EDT
	static void appendRoom(String str) {
		SwingUtilities.invokeLater(() -> room.append(str + "\n"));
	}

	// Nachricht an alle Clients
	static void Senden(String msg) {
		if (server != null) {
			server.broadcast(msg);
		}
	}

	// Benutzer;Anzahl;id,Name,IP;... an alle Clients
	static void send_benutzer() {
		Object[] alle = libenutzer.toArray();
		StringBuilder zeile = new StringBuilder("Benutzer;" + alle.length);
		for (Object b : alle) {
			zeile.append(";").append(b);
		}
		Senden(zeile.toString());
	}

	// Nachricht eines Clients: an;id;Text nur an diesen Client, sonst an alle anderen
	static void auswerten_client(String msg, String user, Integer id) {
		appendRoom(user + ": " + msg);
		String[] teile = msg.split(";", 3);
		if (teile.length == 3 && teile[0].equals("an")) {
			try {
				server.broadcast_client(user + ": " + teile[2], Integer.parseInt(teile[1]));
				return;
			} catch (NumberFormatException e) {
				// keine Zahl: gewöhnliche Nachricht
			}
		}
		server.broadcast_ausschluss(user + ": " + msg, id);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(main::new);
	}
}
