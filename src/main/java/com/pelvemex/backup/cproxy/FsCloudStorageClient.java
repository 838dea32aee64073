/*
 * Emulates a cloud object store on the local file system: buckets are subdirectories of
 * topDirectory, and objects are files inside them. Every bucket and key name first passes through
 * pathInside, which rejects names that resolve outside their parent directory or onto it. Writing
 * a key that already exists turns it into a directory of numbered revisions, and Get and GetSize
 * read the highest number. After adjustEventualConsistency turns it on, Get, GetSize, List and
 * Delete use file creation times and syncDelayMs to randomly return older revisions, hide new keys
 * or skip deletes. Failures surface as CloudStorageException carrying HTTP-style status and error
 * codes.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.FservCloudContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Local cloud storage client
 */
public class FsCloudStorageClient implements CloudStorageClient {


    private static final Logger logger = LogManager.getLogger(FsCloudStorageClient.class.getName());

    /**
     * Root under which every bucket directory lives; the constructor replaces this default with
     * the context's TopDir.
     */
    String topDirectory = ".";
    /**
     * When true, reads, listings and deletes emulate eventual consistency; it is changed only
     * through adjustEventualConsistency.
     */
    private boolean eventualConsistencyEnabled = false;

    // Sync delay in ms.
    private long syncDelayMs = 0;


    /**
     * The message is the description, an open parenthesis and a fixed summary of service, status
     * and error code, e.g. "The specified key does not exist. (Service: FSERV; Status Code: 404;
     * Error Code: NoSuchKey; ...". err becomes the exception's error code.
     */
    private CloudStorageException createFservCloudException(final String errorDescription, final int statusCode,
                                                            final String errorCode, final CloudProxyErrorCode err) {
        String s = "Service: FSERV; Status Code: " + statusCode + "; Error Code: " + errorCode
                + "; Request ID: acme), Fs Server Request ID: acme";
        return new CloudStorageException(errorDescription + " (" + s, err);
    }

    /**
     * Shorthand that tags the exception with IOFAIL; it is used for the failures that are not a
     * missing bucket or key.
     */
    private CloudStorageException createFservCloudException(final String errorDescription, final int statusCode,
                                                            final String errorCode) {
        return createFservCloudException(errorDescription, statusCode, errorCode, CloudProxyErrorCode.IOFAIL);
    }

    /**
     * Returns the file for the given name under the given directory, making sure
     * that the name refers to an entry strictly inside that directory.
     */
    private File pathInside(String base, String name) {
        // Both paths are made absolute and normalized so that ".." segments are resolved before
        // the comparison. For base "/data" and name "../etc", path becomes "/etc", which does not
        // start with "/data", so the name is rejected with 400.
        Path basePath = new File(base + '/').toPath().toAbsolutePath().normalize();
        Path path = new File(base + '/' + name).toPath().toAbsolutePath().normalize();
        // startsWith compares whole path elements, so "/data2" does not count as inside "/data". A
        // name that resolves to the base itself, such as "." or "a/..", is refused too.
        if (!path.startsWith(basePath) || path.equals(basePath)) {
            throw createFservCloudException("Invalid bucket or key name.", 400, "InvalidArgument");
        }
        // The returned File keeps the unnormalized spelling, but it names the same entry that was
        // checked.
        return new File(base + '/' + name);
    }

    /**
     * Only records the top directory; nothing is created on disk here, and buckets come into being
     * through CreateBucket.
     */
    FsCloudStorageClient(FservCloudContext cloudContext) {
        logger.trace("Local: New Test context creation request, context: " + cloudContext.toString());
        if (cloudContext.TopDir.length() < 0) {
            logger.trace("Invalid TopDirectory received in context: " + topDirectory);
            throw createFservCloudException("Invalid TopDirectory received in context", 403, "InvalidTopDirectory");
        }
        topDirectory = cloudContext.TopDir;
    }

    /**
     * Creates the bucket directory, with any missing parents, via mkdirs. An existing entry of
     * that name, whether file or directory, yields 409 BucketAlreadyOwnedByYou; a failed mkdirs
     * yields 409 FailedToCreateBucket.
     */
    @Override
    public void CreateBucket(String bucketName) throws CloudStorageException {
        logger.trace("CreateBucket request, bucket: " + bucketName);
        File file = pathInside(topDirectory, bucketName);

        if (!file.exists()) {
            if (file.mkdirs()) {
               return;
            }
            throw createFservCloudException("Failed to create bucket.", 409, "FailedToCreateBucket");
        }
        throw createFservCloudException("Your previous request to create the named bucket succeeded and you already own it.", 409, "BucketAlreadyOwnedByYou");
    }

