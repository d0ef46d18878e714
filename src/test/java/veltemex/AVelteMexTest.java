/*
 * Exercises the echo-server applet through its Swing controls. Each test gets a fresh standalone
 * applet on a port that was free a moment earlier. It toggles the server with the start button on
 * the event thread and talks to it over loopback sockets. Helpers poll for about five seconds (250
 * tries, 20 ms apart), because the server, its client threads and the list model change
 * asynchronously. The tests check echoing, listed client names, closing of the port and open
 * connections, restart, start-up errors and where parameters come from.
 */
package veltemex;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AVelteMexTest {
  AVelteMex applet = new AVelteMex();
  int lePort;

  @BeforeEach
  void initialiser() throws Exception {
    // Standalone mode is set before init; the last test shows it makes getParameter read system
    // properties instead of the applet stub.
    applet.isStandalone = true;
    applet.init();
    // Port 0 asks the system for a free port, which is released at once so the server under test
    // can bind it.
    try (ServerSocket libre = new ServerSocket(0)) {
      lePort = libre.getLocalPort();
    }
    applet.port.setText("" + lePort);
  }

  @AfterEach
  void arreter() throws Exception {
    // The button reads "arreter" only while a server runs, so clicking stops any server a test
    // left running; join then waits up to 5 s for its thread to end.
    if (applet.startButton.getText().equals("arreter"))
      cliquer();
    if (applet.s != null)
      applet.s.join(5000);
  }

  void cliquer() throws Exception {
    // Runs the click on the event dispatch thread and blocks until the handler returns, so label
    // and button text can be asserted right after.
    SwingUtilities.invokeAndWait(() -> applet.startButton.doClick());
  }

  static void attendre(BooleanSupplier condition) throws InterruptedException {
    // After the last poll the condition is asserted once more, so one still false fails the test.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
      Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  /** Connects once the server accepts, reads with a bounded wait. */
  Socket client() throws Exception {
    // Refused connections are retried every 20 ms; the refusal at i == 250, the 251st, is
    // rethrown, and the 5 s read timeout keeps a silent server from hanging a test.
    for (int i = 0; ; i++) {
      try {
	Socket socket = new Socket("127.0.0.1", lePort);
	socket.setSoTimeout(5000);
	return socket;
      }
      catch (ConnectException ce) {
	if (i == 250)
	  throw ce;
	Thread.sleep(20);
      }
    }
  }

  static void echo(Socket socket, String ligne) throws Exception {
    socket.getOutputStream().write(ligne.getBytes());
    // Reads exactly as many bytes as were sent; for ASCII text the character count equals the byte
    // count, so the whole echo is compared.
    assertEquals(ligne, new String(socket.getInputStream().readNBytes(ligne.length())));
  }

  @Test
  void mainOuvreLaFenetre() {
    // The frame is not returned, so it is found among all frames by its title, which ends in a
    // space; the applet is the first component of its content pane.
    AVelteMex.main(new String[0]);
    JFrame frame = null;
    for (Frame f : Frame.getFrames())
      if (f.isVisible() && f.getTitle().equals("Serveur \u00e9cho "))
	frame = (JFrame) f;
    assertNotNull(frame);
    try {
      AVelteMex lApplet = (AVelteMex) frame.getContentPane().getComponent(0);
      assertEquals("7", lApplet.port.getText());
      assertEquals("d\u00e9marrer", lApplet.startButton.getText());
    }
    finally {
      frame.dispose();
    }
  }

  @Test
  void demarrerServeur() throws Exception {
    cliquer();
    assertEquals("serveur \u00e9cho sur " + InetAddress.getLocalHost().getHostName() + " actif",
		 applet.jLabel2.getText());
    assertEquals("arreter", applet.startButton.getText());
    client().close();
  }

  @Test
  void echoDeDeuxClients() throws Exception {
    cliquer();
    try (Socket a = client(); Socket b = client()) {
      echo(a, "bonjour\n");
      echo(b, "salut monde\n");
      echo(a, "a plus\n");
      echo(b, "fin\n");
      // Both clients connect from loopback, so the list should hold that one host name twice, one
      // entry per client.
      String nom = a.getInetAddress().getHostName();
      attendre(() -> applet.laListe.size() == 2);
      assertEquals(List.of(nom, nom), List.of(applet.laListe.toArray()));
    }
  }

  @Test
  void arreterFermeLePortEtLesClients() throws Exception {
    cliquer();
    try (Socket a = client(); Socket b = client()) {
      attendre(() -> applet.laListe.size() == 2);
      Serveur ancien = applet.s;
      cliquer();
      // Once stopped, the port must refuse connections and each client must read end of stream.
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", lePort));
      assertEquals(-1, a.getInputStream().read());
      assertEquals(-1, b.getInputStream().read());
      ancien.join(5000);
      attendre(() -> applet.laListe.isEmpty());
      assertEquals("d\u00e9marrer", applet.startButton.getText());
      assertFalse(applet.jLabel2.getText().contains("actif"));
    }
    // A second click must start a fresh server on the same port.
    cliquer();
    try (Socket c = client()) {
      echo(c, "encore\n");
    }
  }

  @Test
  void finDEntreeOteLeClient() throws Exception {
    cliquer();
    try (Socket a = client()) {
      // Half-closing the output ends the input after two lines; both lines, 8 bytes, must come
      // back before the server closes the connection.
      a.getOutputStream().write("un\ndeux\n".getBytes());
      a.shutdownOutput();
      InputStream in = a.getInputStream();
      assertEquals("un\ndeux\n", new String(in.readNBytes(8)));
      assertEquals(-1, in.read());
      attendre(() -> applet.laListe.isEmpty());
    }
    Socket b = client();
    attendre(() -> applet.laListe.size() == 1);
    b.close();
    attendre(() -> applet.laListe.isEmpty());
    // d leaves (closed by the listener) while the list is rebuilt for the newcomer e: two listed.
    try (Socket c = client(); Socket d = client()) {
      attendre(() -> applet.laListe.size() == 2);
      AtomicBoolean fermer = new AtomicBoolean(true);
      // On the first added entry the listener closes d and sleeps 500 ms, so d's departure
      // overlaps the list update for e.
      applet.laListe.addListDataListener(new ListDataListener() {
	  public void intervalAdded(ListDataEvent e) {
	    try {
	      if (fermer.getAndSet(false)) {
		d.close();
		Thread.sleep(500);
	      }
	    }
	    catch (Exception ex) {
	    }
	  }
	  public void intervalRemoved(ListDataEvent e) { }
	  public void contentsChanged(ListDataEvent e) { }
	});
      try (Socket e = client()) {
	// Sleeping past the listener's 500 ms and flushing the event queue lets pending list updates
	// finish before the count is checked.
	attendre(() -> !fermer.get() && applet.lesClients.size() == 2);
	Thread.sleep(600);
	SwingUtilities.invokeAndWait(() -> { });
	assertEquals(2, applet.laListe.size());
      }
    }
  }

  @Test
  void erreursAuDemarrage() throws Exception {
    String message;
    try (ServerSocket occupe = new ServerSocket(lePort)) {
      // The message of a real bind failure is captured so the label can be compared with it
      // exactly.
      message = assertThrows(BindException.class, () -> new ServerSocket(lePort)).getMessage();
      cliquer();
      applet.s.join(5000);
      assertEquals(message, applet.jLabel2.getText());
      assertEquals("d\u00e9marrer", applet.startButton.getText());
    }
    applet.port.setText("sept");
    // A non-numeric port throws from the handler itself, called with a null event, and leaves
    // label and button as they were.
    assertThrows(NumberFormatException.class, () -> applet.startButton_actionPerformed(null));
    assertEquals(message, applet.jLabel2.getText());
    assertEquals("d\u00e9marrer", applet.startButton.getText());
  }

  @Test
  void getParameterLitProprieteOuPage() {
    System.setProperty("veltemex.essai", "syst\u00e8me");
    try {
      assertEquals("syst\u00e8me", applet.getParameter("veltemex.essai", "def"));
      assertEquals("def", applet.getParameter("veltemex.absent", "def"));
    }
    finally {
      System.clearProperty("veltemex.essai");
    }
    // With standalone off, the stub supplies parameters, and a name it answers with null falls
    // back to the default.
    applet.isStandalone = false;
    applet.setStub(new AppletStub() {
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return name.equals("veltemex.essai") ? "page" : null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
      });
    assertEquals("page", applet.getParameter("veltemex.essai", "def"));
    assertEquals("def", applet.getParameter("veltemex.absent", "def"));
  }
}
