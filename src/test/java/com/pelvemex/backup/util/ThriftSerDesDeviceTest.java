/*
 * Round-trips a PutRequest that carries an FSERV context and binary data: thrift2Text turns it
 * into a buffer and text2Thrift reads it back. Equality then shows that every field, including the
 * nested context and payload bytes, survives.
 */
package com.pelvemex.backup.util;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ipc.generated.CloudClientConfig;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.FservCloudContext;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.UCloudContext;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ThriftSerDesDeviceTest {

    @Test
    public void requestRoundTripsThroughBytes() throws Exception {
        CloudContext ctx = new CloudContext(CloudStorageType.FSERV,
                UCloudContext.Fserv(new FservCloudContext("top")),
                new CloudClientConfig("0.0.0.0", 1, 2, 3, 4, 5));
        PutRequest request = new PutRequest(ctx, "bucket", "key",
                ByteBuffer.wrap(new byte[] {1, 2, 3}));

        ThriftSerDesDevice device = new ThriftSerDesDevice();
        ByteBuffer text = device.thrift2Text(request);
        // text2Thrift fills an object it is given instead of returning one, so an empty PutRequest
        // is the target.
        PutRequest copy = new PutRequest();
        device.text2Thrift(text, copy);

        assertEquals(request, copy);
    }
}
