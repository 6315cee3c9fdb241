/*
 * Exercises startup, one monitoring pass, the countdown and the field helpers in the a package;
 * tests that swap stderr, the default authenticator or proxy properties put them back in finally
 * blocks.
 */
package es.zensavia.transport.monitoring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zensavia.transport.monitoring.a.Countdown;
import es.zensavia.transport.monitoring.a.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.Test;

class JobsTest {

    @Test
    void monitorPassLogsTheIdentifier() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The log line is expected on System.err, so it is swapped for an autoflushing buffer
        // until the pass ends.
        System.setErr(new PrintStream(captured, true));
        try {
            // Calling run() rather than start() keeps the pass on this thread, so it finishes
            // before the assertion reads the buffer.
            new MonitorThread(new MonitorOptions(null)).run();
        } finally {
            System.setErr(stderr);
        }
        assertTrue(captured.toString().contains("INFO es.zensavia.transport.a.b - Identifier: 000000"), captured.toString());
    }

    @Test
    void mainRegistersTheProxyAuthenticatorAndCountsDownFiveSeconds() throws Exception {
        System.setProperty("http.proxyUser", "proxyuser");
        System.setProperty("http.proxyPassword", "secret");
        long start = System.nanoTime();
        try {
            Main.main(new String[] {"monitor.conf"});
            // Main blocks through its five-second countdown before returning: 5_000_000_000 ns is
            // 5 s.
            assertTrue(System.nanoTime() - start >= 5_000_000_000L);
            // A proxy request is answered by the authenticator Main registered from the two
            // properties.
            PasswordAuthentication answer = Authenticator.requestPasswordAuthentication(
                    "proxy.test", null, 3128, "http", "", "basic", null, Authenticator.RequestorType.PROXY);
            assertEquals("proxyuser", answer.getUserName());
            assertArrayEquals("secret".toCharArray(), answer.getPassword());
        } finally {
            Authenticator.setDefault(null);
            System.clearProperty("http.proxyUser");
            System.clearProperty("http.proxyPassword");
        }
    }

    @Test
    void countdownWaitsTheSecondsGivenAndStopsAtOnceWhenInterrupted() {
        long start = System.nanoTime();
        Countdown.countdown(1);
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // With the interrupt flag already set, a five-second countdown must return within one
        // second.
        Thread.currentThread().interrupt();
        start = System.nanoTime();
        Countdown.countdown(5);
        // Clears any interrupt status still set, so it cannot leak into later tests on this
        // thread.
        Thread.interrupted();
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    @Test
    void identifierIsTheZeroPaddedValue() {
        assertEquals("000000", MonitoringConfig.getIdentifier());
    }

    @Test
    void isNumericAtTellsNumericFieldsOnly() {
        assertTrue(a.isNumericAt(" 123 ", 0));
        assertFalse(a.isNumericAt("12a", 0));
        assertFalse(a.isNumericAt("123", 1));
        // Surrounding spaces are accepted, but a non-digit, an index past the last field or a
        // blank field gives false.
        assertFalse(a.isNumericAt("  ", 0));
    }

    @Test
    void setDirectoryKeepsTheTopFolderOfThePath() throws Exception {
        a.setDirectory("x;src/main/java", 1, ";");
        assertEquals(new File("src"), a.directory);
        // This call and the pom.xml one leave the directory at the src set by the first call, so
        // their order matters.
        a.setDirectory("x; ", 1, ";");
        assertEquals(new File("src"), a.directory);
        a.setDirectory("pom.xml/inside", 0, ";");
        assertEquals(new File("src"), a.directory);
    }
}