    /**
     * Removes the bucket directory and everything under it through commons-io deleteDirectory. A
     * missing bucket gives 404 NoSuchBucket with NOENT, and an I/O failure gives 409
     * FailedToDeleteBucket.
     */
    @Override
    public void DeleteBucket(String bucketName) throws CloudStorageException {
        logger.trace("DeleteBucket request, bucket: " + bucketName);
        File file = pathInside(topDirectory, bucketName);
        if (!file.exists()) {
            throw createFservCloudException("The specified bucket does not exist", 404, "NoSuchBucket"
                      , CloudProxyErrorCode.NOENT);
        }
        try {
            FileUtils.deleteDirectory(file);
        } catch (IOException exception) {
            throw createFservCloudException("Failed to delete bucket", 409, "FailedToDeleteBucket");
        } catch (IllegalArgumentException exception) {
            throw createFservCloudException("The specified bucket does not exist", 404, "NoSuchBucket"
                      , CloudProxyErrorCode.NOENT);
        }
    }

    /**
     * Returns the names of the subdirectories of topDirectory; plain files at that level are
     * filtered out, and the order is whatever File.list returns.
     */
    @Override
    public List<String> ListBuckets() throws CloudStorageException {
        logger.trace("ListBuckets request");
        List<String> buckets = new ArrayList<String>();
        File dir = new File(topDirectory);
        // A missing top directory means there are no buckets, so an empty list comes back instead
        // of an error.
        if (!dir.exists()) {
            // Handle the directory does not exist.
            logger.trace("NullPointer exception, Directory doesn't exist: " + topDirectory);
            return buckets;
        }
        String[] directories = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        for (int i=0; i< directories.length; i++) {
            buckets.add(directories[i]);
        }
        return buckets;
    }

    /**
     * The data is written to a new file or if the file already exists, it is rewritten
     * with the new contents.
     */
    public void createWriteData(File file, ByteBuffer data) throws CloudStorageException {
        // createNewFile only makes sure the entry exists; for an existing file it changes nothing,
        // and the stream below rewrites the file.
        try {
            file.createNewFile();
        }  catch (IOException ioException) {
            throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
        }
        try {
            boolean append = false;
            // Opening with append false starts writing at offset zero. A missing parent directory,
            // or a path that is a directory, raises FileNotFoundException, which becomes 404
            // NoSuchKey at the end.
            FileOutputStream fos = new FileOutputStream(file, append);
            FileChannel wChannel = fos.getChannel();
            try {
                wChannel.truncate(0); // Make sure the file is empty.
            } catch (IOException ioexception) {
                throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
            }
            try {
                // The channel writes the bytes from the buffer's position to its limit and
                // advances the position, so the caller's buffer is consumed.
                wChannel.write(data);
            } catch (IOException exception) {
                // After a failed write the channel is still closed before 409 is reported; a
                // failing close reports the same 409.
                try {
                    wChannel.close();
                } catch (IOException ioexception) {
                    throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
                }
                throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
            }
            try {
                wChannel.close();
            } catch (IOException exception) {
                throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
            }
        } catch(FileNotFoundException exception) {
            throw createFservCloudException("The specified key does not exist",
                    404, "NoSuchKey", CloudProxyErrorCode.NOENT);
        }
    }

