/*
 * Storage operations that every cloud backend implements: creating, deleting and listing buckets,
 * plus putting, getting, deleting, sizing and prefix-listing objects in a bucket. Each reports
 * failure by throwing CloudStorageException, which is unchecked.
 */
package com.pelvemex.backup.cproxy;

import java.nio.ByteBuffer;
import java.util.List;

public interface CloudStorageClient {

    void CreateBucket(String bucketName) throws CloudStorageException;
    
    void DeleteBucket(String bucketName) throws CloudStorageException;
    
    List<String> ListBuckets() throws CloudStorageException;
    
    void Put(String bucketName, String objectName, ByteBuffer data) throws CloudStorageException;
    
    ByteBuffer Get(String bucketName, String objectName) throws CloudStorageException;

    void Delete(String bucketName, String objectName) throws CloudStorageException;

    long GetSize(String bucketName, String objectName) throws CloudStorageException;

    List<String> List(String bucketName, String prefix, String delimiter) throws CloudStorageException;
}
