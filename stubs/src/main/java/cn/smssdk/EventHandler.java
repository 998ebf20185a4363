/*
 * Stand-in for the SMS SDK's event callback (cn.smssdk.EventHandler): SMSSDK calls afterEvent with
 * the event, the result (SMSSDK.RESULT_COMPLETE or RESULT_ERROR) and the data (a Throwable on error).
 */
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
