/*
 * Unchecked exception that carries a proxy error code alongside its message. GetErrorCode returns
 * the code given to the constructor.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.CloudProxyErrorCode;

@SuppressWarnings("serial")
class CloudStorageException extends RuntimeException {
    private CloudProxyErrorCode errorCode;
    
    CloudProxyErrorCode GetErrorCode() {
        return errorCode;
    }
    
    public CloudStorageException(String message, CloudProxyErrorCode error) {
        super(message);
        errorCode = error;
    }
}
