/*
 * Listens on the given port in its own thread and hands each accepted socket to the applet.
 * Closing the listening socket through stopper ends the loop.
 */
package veltemex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Serveur  extends Thread {
  AVelteMex lApplet;
  ServerSocket sServeur;
  Socket sClient;
  int port;

  public Serveur(AVelteMex applet, int port) {
    this.port = port;
    lApplet = applet;
  }

  public void run() {
    try {
      sServeur = new ServerSocket(port);
      while (true) {
	sClient = sServeur.accept();
	lApplet.ajoutClient(sClient);
	Thread.sleep(100);
      }
    }
    catch (IOException ioe) {
      // Also the normal exit after stopper closes sServeur.
      lApplet.stopper(ioe.getMessage());
    }
    catch (InterruptedException ie) {
      lApplet.stopper("");
    }
  }

  void stopper() {
    try {
      sServeur.close();
    }
    catch(IOException ioe) {
      lApplet.stopper(ioe.getMessage());
    }
  }
}
