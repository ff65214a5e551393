package exceptions;

/**
 * Unchecked exception thrown when a service is used in a state that does not allow the call.
 */
public class ServiceException extends RuntimeException {

    /**
     * Carries the cause of the failed call along with the message.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
