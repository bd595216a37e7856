import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Test-only "sms:" connection, so that a test can make a send succeed (MicroEmulator has none, and
 * the game's own code never passes the purchase gate). Records the address of each message sent.
 */
final class SmsStandIn implements ConnectorDelegate {
    static final List<String> sent = new ArrayList<>();

    /**
     * From now on every "sms://..." open in this JVM gets a working connection. Call it once the
     * emulator has started: its start sets up the connections anew.
     */
    static void install() {
        ImplFactory.registerGCF("sms", new SmsStandIn());
    }

    @Override
    public Connection open(String name) {
        return (Connection) Proxy.newProxyInstance(SmsStandIn.class.getClassLoader(),
                new Class<?>[] { MessageConnection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("newMessage")) {
                        return Proxy.newProxyInstance(SmsStandIn.class.getClassLoader(),
                                new Class<?>[] { TextMessage.class }, (m, call, a) -> null);
                    }
                    if (method.getName().equals("send")) {
                        synchronized (sent) {
                            sent.add(name);
                        }
                    }
                    return null;
                });
    }

    @Override
    public Connection open(String name, int mode) {
        return open(name);
    }

    @Override
    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    @Override
    public DataInputStream openDataInputStream(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataOutputStream openDataOutputStream(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openInputStream(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream openOutputStream(String name) {
        throw new UnsupportedOperationException();
    }
}