    /**
     * Stores the object and keeps earlier contents as numbered revisions. A new key is written as
     * a plain file, a second write turns it into a directory holding revisions 1 and 2, and later
     * writes add the next number. A missing bucket gives 404 NoSuchBucket.
     */
    @Override
    public void Put(String bucketName, String objectName, ByteBuffer data) throws CloudStorageException {
        logger.trace(" Put request ");
        File dir = pathInside(topDirectory, bucketName);
        if (!dir.exists()) {
            throw createFservCloudException("The specified bucket does not exist",
                    404, "NoSuchBucket", CloudProxyErrorCode.NOENT);
        }
        // The key is checked against the bucket directory, so a key like "../other" cannot reach a
        // sibling bucket.
        File file = pathInside(topDirectory + '/' + bucketName, objectName);
        boolean fileExists = file.exists();
        boolean isFileDir = false;
        if (fileExists && file.isDirectory()) {
            isFileDir = true;
        }
        if (isFileDir) {
            // If the file already exists and it is a directory, function
            // as a versioned file and create a new file with a higher version.

            // Get list of Files in sub-dir and append a higher
            // file version than the highest version existing.
            int val = 0;
            int maxValue = 0;
            String[] matchFiles = file.list();
            // Every entry in a versioned key's directory goes through Integer.parseInt. For
            // example, revisions 1, 2 and 5 give maxValue 5, so the new write goes to 6; an empty
            // directory starts at 1.
            for (String revision : matchFiles) {
                val = Integer.parseInt(revision);
                if (maxValue < val) {
                    maxValue = val;
                }
            }
            maxValue += 1;
            file = new File(topDirectory + '/' + bucketName + '/' + objectName +'/'+ Integer.toString(maxValue));
        } else if (fileExists) {
            // if this file already exists, make it a directory,
            // move the existing file under that as revision 1
            // and write the new contents as revision 2.
            // The file moves aside under a fresh temporary name, so no other object is replaced.
            File tmp;
            try {
                // The temporary file is created in the key's own directory, so renameTo only has
                // to move the old contents within that directory.
                tmp = File.createTempFile(file.getName() + "_tmp", null, file.getParentFile());
            } catch (IOException exception) {
                throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
            }
            // If the old file cannot be moved aside, the new temporary file is removed and nothing
            // else has changed.
            if (!file.renameTo(tmp)) {
                tmp.delete();
                throw createFservCloudException("Failed to create object.", 409, "FailedToCreateKey");
            }
            file.delete();
            file = new File(topDirectory + '/' + bucketName + '/' + objectName);
            // The rename above freed the key's name, which lets mkdir create the revisions
            // directory under that name.
            file.mkdir();
            file = tmp;
            file.renameTo(new File(topDirectory + '/' + bucketName + '/' + objectName + "/1"));
            file = new File(topDirectory + '/' + bucketName + '/' + objectName + "/2");
        }
        // write the contents of the object
        createWriteData(file, data);
    }

    /**
     * Returns the object's bytes in a new heap buffer positioned at zero. For a versioned key it
     * picks a revision, the numerically highest one unless eventual consistency is on. A missing
     * bucket gives 404 NoSuchBucket; a missing key, an empty revisions directory or a read failure
     * gives 404 NoSuchKey.
     */
    @Override
    public ByteBuffer Get(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("Get request, bucket: " + bucketName + ", key: " + objectName);
        File dir = pathInside(topDirectory, bucketName);
        if (!dir.exists()) {
            throw createFservCloudException("The specified bucket does not exist",
                    404, "NoSuchBucket", CloudProxyErrorCode.NOENT);
        }

        // Revision paths are built from this string, which names the same entry that pathInside
        // checks below.
        String objectCompletePath = topDirectory + '/' + bucketName + '/' + objectName;

        File file = pathInside(topDirectory + '/' + bucketName, objectName);
        try {
            // If this is a directory, this is cloud proxy emulating
            // versioned file, get the latest revision of this file.
            if (file.isDirectory()) {
                String[] files = file.list();
                // An empty revisions directory is turned into an IOException so that it ends in
                // the same 404 NoSuchKey as a missing key.
                if (files.length == 0) {
                    throw new IOException("");
                }
                String fileName;
                if (eventualConsistencyEnabled) {
                    // Revisions created before now minus syncDelayMs count as synced; for example,
                    // now at 10000 with a delay of 3000 gives a cutoff of 7000.
                    long syncedCreationTimeMs = System.currentTimeMillis() - syncDelayMs;
                    String lastActiveVersion = "";
                    long lastActiveVersionCreationTime = 0;
                    ArrayList<String> notInSyncFile = new ArrayList<String>();
                    for (String fileInList : files) {
                        Path path = new File(objectCompletePath + '/' + fileInList).toPath();
                        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                        long creationTimeMs = attrs.creationTime().toMillis();
                        // Of the synced revisions only the newest is kept, whatever the listing
                        // order, and every revision created at or after the cutoff is a candidate.
                        // With revisions 1, 2 and 3 created at 2000, 5000 and 8000 and a cutoff of
                        // 7000, the candidates are 3 and 2, so a read may return either the latest
                        // or the previous contents.
                        if (creationTimeMs < syncedCreationTimeMs &&
                                 lastActiveVersionCreationTime < creationTimeMs) {
                            // If the last active version is within the sync limit, add it
                            // as the last element of the list.
                            logger.debug("File : " + fileInList + " creation time ms " + creationTimeMs +
                                    " synced time " + syncedCreationTimeMs + " lastActiceVersion " +
                                    lastActiveVersionCreationTime);
                            lastActiveVersion = fileInList;
                            lastActiveVersionCreationTime = creationTimeMs;
                        } else if (creationTimeMs >= syncedCreationTimeMs) {
                            notInSyncFile.add(fileInList);
                        }
                    }
                    if (lastActiveVersion.length() > 0) {
                        logger.debug("Added lastActiveVersion : " + lastActiveVersion);
                        notInSyncFile.add(lastActiveVersion);
                    }
                    // The pick is uniform over the candidates, so a freshly written revision is
                    // returned only some of the time until it passes the cutoff.
                    Random rand = new Random();
                    int n = rand.nextInt(notInSyncFile.size());
                    // Return one of files which are not in sync to emulate eventual consistency.
                    fileName = notInSyncFile.get(n);
                    logger.debug("Selected version " + fileName);
                } else {
                    // Names are compared as integers, so revision 10 beats 9; a string comparison
                    // would pick 9.
                    fileName = Collections.max(Arrays.asList(files), Comparator.comparingInt(Integer::parseInt));
                }
                file = new File(objectCompletePath +'/'+ fileName);
            }
            FileInputStream fIn = new FileInputStream(file);
            FileChannel fChan = fIn.getChannel();
            long fSize = fChan.size();
            // The buffer is sized to the whole file and filled by one read, and rewind resets the
            // position to zero so the caller reads from the start.
            ByteBuffer mBuf = ByteBuffer.allocate((int)fSize);
            fChan.read(mBuf);
            mBuf.rewind();
            fChan.close();
            fIn.close();
            return mBuf;
        } catch(IOException exc) {
            throw createFservCloudException("The specified key does not exist.", 404, "NoSuchKey",
                      CloudProxyErrorCode.NOENT);
        }
    }

