package com.priralio.common.bill;

// Binder interface of the bill-socket app: a socket to the billing server.
interface IBillSocket {
    boolean connect(String aid, String addr, int port);
    boolean writeBytes(in byte[] data);
    int readBytes(out byte[] buf);
    void close();
}
