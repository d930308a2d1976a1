// API stand-in for JSR-120 WMA (Wireless Messaging API): no registry serves it, so only what the
// game needs is declared here. The game only passes a Message on to MessageConnection.send.
package javax.wireless.messaging;

public interface Message {
}
