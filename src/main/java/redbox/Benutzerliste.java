package redbox;

import javax.swing.DefaultListModel;

// Liste der angemeldeten Benutzer, eine Zeile je Benutzer: id,Name,IP
public class Benutzerliste extends DefaultListModel<String> {

	// Neuen Benutzer hinten anhängen (Reihenfolge der Anmeldung)
	public void addBenutzer(String name, int id, String ip) {
		addElement(id + "," + name + "," + ip);
	}

	// Benutzer mit der id entfernen
	public void removeBenutzer(int id) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).startsWith(id + ",")) {
				remove(i);
			}
		}
	}
}
