/*
 * Builds short space-separated strings that describe cloud proxy requests, for example for log
 * lines. Each request overload starts with the cloud kind taken from its context through
 * toString(CloudContext). It then appends the bucket, and also the key for object-level requests.
 * The async-operation overload instead joins the channel and client ids, the operation kind and
 * the callback id.
 */
package com.pelvemex.backup.util;

import com.pelvemex.ipc.generated.AsyncOperationRequest;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.PutRequest;

public final class CProxyUtil {

    // Cannot instantiate this class
    private CProxyUtil() {}

    /**
     * Reduces a context to its cloud kind alone, and every request overload below reuses it as the
     * leading token.
     */
    public static String toString(CloudContext ctx) {
        return ctx.CloudKind.toString();
    }

    public static String toString(GetSizeRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString() + " " + req.Key.toString();
    }

    public static String toString(GetRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString() + " " + req.Key.toString();
    }

    public static String toString(PutRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString() + " " + req.Key.toString();
    }

    public static String toString(DeleteRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString() + " " + req.Key.toString();
    }

    public static String toString(CreateBucketRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString();
    }

    public static String toString(DeleteBucketRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString();
    }

    public static String toString(ListRequest req) {
        return toString(req.Context) + " " + req.Bucket.toString();
    }

    /**
     * This overload does not use a context at all. The callback id comes last as a decimal, so a
     * callback id of 42 ends the string with 42.
     */
    public static String toString(AsyncOperationRequest req) {
        return req.ChannelUuid + " " + req.ClientUuid
                + " " + req.Op.OpKind.toString()
                + " " + Long.toString(req.CallbackId);
    }
}
