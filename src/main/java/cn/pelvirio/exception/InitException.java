/*
 * Checked exception carrying only a message, thrown when pool setup fails.
 */
package cn.pelvirio.exception;

public class InitException extends Exception {
    public InitException(String msg){
        super(msg);
    }
}
