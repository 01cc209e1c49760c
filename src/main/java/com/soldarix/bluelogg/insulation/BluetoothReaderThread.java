/*
 * Reads text from a Bluetooth socket on its own thread, so open must be called before start to set
 * the streams and handler. run forwards each chunk it reads to the handler as message 1, with the
 * byte count as arg1. It also collects chunks until the text ends in CRLF and logs that as one
 * line. Closing the socket makes a blocked read fail, which stops run.
 */
package com.soldarix.bluelogg.insulation;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothReaderThread extends Thread {
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothSocket socket;
    private Handler handler;
    private String buffer = "";

    void open(final BluetoothSocket client, final Handler theHandler) {

        socket = client;
        handler = theHandler;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = client.getInputStream();
            tmpOut = client.getOutputStream();
        } catch (IOException ignore) {
        }

        inputStream = tmpIn;
        outputStream = tmpOut;

    }

    public void send(final byte[] data) {

        try {

            this.outputStream.write(data);

        } catch (final IOException e) {
        }
    }

    public void close() {

        try {

            this.socket.close();

        } catch (final IOException ignore) {
        }
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[1024];
        int bytes;

        while (true) {
            try {

                // Reads at most 1024 bytes. Inside run, buffer names this local array, while
                // this.buffer is the text collected across reads.
                bytes = this.inputStream.read(buffer);
                // End of stream means the meter closed the link.
                if (bytes < 0) break;
                final String readMessage = new String(buffer, 0, bytes);

                this.buffer = this.buffer + readMessage;

                if (this.buffer.endsWith("\r\n")) {

                    Log.e("RX>", this.buffer.replace("\r\n", ""));

                    this.buffer = "";

                }
                this.handler.obtainMessage(1, bytes, -1, readMessage)
                        .sendToTarget();
            } catch (final IOException ignore) {
                break;
            }
        }
    }

}
