/*
 * Keeps the saved ConnectionInfos in memory and in an XML file, and turns them into live
 * Connections. show() reloads the file and opens a modal dialog. Its Connect button pings the
 * server on the UI thread under a busy cursor and, on success, saves a new info and returns the
 * Connection. reconnect() resolves an info by id against the list last read, pings on a daemon
 * thread and hands the result back on the UI thread. The dialog's list indices and the reconnect
 * lookup both rely on the shared connectionInfos list filled by readConnectionInfos.
 */
package t3.utils.connman;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import t3.utils.Daemon3TThread;

/**
 * Connects to servers: the connection dialog, the saved connections (file from the system property
 * connections.file) and reconnecting from a saved ConnectionInfo.
 */
public class ConnectionManager {

	/** Told when a reconnect ends; refreshed.getClient() is null when it failed. */
	public interface RefreshCallback {
		/**
		 * Runs on the UI thread. old carries the given info with no client; refreshed carries the
		 * resolved info and the new client.
		 */
		void connectionRefreshed(Connection old, Connection refreshed);
	}

	/**
	 * Taken from the connection.timeout.ms system property, else 3000 ms; used for both server
	 * selection and socket connect.
	 */
	private static final int TIMEOUT_MS = Integer.getInteger("connection.timeout.ms", 3000);

	/**
	 * The connections.file property wins; otherwise the file is
	 * user.home/.datacompare/connections.xml.
	 */
	private final Path file = Paths.get(System.getProperty("connections.file",
			Paths.get(System.getProperty("user.home"), ".datacompare", "connections.xml").toString()));
	/**
	 * Same order as the dialog's saved list, so a list index picks the matching info here.
	 */
	private final List<ConnectionInfo> connectionInfos = new ArrayList<>();
	private final XStream xStream = new XStream();

	public ConnectionManager() {
		// Starts from no allowed types, then admits null, primitives, String, the list classes and
		// ConnectionInfo. Any other type in the file makes fromXML throw, which
		// readConnectionInfos reports.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[] { String.class, List.class, ArrayList.class, ConnectionInfo.class });
		// Writes each info as a connection element instead of its full class name.
		xStream.alias("connection", ConnectionInfo.class);
	}

	/** Reads the saved connections; a file that cannot be read is reported and gives none. */
	@SuppressWarnings("unchecked")
	public List<ConnectionInfo> readConnectionInfos(Shell shell) {
		// Cleared first, so a missing or unreadable file leaves no saved connections rather than
		// stale ones.
		connectionInfos.clear();
		if (Files.exists(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				connectionInfos.addAll((List<ConnectionInfo>) xStream.fromXML(in));
			} catch (Exception e) {
				Logger.error(e, "Unable to read connections from '" + file + "'");
				MessageDialog.openError(shell, "Saved Connections", "Unable to read the saved connections from '" + file + "':\n\n" + e.getMessage());
			}
		}
		// A copy, so callers cannot change the shared list.
		return new ArrayList<>(connectionInfos);
	}

	/**
	 * Opens the connection dialog. Returns the connected Connection, or null when cancelled.
	 */
	public Connection show(Shell shell) {
		// Reloaded before the dialog is built, because the dialog fills its list from
		// connectionInfos and maps selections back by index.
		readConnectionInfos(shell);
		ConnectionDialog dialog = new ConnectionDialog(shell);
		return dialog.open() == Window.OK ? dialog.result : null;
	}

	/**
	 * Connects again in the background from a saved info (resolved by id against the saved
	 * connections), then calls back on the UI thread; a failure is reported first.
	 */
	public void reconnect(ConnectionInfo info, Shell shell, RefreshCallback callback) {
		// Falls back to the given info when its id is no longer among the saved connections.
		ConnectionInfo resolved = connectionInfos.stream().filter(ci -> ci.getId().equals(info.getId())).findFirst().orElse(info);
		Display display = shell.getDisplay();
		new Daemon3TThread(() -> {
			MongoClient client = null;
			String error = null;
			try {
				client = connect(resolved);
			} catch (RuntimeException e) {
				Logger.warn("Unable to reconnect to " + resolved + ": " + e.getMessage());
				error = e.getMessage();
			}
			// Effectively final copies, so the lambdas below can capture them.
			MongoClient connected = client;
			String message = error;
			// With the display gone, no one can receive the client, so it is closed here.
			if (display.isDisposed()) {
				closeQuietly(connected);
				return;
			}
			display.asyncExec(() -> {
				// The shell can close between queueing and running; the unused client is closed
				// then too.
				if (shell.isDisposed()) {
					closeQuietly(connected);
					return;
				}
				if (message != null) {
					MessageDialog.openError(shell, "Connection Failed", "Could not connect to " + resolved + ":\n\n" + message);
				}
				// Runs after any error dialog, and also on failure, where connected is null.
				callback.connectionRefreshed(new Connection(info, null), new Connection(resolved, connected));
			});
		}, "ConnectionManager::reconnect").start();
	}

