/*
 * Keeps buckets and objects in memory for test contexts and shapes each failure like an S3 error.
 * A static table maps bucket names to per-bucket tables of object buffers, so every instance
 * shares the same buckets and objects. The constructor creates the table on first use and checks
 * the context's keys. Each operation checks the bucket first, then the object, and throws a
 * CloudStorageException with an S3-style message and the IOFAIL code when either is missing.
 */
package com.pelvemex.backup.cproxy;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.TestCloudContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class FakeCloudStorageClient implements CloudStorageClient {

	private static final Logger logger = LogManager.getLogger(FakeCloudStorageClient.class.getName());

	/**
	 * Fixed test credentials. The constructor rejects any context whose access key or secret key
	 * text differs from these.
	 */
	private static final String testAccessKey = "acme99";
	private static final String testSecretKey = "acme99";
	
	/**
	 * Shared by all instances and kept for the life of the class, so data put through one client
	 * is visible to every other client.
	 */
	private static Hashtable<String, Hashtable<String, ByteBuffer>>  inMemoryObjectStore = null;
	
	/**
	 * Builds an AmazonS3Exception with the given text, status and code only to render its toString
	 * as the message. The result is always an unchecked CloudStorageException with IOFAIL, so
	 * callers see S3-shaped text without the SDK exception type.
	 */
	private CloudStorageException createAmazonS3Exception(String errorDescription, int statusCode, String errorCode) {
		AmazonS3Exception exception = new AmazonS3Exception(errorDescription + " (Service: Amazon S3; Status Code: " 
					+ statusCode + "; Error Code: " + errorCode + "; Request ID: acme), S3 Extended Request ID: acme");
		exception.setErrorCode(errorCode);
		exception.setErrorMessage(errorDescription);
		exception.setStatusCode(statusCode);
		exception.setServiceName("S3");
		
		return new CloudStorageException(exception.toString(), CloudProxyErrorCode.IOFAIL);
	}
	
	FakeCloudStorageClient(TestCloudContext cloudContext) {
		logger.trace("New Test context creation request, context: " + cloudContext.toString());
		// Created lazily by the first instance; later instances reuse the existing table and its
		// contents.
		if (inMemoryObjectStore == null) {
			inMemoryObjectStore = new Hashtable<>(10);
		}
		// The access key is checked before the secret key, so a context with both keys wrong
		// reports InvalidAccessKeyId.
		if (!cloudContext.testAccessKey.contentEquals(testAccessKey)) {
			throw createAmazonS3Exception("The AWS Access Key Id you provided does not exist in our records.", 403, "InvalidAccessKeyId");
		}
		if (!cloudContext.testSecretKey.contentEquals(testSecretKey)) {
			throw createAmazonS3Exception("The request signature we calculated does not match the signature you provided. Check your key and signing method.", 
					403, "SignatureDoesNotMatch");
		}
	}
	
	@Override
	public void CreateBucket(String bucketName) throws CloudStorageException {
		logger.trace("CreateBucket request, bucket: " + bucketName);
		// Creating a bucket that already exists fails with 409 rather than doing nothing, and
		// leaves that bucket's objects untouched.
		if (inMemoryObjectStore.containsKey(bucketName)) {
			throw createAmazonS3Exception("Your previous request to create the named bucket succeeded and you already own it.", 409, "BucketAlreadyOwnedByYou");
		}
		
		inMemoryObjectStore.put(bucketName, new Hashtable<>(10));
	}

	@Override
	public void DeleteBucket(String bucketName) throws CloudStorageException {
		logger.trace("DeleteBucket request, bucket: " + bucketName);
		if (inMemoryObjectStore.containsKey(bucketName)) {
			// Removes the bucket together with any objects in it.
			inMemoryObjectStore.remove(bucketName);
			return;
		}

		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

	@Override
	public List<String> ListBuckets() throws CloudStorageException {
		logger.trace("ListBuckets request");
		// Order follows Hashtable key enumeration, not name order, so callers cannot rely on
		// sorting.
		List<String> buckets = new ArrayList<>(inMemoryObjectStore.size());
		Enumeration<String> iterator = inMemoryObjectStore.keys();
		
		while (iterator.hasMoreElements()) {
			buckets.add(iterator.nextElement());
		}
		
		return buckets;
	}

	@Override
	public void Put(String bucketName, String objectName, ByteBuffer data) throws CloudStorageException {
		logger.trace("Put request, bucket: " + bucketName + ", key: " + objectName + ", bufLen: " + data.remaining());
		if (inMemoryObjectStore.containsKey(bucketName)) {
			Hashtable <String, ByteBuffer> bucket = inMemoryObjectStore.get(bucketName);
			// Stores the caller's buffer object itself and replaces any object of the same name
			// without error.
			bucket.put(objectName, data);
			return;
		}
		
		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

	@Override
	public ByteBuffer Get(String bucketName, String objectName) throws CloudStorageException {
		logger.trace("Get request, bucket: " + bucketName + ", key: " + objectName);

		if (inMemoryObjectStore.containsKey(bucketName)) {
			Hashtable <String, ByteBuffer> bucket = inMemoryObjectStore.get(bucketName);
			if (bucket.containsKey(objectName)) {
				// Returns a view of the stored buffer with its own position and limit, so reading it
				// leaves the stored object whole.
				return bucket.get(objectName).duplicate();
			}
			
			// A missing key and a missing bucket give distinct NoSuchKey and NoSuchBucket errors,
			// both 404, letting callers tell the two cases apart.
			throw createAmazonS3Exception("The specified key does not exist.", 404, "NoSuchKey");
		}
		
		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

	@Override
	public void Delete(String bucketName, String objectName) throws CloudStorageException {
		logger.trace("Delete request, bucket: " + bucketName + ", key: " + objectName);

		if (inMemoryObjectStore.containsKey(bucketName)) {
			Hashtable <String, ByteBuffer> bucket = inMemoryObjectStore.get(bucketName);
			if (bucket.containsKey(objectName)) {
				bucket.remove(objectName);
				return;
			}
			
			throw createAmazonS3Exception("The specified key does not exist.", 404, "NoSuchKey");
		}
		
		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

	@Override
	public long GetSize(String bucketName, String objectName) throws CloudStorageException {
		logger.trace("GetSize request, bucket: " + bucketName + ", key: " + objectName);

		if (inMemoryObjectStore.containsKey(bucketName)) {
			Hashtable <String, ByteBuffer> bucket = inMemoryObjectStore.get(bucketName);
			if (bucket.containsKey(objectName)) {
				ByteBuffer buffer = bucket.get(objectName);
				// Size is the stored buffer's remaining byte count, the length that Put received.
				return buffer.remaining();
			}
			
			throw createAmazonS3Exception("The specified key does not exist.", 404, "NoSuchKey");
		}
		
		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

	@Override
	public List<String> List(String bucketName, String prefix, String delimiter) throws CloudStorageException {
		logger.trace("List request, bucket: " + bucketName + ", prefix: " + prefix + ", delimiter: " + delimiter);

		if (inMemoryObjectStore.containsKey(bucketName)) {
			Hashtable <String, ByteBuffer> bucket = inMemoryObjectStore.get(bucketName);
			Enumeration<String> keyIterator = bucket.keys();
			ArrayList<String> prefixMatchedKeys = new ArrayList<>();
			while(keyIterator.hasMoreElements()) {
				String key = keyIterator.nextElement();
				// Only keys beginning with prefix are returned, in Hashtable enumeration order.
				// prefix must not be null, since startsWith throws NullPointerException on null.
				if (key.startsWith(prefix)) {
					prefixMatchedKeys.add(key);
				}
			}
			return prefixMatchedKeys;
			// TODO: delimiter treatment.
		}
		
		throw createAmazonS3Exception("The specified bucket does not exist", 404, "NoSuchBucket");
	}

}
