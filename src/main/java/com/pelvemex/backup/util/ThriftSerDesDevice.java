/*
 * Converts Thrift objects to and from Thrift binary-protocol bytes. Each instance keeps one
 * reusable read transport and protocol, plus one write stream, transport and protocol. Every call
 * on the instance shares these objects and nothing here synchronizes them, so calls on one
 * instance must not overlap.
 */
package com.pelvemex.backup.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransportException;

// Note: This is not complete. In case you need it, add what you need
public class ThriftSerDesDevice {

    private final TMemoryInputTransport text2ThriftTransport;
    private final TBinaryProtocol text2ThriftProtocol;

    private final ByteArrayOutputStream thrift2TextBaos;
    private final TIOStreamTransport thrift2TextTransport;
    private final TBinaryProtocol thrift2TextProtocol;

    public ThriftSerDesDevice() throws TTransportException {
        text2ThriftTransport = new TMemoryInputTransport();
        text2ThriftProtocol = new TBinaryProtocol(text2ThriftTransport);

        thrift2TextBaos = new ByteArrayOutputStream();
        thrift2TextTransport = new TIOStreamTransport(thrift2TextBaos);
        thrift2TextProtocol = new TBinaryProtocol(thrift2TextTransport);
    }

    public <T extends TBase<T, ?>> void text2Thrift(ByteBuffer text, T thriftData) throws TException {
        try {
            byte[] bytes = text.array();
            // Reads the buffer's whole backing array from index 0 to its full length, ignoring the
            // buffer's position and limit.
            text2ThriftTransport.reset(bytes, 0, bytes.length);
            thriftData.read(text2ThriftProtocol);
        } finally {
            // Clearing in finally drops the input bytes and resets the protocol state even when
            // read throws.
            text2ThriftTransport.clear();
            text2ThriftProtocol.reset();
        }
    }

    public <T extends TBase<T, ?>> ByteBuffer thrift2Text(T thriftData) throws TException {
        // Resetting first keeps bytes from the previous call out of this result. The returned
        // buffer wraps a fresh copy of the stream's contents.
        thrift2TextBaos.reset();
        thriftData.write(thrift2TextProtocol);
        return ByteBuffer.wrap(thrift2TextBaos.toByteArray());
    }
}
