/*
 * Carries an integer error code and a string answer together; the constructor sets both, and the
 * two getters only read them back, with no setters.
 */
package com.mivilin.ignition.android.nativeif;

/**
 * A complex JNI object used for communication purposes.
 */
public class ComplexJNIObject {

    private int errorCode;
    private String answer;

    public ComplexJNIObject(int errorCode, String answer) {
        this.errorCode = errorCode;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
