// Stand-in: not the code of any outside service. A small working replacement, on this machine, for
// the LDAP service of an Active Directory domain controller, as the shared library's
// ActiveDirectory sign-in uses it: a simple bind as <user>@<domain> with the user's password,
// answered success or invalidCredentials from the users it was started with, then an unbind. An
// LDAP server on 127.0.0.1 (not HTTP, so not a StandInServer) that answers no other operation;
// Maven Central's in-memory LDAP server takes only a DN as bind name, not <user>@<domain>.
//   java -cp "$CP" standin.ActiveDirectoryStandIn <port> <user>@<domain>=<password>...
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActiveDirectoryStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final Map<String, String> users;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    public ActiveDirectoryStandIn(int port, Map<String, String> users) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.users = users;
    }

    public ActiveDirectoryStandIn start() {
        threads.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    threads.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    /** One connection: answers each bind request, ends at an unbind or any other operation */
    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (in.read() == 0x30) {
                DataInputStream message = new DataInputStream(new ByteArrayInputStream(value(in)));
                message.read();
                byte[] messageId = value(message);
                if (message.read() != 0x60) {
                    return;
                }
                DataInputStream bind = new DataInputStream(new ByteArrayInputStream(value(message)));
                bind.read();
                value(bind);
                bind.read();
                String name = new String(value(bind), StandardCharsets.UTF_8);
                boolean simple = bind.read() == 0x80;
                String password = new String(value(bind), StandardCharsets.UTF_8);
                String known = null;
                for (Map.Entry<String, String> user : users.entrySet()) {
                    known = user.getKey().equalsIgnoreCase(name) ? user.getValue() : known;
                }
                // Any SASL bind gets authMethodNotSupported (7), though Active Directory accepts
                // SASL. An empty password gets invalidCredentials, where Active Directory treats
                // it as an unauthenticated bind and answers success.
                int result = !simple ? 7 : known != null && !password.isEmpty() && known.equals(password) ? 0 : 49;
                byte[] response = element(0x61, concat(element(0x0A, new byte[] {(byte) result}), element(0x04, new byte[0]),
                        element(0x04, (result == 0 ? "" : "invalid credentials").getBytes(StandardCharsets.UTF_8))));
                socket.getOutputStream().write(element(0x30, concat(element(0x02, messageId), response)));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The content of a BER element whose tag was read: its length, short or long form, then the bytes */
    private static byte[] value(DataInputStream in) throws IOException {
        int length = in.read();
        if (length > 0x80) {
            int bytes = length & 0x7F;
            length = 0;
            for (int i = 0; i < bytes; i++) {
                length = length << 8 | in.read();
            }
        }
        byte[] content = new byte[Math.max(length, 0)];
        in.readFully(content);
        return content;
    }

    private static byte[] element(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (content.length > 0x7F) {
            out.write(0x82);
            out.write(content.length >> 8);
        }
        out.write(content.length & (content.length > 0x7F ? 0xFF : 0x7F));
        out.writeBytes(content);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ActiveDirectoryStandIn standIn = new ActiveDirectoryStandIn(Integer.parseInt(args[0]), StandInArgs.pairs(args, 1)).start();
        System.out.println("ActiveDirectoryStandIn on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }
}
