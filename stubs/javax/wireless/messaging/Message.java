// Stand-in for the Wireless Messaging API's Message (not served on Maven Central).
package javax.wireless.messaging;

/**
 * Empty here; the real interface declares address and timestamp methods.
 */
public interface Message {
}
