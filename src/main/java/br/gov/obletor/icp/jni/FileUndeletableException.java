/*
 * Unchecked exception, optionally with a message, that SignVerify throws when an existing file
 * cannot be deleted.
 */
package br.gov.obletor.icp.jni;

public class FileUndeletableException extends RuntimeException {

    public FileUndeletableException() {
    }

    public FileUndeletableException(String message) {
        super(message);
    }

}
