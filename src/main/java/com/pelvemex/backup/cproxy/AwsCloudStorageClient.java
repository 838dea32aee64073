/*
 * Implements the CloudStorageClient operations on an AmazonS3 client from the AWS SDK. The client
 * is built either for an AWS region or for an S3-compatible endpoint with path-style access. Both
 * constructors first derive the same ClientConfiguration from CloudClientConfig, then differ only
 * in credentials source fields and endpoint selection. Each public operation logs the request at
 * trace level, makes one s3Client call and converts failures into CloudStorageException:
 * ClientExecutionTimeoutException becomes TIMEOUT, AmazonS3Exception is classified by
 * createCloudStorageException, and any other exception becomes IOFAIL.
 */
package com.pelvemex.backup.cproxy;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.http.timers.client.ClientExecutionTimeoutException;
import com.amazonaws.internal.SdkBufferedInputStream;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelvemex.backup.util.ByteBufferBackedInputStream;
import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudClientConfig;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.S3CloneCloudContext;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class AwsCloudStorageClient implements CloudStorageClient {
    private static final Logger logger = LogManager.getLogger(AwsCloudStorageClient.class.getName());

    private AmazonS3 s3Client;
    /**
     * Set only by the S3-compatible constructor. When true, CreateBucket passes the "us-standard"
     * location constraint instead of relying on the client's region.
     */
    private boolean ibmPublicCos = false;

    /**
     * Copies the proxy's timeout and retry settings into the SDK configuration. sourceIpAddress is
     * resolved with InetAddress.getByName, so an unresolvable name throws here and construction
     * fails. The client execution timeout bounds a whole call including its retries; when it
     * expires the SDK throws ClientExecutionTimeoutException, which every operation reports as
     * TIMEOUT. numErrorRetries limits how many times the SDK retries a failed request on its own.
     */
    private ClientConfiguration createClientConfiguration(CloudClientConfig clientConfig) throws Exception {
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        clientConfiguration.setLocalAddress(InetAddress.getByName(clientConfig.sourceIpAddress));
        clientConfiguration.setSocketTimeout(clientConfig.socketTimeout);
        clientConfiguration.setConnectionTimeout(clientConfig.socketConnectTimeout);
        clientConfiguration.setRequestTimeout(clientConfig.perRequestTimeout);
        clientConfiguration.setClientExecutionTimeout(clientConfig.clientExecTimeout);
        clientConfiguration.setMaxErrorRetry(clientConfig.numErrorRetries);
        return clientConfiguration;
    }

    /**
     * Classifies an S3 service error by its error code string. InvalidAccessKeyId and
     * SignatureDoesNotMatch both mean the credentials were rejected and become AUTHERROR. "404 Not
     * Found" and NoSuchKey become NOENT. For example, a Get on a missing key yields NoSuchKey and
     * therefore NOENT. Every other code, including throttling or permission errors, falls through
     * to IOFAIL.
     */
    private CloudStorageException createCloudStorageException(AmazonS3Exception e) {
        String errorCode = e.getErrorCode();
        logger.trace("ErrorCode : " + errorCode );
        if (errorCode.equals("InvalidAccessKeyId")) {
            return new CloudStorageException(e.getMessage(), CloudProxyErrorCode.AUTHERROR);
        }
        else if (errorCode.equals("SignatureDoesNotMatch")) {
            return new CloudStorageException(e.getMessage(), CloudProxyErrorCode.AUTHERROR);
        }
        else if((errorCode.equals("404 Not Found")) || (errorCode.equals("NoSuchKey"))) {
            return new CloudStorageException(e.getMessage(), CloudProxyErrorCode.NOENT);
        }
        
        return new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
    }

    /**
     * Builds a client for AWS proper. The SDK derives the endpoint from the region, which is
     * lowercased first, so "US-EAST-1" becomes "us-east-1".
     */
    AwsCloudStorageClient(AwsCloudContext awsCloudContext, CloudClientConfig clientConfig) throws Exception {
        logger.trace("New Aws context creation request - clientConfig: " + clientConfig.toString());

        ClientConfiguration clientConfiguration = createClientConfiguration(clientConfig);
        BasicAWSCredentials cred = new BasicAWSCredentials(awsCloudContext.AwsAccessKey, awsCloudContext.AwsSecretKey);
        AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(cred);

        s3Client = AmazonS3ClientBuilder.standard().withClientConfiguration(clientConfiguration).withCredentials(credProvider).withRegion(awsCloudContext.AwsRegion.toLowerCase()).build();
    }

    /**
     * Builds a client for an S3-compatible service at S3CloneEndPoint.
     */
    AwsCloudStorageClient(S3CloneCloudContext s3CloneCloudContext, CloudClientConfig clientConfig, boolean ibmPublicCos) throws Exception {
        logger.trace("New S3Clone context creation request, context: " + s3CloneCloudContext.toString() + " clientConfig: " + clientConfig.toString() + " is IBM COS " + ibmPublicCos);
        ClientConfiguration clientConfiguration = createClientConfiguration(clientConfig);

        BasicAWSCredentials cred = new BasicAWSCredentials(s3CloneCloudContext.S3CloneAccessKey, s3CloneCloudContext.S3CloneSecretKey);
        AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(cred);

        // An explicit endpoint configuration needs a signing region, and the literal "NA" is
        // supplied for it.
        AwsClientBuilder.EndpointConfiguration epCfg = new AwsClientBuilder.EndpointConfiguration(s3CloneCloudContext.S3CloneEndPoint, "NA");

        // Path-style access puts the bucket name in the URL path rather than in the host name, so
        // the endpoint does not need per-bucket DNS names.
        s3Client = AmazonS3ClientBuilder.standard().withClientConfiguration(clientConfiguration).withCredentials(credProvider).withEndpointConfiguration(epCfg).withPathStyleAccessEnabled(true).build();

        this.ibmPublicCos = ibmPublicCos;
    }

    @Override
    public void CreateBucket(String bucketName) throws CloudStorageException {
        logger.trace("CreateBucket request, bucket: " + bucketName);
        try {
            // With ibmPublicCos set, the location constraint is given explicitly. Otherwise the
            // one-argument createBucket uses the client's own region.
            if(ibmPublicCos) {
                s3Client.createBucket(bucketName, "us-standard");
            } else {
                s3Client.createBucket(bucketName);
            }
        } catch (ClientExecutionTimeoutException e) {
            logger.debug ("CreateBucket failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug ("CreateBucket failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug ("CreateBucket failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    @Override
    public void DeleteBucket(String bucketName) throws CloudStorageException {
        logger.trace("DeleteBucket request, bucket: " + bucketName);
        try {
            // S3 refuses to delete a non-empty bucket. That refusal arrives as an
            // AmazonS3Exception whose code is not one of the mapped ones, so it is reported as
            // IOFAIL.
            s3Client.deleteBucket(bucketName);
        } catch (ClientExecutionTimeoutException e) {
            logger.debug ("DeleteBucket failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug ("DeleteBucket failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug ("DeleteBucket failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    @Override
    public List<String> ListBuckets() throws CloudStorageException {
        logger.trace("ListBuckets request");
        try {
            // Only bucket names are kept. Creation dates and owners returned by the SDK are
            // dropped.
            List<Bucket> buckets = s3Client.listBuckets();
            List<String> bucketNames = new ArrayList<>();
            for (Bucket bucket: buckets) {
                bucketNames.add(bucket.getName());
            }
            return bucketNames;
        } catch (ClientExecutionTimeoutException e) {
            logger.debug ("ListBuckets failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug ("ListBuckets failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug ("ListBuckets failed: " + e.getMessage(), e);
            // This is the only operation that appends a hint to the message. Failures that are not
            // S3 service errors, such as an unreachable endpoint or a wrong region, reach this
            // branch.
            throw new CloudStorageException(e.getMessage() + ". Check endpoint or region.", CloudProxyErrorCode.IOFAIL);
        }
    }

    /**
     * Sets the content length from data.remaining() so the SDK knows the upload size up front and
     * does not have to buffer the whole stream to measure it. SdkBufferedInputStream adds
     * mark/reset support so the SDK can rewind the body when it retries a request. Both streams
     * are closed by try-with-resources once putObject returns or throws.
     */
    private void putObject(String bucketName, String key, ByteBuffer data) throws Exception {
        ObjectMetadata md = new ObjectMetadata();
        md.setContentLength(data.remaining());
        try (ByteBufferBackedInputStream in = new ByteBufferBackedInputStream(data);
             SdkBufferedInputStream resettableIn = new SdkBufferedInputStream(in)) {
            s3Client.putObject(bucketName, key, resettableIn, md);
        }
    }

    @Override
    public void Put(String bucketName, String objectName, ByteBuffer data) throws CloudStorageException {
        logger.trace("Put request, bucket: " + bucketName + ", key: " + objectName + ", bufLen: " + data.remaining());
        try {
            putObject(bucketName, objectName, data);
        } catch (ClientExecutionTimeoutException e) {
            logger.debug("Put failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug("Put failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug("Put failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    /**
     * Reads the whole object into memory. The returned heap buffer has position 0 and a limit
     * equal to the object length.
     */
    @Override
    public ByteBuffer Get(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("Get request, bucket: " + bucketName + ", key: " + objectName);
        try {
            S3Object obj = s3Client.getObject(bucketName, objectName);
            // Closing the content stream in try-with-resources releases the HTTP connection even
            // if toByteArray fails part way.
            try (S3ObjectInputStream contentStream = obj.getObjectContent()) {
                byte[] bytes = IOUtils.toByteArray(contentStream);
                return ByteBuffer.wrap(bytes);
            }
        } catch (AmazonS3Exception e) {
            logger.debug("Get failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (ClientExecutionTimeoutException e) {
            logger.debug("Get failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (Exception e) {
            logger.debug("Get failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    @Override
    public void Delete(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("Delete request, bucket: " + bucketName + ", key: " + objectName);
        try {
            s3Client.deleteObject(bucketName, objectName);
        } catch (ClientExecutionTimeoutException e) {
            logger.debug("Delete failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug("Delete failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug("Delete failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    @Override
    public long GetSize(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("GetSize request, bucket: " + bucketName + ", key: " + objectName);
        try {
            // Uses a metadata (HEAD) request, so the size comes from Content-Length without
            // downloading the object body.
            ObjectMetadata md = s3Client.getObjectMetadata(bucketName, objectName);
            return md.getContentLength();
        } catch (AmazonS3Exception e) {
            // A 404 is logged only at trace level with its stack trace. Other service errors also
            // log the message, without the trace, at debug level. Both cases then go through the
            // same error-code mapping.
            if (e.getStatusCode() == 404) {
                logger.trace("GetSize failed: " + e.getMessage(), e);
            } else {
                logger.trace("GetSize failed: " + e.getMessage(), e);
                logger.debug("GetSize failed: " + e.getMessage());
            }
            throw createCloudStorageException(e);
        } catch (ClientExecutionTimeoutException e) {
            logger.trace("GetSize failed: " + e.getMessage(), e);
            logger.debug("GetSize failed: " + e.getMessage());
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (Exception e) {
            logger.trace("GetSize failed: " + e.getMessage(), e);
            logger.debug("GetSize failed: " + e.getMessage());
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }

    @Override
    public List<String> List(String bucketName, String prefix, String delimiter) throws CloudStorageException {
        logger.trace("List request, bucket: " + bucketName + ", prefix: " + prefix + ", delimiter: " + delimiter);
        try {
            // Makes a single listObjects call with no continuation. If the listing is truncated,
            // only the first page is returned and the truncation is merely logged.
            ListObjectsRequest listRequest = new ListObjectsRequest();

            listRequest.setBucketName(bucketName);
            listRequest.setPrefix(prefix);
            // An empty delimiter leaves the request without one, giving a flat listing of every
            // key under the prefix.
            if (delimiter.length() > 0) {
                listRequest.setDelimiter(delimiter);
            }

            ObjectListing objectListing = s3Client.listObjects(listRequest);
            if (objectListing.isTruncated()) {
                logger.debug("Object listing is truncated, list too big more keys need to fetched returning available results for now.");
            }

            List<String> objectNames = new ArrayList<>();

            // The delimiter choice also decides what is returned. Take keys "a/x" and "a/y/z" with
            // prefix "a/". An empty delimiter returns both keys. A delimiter of "/" returns only
            // the common prefix "a/y/", and "a/x" is omitted because it is an object summary, not
            // a prefix.
            if (delimiter.length() == 0) {
                for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                    objectNames.add(objectSummary.getKey());
                }
            } else {
                for (String commonPrefix : objectListing.getCommonPrefixes()) {
                    objectNames.add(commonPrefix);
                }
            }
            return objectNames;
        } catch (ClientExecutionTimeoutException e) {
            logger.debug("List failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.TIMEOUT);
        } catch (AmazonS3Exception e) {
            logger.debug("List failed: " + e.getMessage(), e);
            throw createCloudStorageException(e);
        } catch (Exception e) {
            logger.debug("List failed: " + e.getMessage(), e);
            throw new CloudStorageException(e.getMessage(), CloudProxyErrorCode.IOFAIL);
        }
    }
}
