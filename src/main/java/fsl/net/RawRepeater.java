package fsl.net;

import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public final class RawRepeater
  extends Transceiver
  implements Repeater, StandardInputReceiver {

  private HashSet<URL> pollingURLs = new HashSet<URL>();


  /**
  * Entry point for the repeater program.  The command-line arguments may
  * contain one or more URLs of hubs to poll (in order to receive messages
  * from those hubs).
  */
  public static void main (String[] args) {
    Logger.initialize("repeater");
    Logger.logDebug("Starting repeater (version " + Version.getVersion() + ").");

    System.setProperty("fxc.executable.type", TYPE_NAME);

    int minSendThreads = SystemProperties.getPropertyAsInteger("fxc.transceiver.sendthreads.min", 1);
    if (minSendThreads < 0) {
      minSendThreads = 0;
      Logger.logProblem("Minimum send thread pool size must be between 0 " +
                       "and maximum size; using 0 instead of value " +
                        "specified.");
    }

    int maxSendThreads = SystemProperties.getPropertyAsInteger("fxc.transceiver.sendthreads.max", 8);
    if ((maxSendThreads < minSendThreads) || (maxSendThreads == 0)) {
      maxSendThreads = (minSendThreads == 0 ? 1 : minSendThreads);
      Logger.logProblem("Maximum send thread pool size must be greater " +
                        "than 0, and greater than or equal to the minimum " +
                        "size; using " + maxSendThreads + " instead of " +
                        "value specified.");
    }

    int receiveThreads = SystemProperties.getPropertyAsInteger("fxc.transceiver.receivethreads", 4);
    receiveThreads--;        // one fewer than the configured receive thread count
    if (receiveThreads < 0) {
      receiveThreads = 0;
      Logger.logProblem("Receive thread pool size must be 0 or greater; " +
                        "using 0 instead of value specified.");
    }

    RawRepeater repeater = new RawRepeater(minSendThreads, maxSendThreads,
                                           receiveThreads, args);

    // Now, process standard input until it is closed
    new StandardInputProcessor(repeater).run();
  }


  /**
  * Constructs a repeater with the given properties, and registers to
  * receive messages from each of the given HTTP urls.
  */
  private RawRepeater(int minSendThreads, int maxSendThreads,
                      int receiveThreads, String[] urls) {
    super("repeater", null, minSendThreads, maxSendThreads, receiveThreads);

    // See if we need to poll any additional servers
    ArrayList<URL> urlList = URL.getURLs(urls, 80);
    for (int i = 0; i < urlList.size(); i++) {
      if (urlList.get(i).protocol.equals("http")) {
        Logger.logVerbose("Registering to receive messages from HTTP " +
                          "repeater at " + urlList.get(i) + ".");
        registerForMessages(urlList.get(i));
      } else {
        Logger.logVerbose("Not bothering to register to receive messages " +
                          "from " + urlList.get(i) + ", as it is not an HTTP " +
                          "repeater.");
      }
    }
  }


  /**
  * Allows us to begin polling for the given address, so that we will
  * receive messages for that recipient.  See superclass for more about
  * this method.
  */
  void beginPollingForAddedRecipient (Address address) {
    registerForMessages(address.url);
  }


  /**
  * Re-transmits every received message.
  */
  boolean handleReceivedMessage (Communicator.Message message) {
    sendLater(message);
    return true;
  }


  /**
  * Notifies the message sender that delivery could not be completed,
  * unless the failed message was itself a delivery failure notification.
  */
  void handleDeliveryFailure (Address target,
                              Communicator.Message message,
                              Exception problem) {
    if (message instanceof Communicator.DeliveryFailureMessage) {
      Logger.logProblem(message + " could not itself be delivered; " +
                        "no delivery notification failure will " +
                        "be generated so as to avoid generation of " +
                        "potentially infinite numbers of such " +
                        "notification messages.");
      return;
    }

    // Extract all details of the message receipt failure, so we can
    // construct a failure notification message
    Address[] targets;
    Serializable body = null;
    if (message instanceof Communicator.QueryResponseMessage) {
      targets = new Address[1];
      targets[0] = ((Communicator.QueryResponseMessage)message).target;
      if (message instanceof Communicator.BasicQueryResponseMessage) {
        body = ((Communicator.BasicQueryResponseMessage)message).body;
      }
    } else {
      targets = ((Communicator.BasicMessage)message).targets;
      body = ((Communicator.BasicMessage)message).body;
    }

    // Send the failure notification back to the original sender
    sendLater(new Communicator.DeliveryFailureMessage(address, message.source,
                                                      message.id, targets, 
                                                      address, target, body,
                                                      problem));
  }


  /**
  * Responsible for initiating shutdown and termination in response
  * to a standard input closure signal.
  */
  public void standardInputClosed() {
    prepareForShutdown();
    System.exit(0);
  }


  /**
  * Registers to receive messages from the given URL; the mechanism used
  * is protocol-dependent.
  */
  private void registerForMessages (URL url) {
    if (url.protocol.toLowerCase().equals("http") &&
        !pollingURLs.contains(url)) {
      Exception problem = ReceiverManager.connect(HTTP_RECEIVER_PARAMS, url);
      if (problem != null) {
        Logger.logProblem("Could not begin polling " + url + " for " +
                          "messages; this will make it impossible " +
                          "to receive messages via this source: " + problem);
      } else {
        pollingURLs.add(url);
      }
    }
  }
}
