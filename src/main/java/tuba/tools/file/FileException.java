/*
 * Checked exception for file operations. Its message is kept in its own field and returned by
 * getMessage, so the text can differ from the cause's message.
 */
package tuba.tools.file;

import tuba.tools.HexApp_;

public class FileException extends Exception {

    private String message;

    public FileException(String message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    public FileException(Throwable cause) {
        // The cause's message becomes this exception's message and may be null.
        this(cause.getMessage(), cause);
    }

    public FileException() {
        this.message = "";
    }

    public FileException(String message) {
        this.message = message;
    }

    public FileException(int messageId) {
        // Resolves a string resource through the application instance, which must already exist.
        this.message = HexApp_.getInstance().getString(messageId);
    }

    @Override
    public String getMessage() {
        return message;
    }

}