    /**
     * Removes a key, whether it is a plain file or a revisions directory, and a key that does not
     * exist is not an error. Both names are validated before the bucket check, so a bad name gives
     * 400 even when the bucket is missing.
     */
    @Override
    public void Delete(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("Delete request, bucket: " + bucketName + ", key: " + objectName);
        File dir = pathInside(topDirectory, bucketName);
        File file = pathInside(topDirectory + '/' + bucketName, objectName);
        if (!dir.exists()) {
            throw createFservCloudException("The specified bucket does not exist",
                    404, "NoSuchBucket", CloudProxyErrorCode.NOENT);
        }

        Random rand = new Random();
        int n = rand.nextInt(100000);
        // n ranges over 0 to 99999, a count divisible by four, so exactly a quarter of its values
        // pass the modulo test.
        if (n % 4 == 0 && eventualConsistencyEnabled) {
           // Randomly return success without actually deleting content, in about
           // one of four attempts, to emulate eventual consistency.
           return;
        }

        // If the object is a plain file, delete it.
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        } else if (file.exists() && file.isDirectory()) {
            // Remove the revisions of the object before removing its directory.
            String[] files = file.list();
            for (String revision : files) {
                File rev = new File(topDirectory + '/' +bucketName + '/' + objectName +'/' + revision);
                rev.delete();
            }
            // The directory is removed only when every revision was deleted; otherwise the key
            // stays readable with its remaining revisions, and only a debug line records this.
            if (file.list().length == 0) {
                file.delete();
            } else {
                logger.debug("Could not delete directory " + file.getAbsolutePath() + " it has undeleted files in it.");
            }
        }
    }

    /**
     * Returns the object's byte length, choosing the revision of a versioned key the same way Get
     * does. With eventual consistency on, a size and a later Get may describe different revisions.
     * Errors map to the same 404 codes as in Get.
     */
    @Override
    public long GetSize(String bucketName, String objectName) throws CloudStorageException {
        logger.trace("GetSize request, bucket: " + bucketName + ", key: " + objectName);
        File dir = pathInside(topDirectory, bucketName);
        if (!dir.exists()) {
            throw createFservCloudException("The specified bucket does not exist",
                    404, "NoSuchBucket", CloudProxyErrorCode.NOENT);
        }

        String objectCompletePath = topDirectory + '/' + bucketName + '/' + objectName;
        File file = pathInside(topDirectory + '/' + bucketName, objectName);
        try {
            // If this is a directory, this is cloud proxy emulating
            // versioned file, pick a revision of this file.
            if (file.isDirectory()) {
                String[] files = file.list();
                if (files.length == 0) {
                    throw new IOException("");
                }
                String fileName;

                if (eventualConsistencyEnabled) {
                    long syncedCreationTimeMs = System.currentTimeMillis() - syncDelayMs;
                    String lastActiveVersion = "";
                    long lastActiveVersionCreationTime = 0;
                    ArrayList<String> notInSyncFile = new ArrayList<String>();
                    for (String fileInList : files) {
                        Path path = new File(objectCompletePath + '/' + fileInList).toPath();
                        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                        long creationTimeMs = attrs.creationTime().toMillis();
                        if (creationTimeMs < syncedCreationTimeMs &&
                                lastActiveVersionCreationTime < creationTimeMs) {
                            // If the last active version is within the sync limit, add it
                            // as the last element of the list.
                            logger.debug("File : " + fileInList + " creation time ms " + creationTimeMs +
                                    " synced time " + syncedCreationTimeMs + " lastActiceVersion " +
                                    lastActiveVersionCreationTime);
                            lastActiveVersion = fileInList;
                            lastActiveVersionCreationTime = creationTimeMs;
                        } else if (creationTimeMs >= syncedCreationTimeMs) {
                            notInSyncFile.add(fileInList);
                        }
                    }
                    if (lastActiveVersion.length() > 0) {
                        logger.debug("Added lastActiveVersion : " + lastActiveVersion);
                        notInSyncFile.add(lastActiveVersion);
                    }
                    Random rand = new Random();
                    int n = rand.nextInt(notInSyncFile.size());
                    // Return one of files which are not in sync to emulate eventual consistency.
                    fileName = notInSyncFile.get(n);
                    logger.debug("Selected version " + fileName);
                } else {
                    fileName = Collections.max(Arrays.asList(files), Comparator.comparingInt(Integer::parseInt));
                }
                 file = new File(objectCompletePath+ '/' + fileName);
            }
            FileInputStream fIn = new FileInputStream(file);
            FileChannel fChan = fIn.getChannel();
            long fSize = fChan.size();
            fChan.close();
            fIn.close();
            return fSize;
        } catch(IOException exception) {
            throw createFservCloudException("The specified key does not exist.", 404, "NoSuchKey",
                CloudProxyErrorCode.NOENT);
        }
    }

    /**
     * Returns the names in the bucket that start with prefix, covering both plain keys and
     * revisions directories, each listed once under its key name. A failure reading creation times
     * gives 404 NoSuchKey.
     */
    @Override
    public List<String> List(String bucketName, String prefix, String delimiter) throws CloudStorageException  {
        logger.trace("List request, bucket: " + bucketName + ", prefix: " + prefix + ", delimiter: " + delimiter);
        try {
            File dir = pathInside(topDirectory, bucketName);
            if (!dir.exists()) {
                throw createFservCloudException("The specified bucket does not exist",
                        404, "NoSuchBucket", CloudProxyErrorCode.NOENT);
            }
            List<String> matchKeys = new ArrayList<String>();
            // commons-io PrefixFileFilter keeps names that begin with prefix, and its
            // single-argument form matches case-sensitively.
            String[] matchFiles =  dir.list(new PrefixFileFilter(prefix));

            Random rand = new Random();
            // The cutoff is taken once, before the loop, so every entry in a call is judged
            // against the same moment.
            long syncedCreationTimeMs = System.currentTimeMillis() - syncDelayMs;

            for(int i=0; i<matchFiles.length; i++) {
                if (eventualConsistencyEnabled) {
                    // Get creation time stamp of all the files matching the key.
                    Path path = new File(topDirectory + '/' +bucketName + '/' + matchFiles[i]).toPath();
                    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);

                    // Entries older than the cutoff always appear, and newer ones each appear with
                    // probability one half via nextInt(2), so a new key can be missing from one
                    // listing and present in the next.
                    if (attrs.creationTime().toMillis() < syncedCreationTimeMs) {
                        // File created longer than synced time period, return in list.
                        matchKeys.add(matchFiles[i]);
                    } else if (rand.nextInt(2) == 1){
                        // File created shorter than synced time period, randomly return in list.
                        matchKeys.add(matchFiles[i]);
                    }
                } else {
                    matchKeys.add(matchFiles[i]);
                }
            }

            return matchKeys;
        } catch (IOException exception) {
            throw createFservCloudException("The specified key does not exist.", 404, "NoSuchKey",
                    CloudProxyErrorCode.NOENT);
        }
    }

    /**
     * Turns eventual-consistency emulation on or off for later Get, GetSize, Delete and List
     * calls; syncDelayMs sets how long after creation a revision or key still counts as not yet
     * synced.
     */
    public void adjustEventualConsistency(boolean enable, long syncDelayMs) {
        logger.debug("Adjusting eventual consistency: enabled " + enable + " syncDelayMs " + syncDelayMs);
        this.eventualConsistencyEnabled = enable;
        this.syncDelayMs = syncDelayMs;
    }

}
