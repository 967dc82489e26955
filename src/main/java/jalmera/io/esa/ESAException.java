/*
 * Carries an ESA error code and a message rewritten by transformText. Negative codes are labelled
 * API and others target, and a leading [context] moves into parentheses, so (-1, "[esaRead] Size
 * mismatch") reads "API(esaRead):  Size mismatch". msg must not be null.
 */
package jalmera.io.esa;

public class ESAException extends Exception {

    private int errorCode;

    public ESAException(int error, String msg) {
        super(transformText(error, msg));
        errorCode = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String transformText(int error, String msg) {
        String where = "API";
        if ( error >= 0 ) {
            where = "target";
        }

        String context = null;
        if ( !msg.isEmpty() && msg.charAt(0) == '[' ) {
            int ep = msg.indexOf(']');
            if ( ep > 0 ) {
                context = msg.substring(1,ep);
                msg = msg.substring(ep+1);
            }
        }

        String buf;
        if ( context  == null ) {
            buf = where + ": " + msg;
        }
        else {
            buf = where + "("+context+"): "+msg;
        }

        return buf;
    }

} // class:ESAException
