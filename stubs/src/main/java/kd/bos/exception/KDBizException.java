/*
 * Stand-in for the host platform's API (not the platform): a business error shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
