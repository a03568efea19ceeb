// Stand-in for the SMS billing service, which is not rebuilt. MicroEmulator's Connector opens
// "sms://" addresses through this class. It answers unpaid: send fails with an IOException.
// Nothing in the game, its start or its settings changes that; only a test's own call to
// setAccepting makes send go through.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static boolean accepting;

    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    /**
     * The name is ignored, so every address gives this same connection.
     */
    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        // The type is ignored, and the returned message drops its payload text.
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!accepting) {
            throw new IOException("message not paid");
        }
    }

    public void close() {
    }
}
