// Stand-in for the Wireless Messaging API's MessageConnection (not served on Maven Central).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The real interface also declares receive, listener and segment methods.
 */
public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
