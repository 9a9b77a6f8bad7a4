package com.qualara.uitools.help;

import java.io.IOException;

/**
 * Opens an address in the user's browser through the system's own opener.
 */
public final class BrowserLaunch {

    private static final BrowserLaunch BROWSER_LAUNCH = new BrowserLaunch();

    /**
     * Retrieve the single instance of the BrowserLaunch class.
     * 
     * @return BrowserLaunch
     */
    public static BrowserLaunch getBrowserLaunch() {
        return BROWSER_LAUNCH;
    }

    /**
     * Opens the address in the browser and waits for the system's opener to hand it over.
     * 
     * @param url The address to open
     * @throws IOException If the opener can't be run or no browser can be started
     * @throws InterruptedException If the wait for the opener is interrupted
     */
    public void openURL(String url) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder();
        String osName = System.getProperty("os.name").toLowerCase();
        // Windows hands the address to its URL protocol handler, macOS to "open", and other
        // systems to xdg-open, which runs the program named by the BROWSER variable when set.
        if (osName.startsWith("windows")) {
            builder.command("rundll32", "url.dll,FileProtocolHandler", url);
        } else if (osName.startsWith("mac os x")) {
            builder.command("open", url);
        } else {
            builder.command("xdg-open", url);
        }
        
        int exitValue = builder.inheritIO().start().waitFor();
        if (exitValue != 0) {
            throw new IOException("No browser could be started for " + url + " (exit value " + exitValue + ")");
        }
    }

    // Hide the constructor to prevent any instantiation.
    private BrowserLaunch() {

    }
}
