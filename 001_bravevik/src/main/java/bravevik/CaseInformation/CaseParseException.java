package bravevik.CaseInformation;

/**
 * Thrown when a case file or a case being built does not hold what the game needs.
 */
public class CaseParseException extends Exception {

    public CaseParseException(String message) {
        super(message);
    }

    public CaseParseException(String message, Exception cause) {
        super(message, cause);
    }
}
