package veltemex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class Ecoute  extends Thread {
  String nom;
  Socket leSocket;
  AVelteMex lApplet;
  BufferedReader entree;
  BufferedWriter sortie;
  
  public Ecoute(AVelteMex applet, Socket socket) {
    // getHostName may do a reverse lookup, and this runs on the thread that calls ajoutClient.
    nom = socket.getInetAddress().getHostName();
    leSocket = socket;
    lApplet = applet;
  }

  String getNom() {
    return nom;
  }

  public void run() {
    try {
      BufferedReader entree = new BufferedReader(new InputStreamReader(leSocket.getInputStream()));
      BufferedWriter sortie = new BufferedWriter(new OutputStreamWriter(leSocket.getOutputStream()));
    
      String chaine;
      // Each line is echoed back with "\n" and flushed at once. The loop ends at the end of the
      // client's input or through an exception, and the client then removes itself.
      while ((chaine = entree.readLine()) != null) {
	sortie.write(chaine+"\n");
	sortie.flush();
	Thread.sleep(100);
      }
      lApplet.oterClient(this);
    }
    catch (IOException ioe) {
      lApplet.oterClient(this);
    }
    catch (InterruptedException ie) {
      lApplet.oterClient(this);
     }
  }
}
