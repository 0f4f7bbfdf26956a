package io.github.mirafen.amqp.mock.util;

import com.rabbitmq.client.impl.Frame;
import com.rabbitmq.client.impl.Method;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes frames to a client's stream. Each call holds the stream's lock until it has flushed, so
 * writes from several threads never interleave.
 */
public class IOUtils {
    public static void writeMethod(DataOutputStream dataOutputStream, int channelNumber, Method method) throws IOException {
        writeFrames(dataOutputStream, method.toFrame(channelNumber));
    }

    public static void writeFrames(DataOutputStream dataOutputStream, Frame... frames) throws IOException {
        synchronized (dataOutputStream) {
            for (Frame frame : frames) {
                frame.writeTo(dataOutputStream);
            }
            dataOutputStream.flush();
        }
    }

    private IOUtils() {
    }
}
