// Stand-in for the LG U+ billing server, which is not rebuilt here: a TCP server
// on 127.0.0.1 that reads one charge request a connection, prints what it decoded
// from it and answers unpaid.
package billserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BillServer extends Thread {

    private final ServerSocket mServer;

    public BillServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket socket = mServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                ByteBuffer req = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put(head);
                in.readFully(req.array(), 4, length - 4);

                int end = 20;
                while (req.get(end) != 0) {
                    end++;
                }
                String pid = new String(req.array(), 20, end - 20, "EUC-KR");
                String line = new String(req.array(), end + 1, 12, "EUC-KR");
                int command = req.getInt(4), carrier = req.getInt(8), game_idx = req.getInt(16);
                System.out.println("BillServer request command:" + command + " Carrier:" + carrier
                        + " game_idx:" + game_idx + " pid:" + pid + " line:" + line);
                socket.getOutputStream().write(answer(command, carrier, game_idx, pid, line));
            } catch (IOException e) {
                System.out.println("BillServer:" + e);
            }
        }
    }

    // The answer's 16 bytes; byte 12 is the result, here 0: unpaid.
    protected byte[] answer(int command, int carrier, int game_idx, String pid, String line) {
        return new byte[16];
    }
}
