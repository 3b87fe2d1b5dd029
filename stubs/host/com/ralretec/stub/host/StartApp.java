/*
 * Start-command host (stands in for a device): runs StartScreen, which boots RalretecApplication
 * and the manifest's launcher activity in Robolectric against the server stand-in, prints the
 * screen's texts and writes a PNG screenshot.
 *
 *   mvn -q -B test-compile exec:exec [-Dhost.email=EMAIL -Dhost.password=PASSWORD]
 *
 * With an email and password (arguments 1 and 2) the seeded user signs in first, so the main
 * screen is shown.
 */
package com.ralretec.stub.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class StartApp {

    public static void main(String[] args) {
        if (args.length == 2 && args[0].length() > 0) {
            System.setProperty(StartScreen.EMAIL, args[0]);
            System.setProperty(StartScreen.PASSWORD, args[1]);
        }
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
