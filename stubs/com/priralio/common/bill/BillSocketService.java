// Stand-in for the bill-socket app, another app on the phone: its service holds
// the game's socket to the billing server, over java.net.Socket.
package com.priralio.common.bill;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class BillSocketService extends Service {

    private Socket mSocket;

    private final IBillSocket.Stub mBinder = new IBillSocket.Stub() {

        public boolean connect(String aid, String addr, int port) {
            try {
                mSocket = new Socket(addr, port);
                return true;
            } catch (IOException e) {
                System.out.println("BillSocketService connect:" + e);
                return false;
            }
        }

        public boolean writeBytes(byte[] data) {
            try {
                mSocket.getOutputStream().write(data);
                return true;
            } catch (IOException e) {
                System.out.println("BillSocketService writeBytes:" + e);
                return false;
            }
        }

        public int readBytes(byte[] buf) {
            int n = 0;
            try {
                InputStream in = mSocket.getInputStream();
                for (int r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; n += r) {
                }
            } catch (IOException e) {
                System.out.println("BillSocketService readBytes:" + e);
            }
            return n > 0 ? n : -1;
        }

        public void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                System.out.println("BillSocketService close:" + e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
