/*
 * Contract for checking an RSA ID and passcode and clearing input.
 */
package app.dialog;

public interface RsaInputValidator {

    boolean isValidRsaId(String id);
    boolean isValidPasscode(String passcode);
    void clearInput();
}
