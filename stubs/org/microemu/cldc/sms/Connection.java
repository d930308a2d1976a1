// SMS billing stand-in: MicroEmulator's Connector.open("sms://...") instantiates
// org.microemu.cldc.<scheme>.Connection, so this class answers every "sms:" URL. It stands in
// for the operator's billing service and answers unpaid: send() always throws IOException.
// Only test code may set `paid`; nothing in the game touches this class.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Billing answer; false (unpaid) unless a test sets it. */
    public static volatile boolean paid = false;

    /** Number of send() calls since start, paid or not; for tests to read. */
    public static volatile int sends = 0;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        sends++;
        if (!paid) {
            throw new IOException("SMS not sent: billing stand-in answers unpaid");
        }
    }

    public void close() {
    }
}
