package app.tasks;

/**
 * Implemented by login tasks to turn library error codes into user-visible messages.
 */
public interface LoginErrorHandler {
    /**
     * Handles an error reported during login
     * @param errorCode library returned error code
     * @param errorHtml possible localized error message in html format
     * @param errorMessage possible localized error message simple text
     * @return true when error handled and application will not handle it more
     */
    public boolean handleError(int errorCode, String errorHtml, String errorMessage);
}
