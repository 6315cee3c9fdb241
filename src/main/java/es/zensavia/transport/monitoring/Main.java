/*
 * Registers a ProxyAuthenticator when http.proxyUser is set, with an empty password by default,
 * counts down five seconds, then starts a MonitorThread built from the first argument or null.
 */
package es.zensavia.transport.monitoring;

import es.zensavia.transport.monitoring.a.Countdown;

import java.net.Authenticator;

public class Main {

    public static void main(String[] args) {
        String user = System.getProperty("http.proxyUser");
        if (user != null) {
            Authenticator.setDefault(new ProxyAuthenticator(user, System.getProperty("http.proxyPassword", "")));
        }
        Countdown.countdown(5);
        new MonitorThread(new MonitorOptions(args.length > 0 ? args[0] : null)).start();
    }
}
