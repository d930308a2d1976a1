// API stand-in for JSR-120 WMA (Wireless Messaging API): no registry serves it, so only the
// member the game calls is declared here.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
