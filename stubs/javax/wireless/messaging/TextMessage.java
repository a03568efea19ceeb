// Stand-in for the Wireless Messaging API's TextMessage (not served on Maven Central).
package javax.wireless.messaging;

/**
 * The real interface also declares getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
