/*
 * Swing front end of a line echo server, runnable as an applet or, through main, as a standalone
 * frame. The start button creates a Serveur thread on the typed port. That thread calls
 * ajoutClient for each accepted socket, which starts one Ecoute thread per client, and each Ecoute
 * calls oterClient when its connection ends. The lesClients vector is shared by these threads, and
 * the visible list is rebuilt from it on the event thread after each change. stopper resets the
 * window when the server thread ends.
 */
package veltemex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AVelteMex  extends JApplet {
  /**
   * Set by main before init; it switches getParameter from applet parameters to system properties.
   */
  boolean isStandalone = false;
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JTextField port = new JTextField();
  JButton startButton = new JButton();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  DefaultListModel laListe = new DefaultListModel();
  JPanel jPanel4 = new JPanel();
  JLabel jLabel3 = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  JList jList1 = new JList();
  /**
   * Created anew on each start; the stop branch of the button calls its stopper.
   */
  Serveur s;
  /**
   * Keeps its previous value, null at first, when the local host name lookup fails, and the status
   * text then shows that value.
   */
  String hote;

  //Get a parameter value
  public String getParameter(String key, String def) {
    // For example, with isStandalone true, getParameter("x", "d") returns the system property x,
    // or "d" when that property is unset.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  //Construire l'applet
  public AVelteMex() {
  }

  //Initialiser l'applet
  public void init() {
    try  {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  //Composant d'initialisation
  private void jbInit() throws Exception  {
    this.setSize(new Dimension(400, 300));
    jPanel1.setLayout(borderLayout1);
    jPanel2.setLayout(borderLayout2);
    jPanel3.setBorder(BorderFactory.createEtchedBorder());
    jPanel3.setPreferredSize(new Dimension(100, 100));
    port.setPreferredSize(new Dimension(40, 21));
    port.setText("7");
    startButton.setText("d\u00e9marrer");
    startButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startButton_actionPerformed(e);
          }
        });
    jLabel1.setText("port");
    jLabel2.setText(" ");
    jLabel2.setFont(new Font("Dialog", Font.PLAIN, 14));
    jLabel2.setForeground(Color.red);
    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel3.setFont(new Font("Dialog", Font.PLAIN, 14));
    jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel3.setText("les clients connect\u00e9s");
    jPanel4.setLayout(borderLayout3);
    jList1.setBorder(BorderFactory.createEtchedBorder());
    jList1.setModel(laListe);
    jPanel4.setBorder(BorderFactory.createEtchedBorder());
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jPanel2, BorderLayout.WEST);
    jPanel2.add(jPanel3, BorderLayout.NORTH);
    jPanel3.add(jLabel1, null);
    jPanel3.add(port, null);
    jPanel3.add(startButton, null);
    jPanel1.add(jPanel4, BorderLayout.CENTER);
    jPanel4.add(jLabel3, BorderLayout.NORTH);
    jPanel4.add(jList1, BorderLayout.CENTER);
    this.getContentPane().add(jLabel2, BorderLayout.NORTH);
  }
  //Start the applet
  public void start() {
  }
  //Stop the applet
  public void stop() {
  }
  //Destroy the applet
  public void destroy() {
  }
  //Get Applet information
  public String getAppletInfo() {
    return "Information applet";
  }
  //Get parameter info
  public String[][] getParameterInfo() {
    return null;
  }

  //Main method
  static public void main(String[] args) {
    AVelteMex applet = new AVelteMex();
    // Must be set before init so that getParameter reads system properties instead of applet
    // parameters.
    applet.isStandalone = true;
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("Serveur \u00e9cho ");
    frame.getContentPane().add(applet, BorderLayout.CENTER);
    // init and start are called by hand here, since no applet host calls them.
    applet.init();
    applet.start();
    frame.setSize(400,320);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the frame on the screen.
    frame.setLocation((d.width - frame.getSize().width) / 2,
		      (d.height - frame.getSize().height) / 2);
    frame.setVisible(true);
  }

  /**
   * Called from the Serveur thread when its run ends. A null or empty message, as sent on
   * interrupt, shows the inactive text; otherwise the exception message is shown. The button
   * returns to its start label so the next click creates a new server, and all client connections
   * are closed.
   */
  void stopper(String message) {
    jLabel2.setText(message);
    if (message == null ||
	message.compareTo("")== 0)
      jLabel2.setText("serveur \u00e9cho sur " + hote + " inactif");
    else
      jLabel2.setText(message);
    startButton.setText("d\u00e9marrer");
    oterTousLesClients();
  }

  void startButton_actionPerformed(ActionEvent e) {
    // The button label doubles as the running state: the start label means no server is running.
    if (startButton.getText().compareTo("d\u00e9marrer")== 0) {
      try {
	hote = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException uhe) {
      }
      // A non-numeric port makes parseInt throw here, before any server exists, so the label and
      // button stay unchanged.
      s = new Serveur(this, Integer.parseInt(port.getText()));
      jLabel2.setText("serveur \u00e9cho sur " + hote + " actif");
      startButton.setText("arreter");
      s.start();
    }
    else {
      // Closing the listening socket makes accept fail in the server thread, which then calls
      // stopper with the exception message to set the status and drop the clients.
      s.stopper();
      startButton.setText("d\u00e9marrer");
    }
  }

  /**
   * Ecoute threads of the connected clients, touched by the server thread, each client thread and
   * the event thread.
   */
  Vector lesClients = new Vector();

  // Rebuilds the list model from lesClients, on the event thread and under the lock that oterClient
  // holds.
  Runnable majListe = new Runnable() {
      public void run() {
	synchronized (AVelteMex.this) {
	  laListe.clear();
	  for (int i=0; i<lesClients.size(); i++)
	    laListe.addElement(((Ecoute)lesClients.elementAt(i)).getNom());
	}
      }
    };

  void ajoutClient(Socket socket) {
    Ecoute e = new Ecoute(this,socket);
    // The client is added before its thread starts, so a connection that ends at once still finds
    // itself here to remove.
    lesClients.addElement(e);
    e.start();
    SwingUtilities.invokeLater(majListe);
  }

  /**
   * Synchronized on the applet, the same lock majListe takes, so a list rebuild never runs in the
   * middle of a removal. An Ecoute already removed by oterTousLesClients still lands here;
   * removeElement then finds nothing and the socket is closed again.
   */
  synchronized void oterClient(Ecoute e) {
    lesClients.removeElement(e);
    try {
      e.leSocket.close();
    }
    catch (IOException ioe) {
    }
    SwingUtilities.invokeLater(majListe);
  }

  synchronized void oterTousLesClients() {
    // Walks backwards so removeElementAt does not shift the indices still to visit; with 3 clients
    // it removes index 2, then 1, then 0.
    for (int i=lesClients.size()-1; i>=0; i--) {
      Ecoute e = (Ecoute)lesClients.elementAt(i);
      try {
	// Closing the socket ends that client's readLine, and its thread then calls oterClient.
	e.leSocket.close();
      }
      catch (IOException ioe) {
      }
      lesClients.removeElementAt(i);
    }
    laListe.clear();
  }
}