	/** A client that has answered a ping; short timeouts make a dead server fail in seconds. */
	private static MongoClient connect(ConnectionInfo info) {
		// Without these limits, an unreachable server would block for the driver's default
		// timeouts.
		MongoClientOptions options = MongoClientOptions.builder().serverSelectionTimeout(TIMEOUT_MS)
				.connectTimeout(TIMEOUT_MS).build();
		MongoClient client = new MongoClient(new ServerAddress(info.getHost(), info.getPort()), options);
		try {
			// The ping forces a real round trip, so an unreachable server fails here within the
			// timeout rather than on first use.
			client.getDatabase("admin").runCommand(new Document("ping", 1));
			return client;
		} catch (RuntimeException e) {
			// A failed client is closed before rethrowing, so only working clients leave this
			// method.
			client.close();
			throw e;
		}
	}

	private static void closeQuietly(MongoClient client) {
		if (client != null) {
			client.close();
		}
	}

	private void saveConnectionInfos(Shell shell) {
		try {
			// toAbsolutePath ensures there is a parent to create even for a bare file name;
			// createDirectories accepts folders that already exist.
			Files.createDirectories(file.toAbsolutePath().getParent());
			try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				xStream.toXML(connectionInfos, out);
			}
		} catch (Exception e) {
			Logger.error(e, "Unable to save connections to '" + file + "'");
			MessageDialog.openError(shell, "Saved Connections", "Unable to save the connections to '" + file + "':\n\n" + e.getMessage());
		}
	}

	/**
	 * Saved connections above, name/host/port below; Connect stays open on failure.
	 */
	private class ConnectionDialog extends Dialog {

		private org.eclipse.swt.widgets.List lstSaved;
		private Text txtName;
		private Text txtHost;
		private Text txtPort;
		private Connection result;

		ConnectionDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Connect to Server");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// JFace's dialog area uses a GridLayout; two columns give one label and text per row,
			// and the list spans both.
			Composite area = (Composite) super.createDialogArea(parent);
			((GridLayout) area.getLayout()).numColumns = 2;

			Label lblSaved = new Label(area, SWT.NONE);
			lblSaved.setText("Saved connections:");
			GridDataFactory.fillDefaults().span(2, 1).applyTo(lblSaved);
			lstSaved = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			GridDataFactory.fillDefaults().span(2, 1).grab(true, true).hint(320, 120).applyTo(lstSaved);
			// Entries are added in connectionInfos order, which the selection listener relies on.
			connectionInfos.forEach(ci -> lstSaved.add(ci.toString()));

			txtName = createField(area, "Name:", "");
			txtHost = createField(area, "Host:", "localhost");
			txtPort = createField(area, "Port:", "27017");

			lstSaved.addListener(SWT.Selection, e -> {
				// Copies the chosen info into the fields; Connect then reuses it when all three
				// values are left unchanged.
				ConnectionInfo ci = connectionInfos.get(lstSaved.getSelectionIndex());
				txtName.setText(ci.getName());
				txtHost.setText(ci.getHost());
				txtPort.setText(String.valueOf(ci.getPort()));
			});
			// Double-click or Enter on a saved entry connects at once.
			lstSaved.addListener(SWT.DefaultSelection, e -> okPressed());
			return area;
		}

		private Text createField(Composite parent, String label, String value) {
			new Label(parent, SWT.NONE).setText(label);
			Text text = new Text(parent, SWT.BORDER);
			text.setText(value);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
			return text;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, "Connect", true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}

		@Override
		protected void okPressed() {
			String host = txtHost.getText().trim();
			int port;
			try {
				port = Integer.parseInt(txtPort.getText().trim());
			} catch (NumberFormatException e) {
				// An unparsable port becomes -1, so the one range check below rejects both bad
				// text and out-of-range numbers.
				port = -1;
			}
			if (host.isEmpty() || port < 1 || port > 65535) {
				MessageDialog.openError(getShell(), "Connect to Server", "Please enter a host and a port between 1 and 65535.");
				return;
			}
			// An empty name defaults to host:port, so host db1 and port 27017 give the name
			// db1:27017.
			String name = txtName.getText().trim().isEmpty() ? host + ":" + port : txtName.getText().trim();
			int p = port;
			// Reusing a saved info with the same name, host and port keeps its id, which reconnect
			// looks up later.
			ConnectionInfo info = connectionInfos.stream()
					.filter(ci -> ci.getName().equals(name) && ci.getHost().equals(host) && ci.getPort() == p)
					.findFirst().orElseGet(() -> new ConnectionInfo(name, host, p));

			MongoClient[] client = new MongoClient[1];
			RuntimeException[] error = new RuntimeException[1];
			// BusyIndicator runs the ping on the UI thread and blocks until it ends; the
			// one-element arrays carry the result out of the lambda.
			BusyIndicator.showWhile(getShell().getDisplay(), () -> {
				try {
					client[0] = connect(info);
				} catch (RuntimeException e) {
					error[0] = e;
				}
			});
			if (error[0] != null) {
				Logger.warn("Unable to connect to " + info + ": " + error[0].getMessage());
				MessageDialog.openError(getShell(), "Connection Failed", "Could not connect to " + info + ":\n\n" + error[0].getMessage());
				// Returning without super.okPressed keeps the dialog open so the user can edit and
				// retry.
				return;
			}
			// ConnectionInfo has no equals of its own, so this is true only for an info reused
			// from the list. Only new infos are added and written to the file.
			if (!connectionInfos.contains(info)) {
				connectionInfos.add(info);
				saveConnectionInfos(getShell());
			}
			result = new Connection(info, client[0]);
			// Sets the OK return code and closes, letting show() return result.
			super.okPressed();
		}
	}
}
