/*
 * Stand-in for the phone's local sockets under Robolectric, which has none (tests and the start
 * only; robolectric.properties registers it). An abstract name becomes the Unix socket file of that
 * name in DisplayServer.folder, where the stand-in display server listens. Only what Open.ask calls.
 */
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel channel;
    private Selector selector;
    private int timeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(DisplayServer.folder.resolve(endpoint.getName())));
        // Non-blocking, so that a read can wait on the selector no longer than the time-out.
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Implementation
    protected void setSoTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer out = ByteBuffer.wrap(b, off, len);
                while (out.hasRemaining()) {
                    channel.write(out);
                }
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                ByteBuffer one = ByteBuffer.allocate(1);
                int n;
                while ((n = channel.read(one)) == 0) {
                    // As with SO_TIMEOUT, zero waits for ever.
                    if (selector.select(timeout) == 0) {
                        throw new SocketTimeoutException("read timed out");
                    }
                    selector.selectedKeys().clear();
                }
                return n < 0 ? -1 : one.get(0) & 0xFF;
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
            selector.close();
        }
    }
}
