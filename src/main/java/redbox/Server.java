package redbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Server {

	private static int uniqueId; // fortlaufende id der Clients
	private ArrayList<ClientThread> al; // Arraylist der verbunden Benutzer
	private main sg; // Verweis auf das Hauptfenster
	private SimpleDateFormat sdf; // für die Zeitausgabe
	private int port; // Port des Servers
	private volatile boolean keepGoing; // wenn true= Server weiter laufen

	public Server(int port, main sg) {
		this.sg = sg; // Ref auf das Swing interface
		this.port = port; // Port listening zu
		sdf = new SimpleDateFormat("HH:mm:ss"); // Format wie im debug
		// Clients verbunden arraylist erstellen
		al = new ArrayList<ClientThread>();
	}

	public void start() { // ab jetzt Server laufen
		keepGoing = true;
		// Server in der unendlichen Schleife

		try {
			// Socket Objekt für Feedback der Eingangs
			ServerSocket serverSocket = new ServerSocket(port);

			// Server immer noch run lop
			while (keepGoing) {
				// nachricht
				System.out.println("Server waiting for Clients on port " + port + ".");
				displayEvent("Server waiting for Clients on port " + port + ".");

				Socket socket = serverSocket.accept(); // Loop zur Verbindung
														// annehmen
				// Wenn keepGoing false dann keine connection mehr zulassen
				if (!keepGoing) {

					displayEvent("KEEP");
					socket.close();

					break;
				}
				// neue Protokoll erstellen für die Client Verbindung wenn es
				// verbunden ist, in eigenem Thread: das Warten auf die Anmeldung hält keine weiteren Clients auf
				new Thread(() -> {
					ClientThread t = new ClientThread(socket); // erstellen eines
																// neuen Threads
					synchronized (this) {
						al.add(t); // Hinzufügen des Threads in die arraylist
					}

					t.start();

					// Menge an Benutzer & Sendet Benutzer an Client
					main.send_benutzer();
					main.Senden(main.btnGo.getText());
				}).start();
			}
		
			displayEvent("KEEP STOP");
			try {
				serverSocket.close();
				for (int i = al.size() - 1; i >= 0; --i) {
					ClientThread tc = al.get(i);
					try {
						tc.out.close();
						tc.fromClient.close();
						tc.socket.close();
						main.send_benutzer(); //Senden benutzer an alle
					} catch (IOException ioE) {
						// nix
					}
				}
			} catch (Exception e) {
				displayEvent("Exception closing the server and clients: " + e);
			}
		} catch (IOException e) {
			String msg = sdf.format(new Date()) + " Exception on new ServerSocket: " + e + "\n";
			displayEvent(msg);
		}
	}

	// Wird benutzer um keepGoing auf false setzen
	protected void stop() {
		//neuen Socket öffnen
		keepGoing = false;
		try {
			new Socket("localhost", port).close();
		} catch (Exception e) {
			// nix
		}

	}

	// Method zur Anzeige von Vorgänge
	private void display(String msg, String user, Integer id) {
		
		//Wenn es nicht null ist dann wird es zum Hauptfenster geschickt
		if (sg != null) {

			main.auswerten_client(msg, user, id);
		}
	}

	private void displayEvent(String msg) {
		//Wenn es null ist dann es wird die Nachricht ausgedruckt
		if (sg == null) {
			System.out.println(msg);
		} else {
			//wenn nicht null dann wird es zum Log fenster geschickt
			main.appendEvent(msg);
		}
	}

	// broadcast nachricht an alle Clients
	//Das Client welche es schriebt an alle
	synchronized void broadcast_ausschluss(String message, Integer id) {
		int i = al.size();
		while (--i >= 0) {

			ClientThread ct = al.get(i); // Objekt des Clients anhand i

			if (ct.id != id) { //wenn es nicht identisch sind dann wird das Nachricht ausgeschlossen versenden
			
				if (!ct.writeMsg(message)) { //message versenden
					al.remove(ct); // Disconnected Client entfernen
					System.out.println("Disconnected Client " + ct.username + " removed from list.");
					// Counter
					sg.appendRoom("Angemeldet noch " + al.size() + " Benutzer");
					// Senden Länge Benutzer an Gui
					main.send_benutzer();
				}
			}
		}
	}

	// Unterschiedliche Broadcast Optionen
	//Senden an eine spezifische Client
	synchronized void broadcast_client(String message, Integer id) {
		int i = al.size();
		while (--i >= 0) {
			ClientThread ct = al.get(i);

			if (ct.id == id) {
				if (!ct.writeMsg(message)) {
					al.remove(ct);
					System.out.println("Disconnected Client " + ct.username + " removed from list.");
					// Counter
					sg.appendRoom("Angemeldet noch " + al.size() + " Benutzer");
					// Senden Länge Benutzer an Gui
					main.send_benutzer();
				
				}
			}
		}
	}

	//Senden an alle
	synchronized void broadcast(String message) {
		int i = al.size();
		while (--i >= 0) { // für alle angemeldeten Client
			ClientThread ct = al.get(i);

			if (!ct.writeMsg(message)) {
				al.remove(ct); // Disconnected Client entfernen
				System.out.println("Disconnected Client " + ct.username + " removed from list.");
				// Counter
				sg.appendRoom("Angemeldet noch " + al.size() + " Benutzer");
				// Senden Länge Benutzer an Gui
				main.send_benutzer();
			}

		}

	}

	// Client wird wegen LogOut geschlossen
	synchronized void remove(int id) {
		for (int i = 0; i < al.size(); i++) {

			ClientThread ct = al.get(i);

			if (ct.id == id) {
				al.remove(i);

				// Entfernen des Benutzers aus ArrayLIST
				main.libenutzer.removeBenutzer(id);

				// Counter
				sg.appendRoom("Angemeldet noch " + al.size() + " Benutzer");
				// Senden
				main.send_benutzer();
				return;
			}

		}
	}

	// start Server
	public static void main(String[] args) {
		int portNumber = 1500; // Default
		switch (args.length) {
		case 1:
			// wenn geändert wird
			try {
				portNumber = Integer.parseInt(args[0]);
			} catch (Exception e) {
				System.out.println("Invalid port number.");
				System.out.println("Usage is: > java Server [portNumber]");
				return;
			}
		case 0: 	// wenn es keine Änderung gibt dann
			break;
		default: 	// wenn etwas fishy ist
			System.out.println("Usage is: > java Server [portNumber]");
			return;

		}
		System.out.println("Usage is: > java Server [portNumber]");

		System.out.println("Usage is: > java Server [portNumber]");

		// Server ohne Fenster starten
		main.server = new Server(portNumber, null);
		main.server.start();
	}

	// Threads für Verbindung aufnehmen
	class ClientThread extends Thread {
		Socket socket; // Object für das Aufnehmen und senden von Nachrichten
		BufferedReader fromClient; // für das lesen von Nachrichten
		PrintStream out;	//für das senden von Nachrichten
		int id; //id des Clients
		String username; // Name des Client Threads
		String IP; //IP des Benutzers
		String Eingang;
		boolean keepGoing2 = true; // weiterlaufen des Threads

		// CONSTRUCTOR
		ClientThread(Socket socket) {
			synchronized (Server.class) {
				id = ++uniqueId; //erhöhen der id für den Client
			}
			this.socket = socket;

			System.out.println("Thread trying to create Object Input/Output Streams");

			// Streams erstellen
			try {

				// erstellen von Output stream für diesen client
				out = new PrintStream(socket.getOutputStream(), true);

				// FROM CLIENT NACHRICHTEN
				fromClient = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				// Readline Eingang aus Client
				String ein = fromClient.readLine();
				if (ein == null) {
					throw new IOException("Anmeldezeile fehlt");
				}

				// splitten der Eingangs
				String[] einsplit = ein.split(";");
				if (einsplit.length < 2) {
					throw new IOException("Anmeldezeile unvollständig");
				}
				username = einsplit[0];
				IP = einsplit[1];

				// Debug anzeige des angemeldeten Client
				sg.appendRoom(username + "," + "id" + id + " verbunden...");

				// Neuer Benutzer und IP in das Array LIST
				main.libenutzer.addBenutzer(username, id, IP);

				// Senden an alle Benutzer
				System.out.println("neuer Benutzer " + username);
				main.send_benutzer();

				// Prüfen ob ein Benutzername fehlt
				if (username == null) {
					displayEvent("Username NULL ");
				}			

			} catch (
			IOException e) { 
				displayEvent("Exception beim erstellen Input/output Streams: " + e);
				remove(id); // id aus liste entfernen
				return;
			}
		}

		/**
		 * Lesen der Nachrichten des Clients
		 */
		@Override
		public void run() {
			boolean keepGoing2 = true;
			sg.appendRoom("RUN");

			// Endlosschleife
			while (keepGoing2) {
				try {

					if (out.checkError()) {
						keepGoing2 = false;
						sg.appendRoom(username + "socket checkError");
						remove(id);
						break;

					}
					if (socket.isConnected() == false) {
						keepGoing2 = false;
						sg.appendRoom(username + "socket geschlossen");
						remove(id);
						break;

					}
					if (out == null) {
						sg.appendRoom("out=null");
						remove(id);
						keepGoing2 = false;
						break;
					}
					if (out.checkError()) {
						sg.appendRoom("checkError 2");
						remove(id);
						keepGoing2 = false;
						break;
					}
					if (socket == null) {
						keepGoing2 = false;
						remove(id);
						sg.appendRoom(username + "socket=null");
						break;

					}
					if (keepGoing2 == false) {
						sg.appendRoom("keepgoing2");
						remove(id);
						break;

					}
					if (fromClient == null) {
						keepGoing2 = false;
						remove(id);
						sg.appendRoom(username + " fromClient==null");
						break;

					}
					String ein;
					try {

						ein = fromClient.readLine();

						// Behaundeln Logout von Client
						if (ein.equals("abmelden")) {
							displayEvent(username + " abgemeldet mit LOGOUT message.");
							keepGoing2 = false;
							remove(id);

						}
						// Auswerten von Nachricht
						display(ein, username, id);

					} catch (IOException e) {
						displayEvent(username + " abgemeldet mit exception message.");
						keepGoing2 = false;
						remove(id);
						sg.appendRoom(username + " Exception lesen Streams: " + e);
					}
				} catch (Exception y) {
					displayEvent(username + " XXXX" + y);
					keepGoing2 = false;
					remove(id);

				}

			}
			// Es ist unterbrochen
			sg.appendRoom(username + id + " abgemeldet es wird geschlossen");
			// Senden Benutzer an Client
			main.send_benutzer();
			// Beenden des threads
			remove(id);
			close();

		}

		// Variable um Thread zu beenden
		private void close() {
			keepGoing2 = false;
			// Verbindung schließen

			// Socket schließen
			if (socket != null) {

				try {

					socket.close();
					sg.appendRoom("Socket geschlossen");

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			// schließen des Output streams
			if (out != null) {
				out.close();
				sg.appendRoom("out geschlossen");
			}

			if (fromClient != null) {
				try {
					fromClient.close();
					sg.appendRoom("fromClient geschlossen");
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
			sg.appendRoom("Close");

		}
		
		//Schreiben einer Nachricht an den Thread
		private boolean writeMsg(String msg) {
			// wenn Verbindung schon zu
			if (out.checkError()) {
				keepGoing2 = false;
				sg.appendRoom(username + "socket checkError");
				remove(id);
				return false;

			}
			if (socket.isConnected() == false) {
				keepGoing2 = false;
				sg.appendRoom(username + "socket geschlossen");
				remove(id);
				return false;

			}
			if (out == null) {
				sg.appendRoom("out=null");
				remove(id);
				keepGoing2 = false;
				return false;
			}
			if (out.checkError()) {
				sg.appendRoom("checkError 2");
				remove(id);
				keepGoing2 = false;
				return false;
			}
			if (socket == null) {
				keepGoing2 = false;
				remove(id);
				sg.appendRoom(username + "socket=null");
				return false;

			}
			if (keepGoing2 == false) {
				sg.appendRoom("keepgoing2");
				remove(id);
				return false;

			}
			if (fromClient == null) {
				keepGoing2 = false;
				remove(id);
				sg.appendRoom(username + " fromClient==null");
				return false;

			}

			out.println(msg);
			return true;
		}
	}
}
