/*
 * Stand-in for the SMS verification SDK (cn.smssdk.SMSSDK). The SMS service is not rebuilt:
 * getVerificationCode asks the stand-in API server (host sms.example, reached like every other
 * host through the JVM's http.proxyHost/http.proxyPort setting) to make a code for that zone and
 * number; the server logs the text the phone would get. Registered handlers then get afterEvent
 * on the main looper. getCountry answers from a small zone table.
 */
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    /** id -> {name, zone code}; ids are what CountryPage hands back as "id". */
    private static final String[][] ZONES = {
            {"China", "86"}, {"Hong Kong", "852"}, {"Taiwan", "886"}, {"Japan", "81"}, {"Korea", "82"},
            {"United States", "1"}, {"United Kingdom", "44"}, {"Germany", "49"}, {"France", "33"}, {"India", "91"}};

    private static final List<EventHandler> handlers = new ArrayList<>();

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(final String zone, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://sms.example/code").openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(("zone=" + URLEncoder.encode(zone, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8")).getBytes("UTF-8"));
                    }
                    if (conn.getResponseCode() != 200) {
                        error = new IOException("sms service answered " + conn.getResponseCode());
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                report(EVENT_GET_VERIFICATION_CODE, error == null ? RESULT_COMPLETE : RESULT_ERROR, error);
            }
        }).start();
    }

    private static void report(final int event, final int result, final Object data) {
        final List<EventHandler> targets;
        synchronized (SMSSDK.class) {
            targets = new ArrayList<>(handlers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : targets) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }

    /** {name, zone code} for a country id from CountryPage, or null for an unknown id. */
    public static String[] getCountry(String id) {
        try {
            int i = Integer.parseInt(id) - 1;
            return i >= 0 && i < ZONES.length ? ZONES[i].clone() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
