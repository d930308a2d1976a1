// API stand-in for JSR-120 WMA (Wireless Messaging API): no registry serves it, so only the
// members the game calls are declared here (close() comes from javax.microedition.io.Connection).
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
