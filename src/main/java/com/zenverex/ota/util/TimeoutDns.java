/*
 * Resolves host names for OkHttp with a time limit. It runs the system lookup on a new thread and
 * waits for it at most timeoutMillis.
 */
package com.zenverex.ota.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public class TimeoutDns implements Dns {
    private long timeoutMillis;

    public TimeoutDns(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        // A null host fails at once without starting a thread.
        if (hostname == null) throw new UnknownHostException("hostname == null");
        try {
            FutureTask<List<InetAddress>> backgroundTask = new FutureTask<List<InetAddress>>(
                    new Callable<List<InetAddress>>() {
                        public List<InetAddress> call() throws Exception {
                            return resolveAddresses();
                        }

                        public List<InetAddress> resolveAddresses() throws Exception {
                            return Arrays.asList(InetAddress.getAllByName(hostname));
                        }
                    }
            );
            new Thread(backgroundTask).start();
            // Any failure, whether a timeout, an interruption or a lookup error, is rethrown as
            // UnknownHostException with the original as its cause. On a timeout the lookup thread
            // is not stopped and keeps running.
            List<InetAddress> addresses = backgroundTask.get(timeoutMillis, TimeUnit.MILLISECONDS);
            return addresses;
        } catch (Exception e) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
