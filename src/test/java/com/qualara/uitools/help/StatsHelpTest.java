/*
 * Tests the help facade against the help server and the browser. Each test points the shared
 * StatsHelp instance at a fresh temporary folder, drives showHelp, startEclipseHelp or hasHelp,
 * and checks what appears on disk or on standard output. A server counts as running while its data
 * folder holds .metadata/.connection, which is written once it listens and deleted when it stops,
 * so the tests poll for that file rather than sleep a fixed time. Settings that tests change are
 * put back after each test because StatsHelp is a singleton.
 */
package com.qualara.uitools.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.uitools.help.StatsHelp.Book;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of StatsHelp against the stand-in application folder, help server and browser.
 */
class StatsHelpTest {

    /**
     * Read once at class load so that tearDown can restore the property after tests that point it
     * at the temporary folder.
     */
    private static final String HOME = System.getProperty("statistics.home");
    private static final String PLUGIN = "eclipse/plugins/com.ibm.spss.statistics.help_19/";

    /**
     * The same instance serves every test, so setUp must reset its temporary path and default
     * locale each time.
     */
    private final StatsHelp mHelp = StatsHelp.getStatsHelp();

    @TempDir
    File mTemp;

    @BeforeEach
    void setUp() {
        mHelp.setTempPath(mTemp);
        // With English as the default, a NONE request before any start brings up the en_US server,
        // as the first test checks.
        mHelp.setDefaultLocale(Locale.ENGLISH);
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        // no help server is left running, even after a failure
        mHelp.stopEclipseHelp();
        // listFiles returns null when no server ever made the help folder, and the loop condition
        // treats that as nothing to check.
        File[] servers = new File(mTemp, "help").listFiles();
        for (int index = 0; servers != null && index < servers.length; index++) {
            assertGone(new File(servers[index], ".metadata/.connection"));
        }
        System.setProperty("statistics.home", HOME);
        mHelp.setMajorVersion("19");
    }

    @Test
    void showsTopicOfBaseBookByNameThenStops() throws Exception {
        // BROWSER_LOG names the file that receives the pages the browser was handed; deleting it
        // first keeps pages from earlier runs out of the check.
        File log = new File(System.getenv("BROWSER_LOG"));
        Files.deleteIfExists(log.toPath());
        // NONE only starts the server, for the default locale when none was started before
        assertTrue(mHelp.showHelp(Book.NONE, ""));
        File connection = connectionFile("en_US");
        assertTrue(connection.exists());

        // the name's case is ignored, and an unknown name gives the base book
        assertTrue(mHelp.showHelp("HELP", "Introduction"));
        assertTrue(mHelp.showHelp("no such book", "Reports"));
        String shown = Files.readString(log.toPath());
        assertTrue(shown.contains("/help/topic/com.ibm.spss.statistics.help/introduction.htm"), shown);
        assertTrue(shown.contains("<h1>Introduction</h1>") && shown.contains("<h1>Reports</h1>"), shown);

        // the browser can't open an address with a space: the error dialog is asked for
        assertThrows(HeadlessException.class, () -> mHelp.showHelp(Book.BASE, "no page"));

        mHelp.stopEclipseHelp();
        assertGone(connection);
    }

    @Test
    void startServesTheLocaleThatHasDocuments() throws Exception {
        File chinese = new File(HOME, PLUGIN + "nl/zh");
        // Both Chinese variants get a doc.zip under the shared home so that the zh locales have
        // documents, and the finally block removes them because other tests use the same home.
        createFile(chinese, "CN/doc.zip");
        createFile(chinese, "TW/doc.zip");
        try {
            // locale asked for, data folder of the server that comes up
            String[][] cases = { { "zh-SG", "zh_CN" }, { "zh-HK", "zh_TW" }, { "de", "en_US" } };
            File previous = null;
            for (String[] locale : cases) {
                assertTrue(mHelp.startEclipseHelp(Locale.forLanguageTag(locale[0])));
                mHelp.showHelp(Book.NONE, "");
                assertTrue(connectionFile(locale[1]).exists(), locale[0]);
                // the server of another locale is stopped first
                if (previous != null) {
                    assertGone(previous);
                }
                previous = connectionFile(locale[1]);
            }
        } finally {
            new File(chinese, "CN/doc.zip").delete();
            new File(chinese, "TW/doc.zip").delete();
        }
    }

    @Test
    void igraphAndCustomGoToHelpLauncher() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // HelpLauncher reports what it is handed by printing, so System.out is swapped for a
        // buffer, and the finally block restores it even when an assertion fails.
        System.setOut(new PrintStream(buffer, true));
        try {
            assertTrue(mHelp.showHelp(Book.IGRAPH, "chart"));
            assertTrue(mHelp.showHelp(Book.CUSTOM, "mine"));
        } finally {
            System.setOut(out);
        }
        String separator = System.lineSeparator();
        // The numbers are the books' ordinals, 1 for IGRAPH and 7 for CUSTOM.
        assertEquals("HelpLauncher: book 1, topic chart" + separator + "HelpLauncher: book 7, topic mine" + separator,
                buffer.toString());
    }

    @Test
    void hasHelpForLocaleLooksWhereItsDocumentsAre() throws IOException {
        System.setProperty("statistics.home", mTemp.getPath());
        // English documents sit at the plug-in root and localized ones under nl/<language> or
        // nl/<language>/<country>, so German, with neither, has no help.
        createFile(mTemp, PLUGIN + "doc.zip");
        createFile(mTemp, PLUGIN + "nl/fr/doc.zip");
        createFile(mTemp, PLUGIN + "nl/zh/TW/doc.zip");
        assertTrue(mHelp.hasHelp(Locale.ENGLISH));
        assertTrue(mHelp.hasHelp(Locale.FRENCH));
        assertTrue(mHelp.hasHelp(Locale.TRADITIONAL_CHINESE));
        assertFalse(mHelp.hasHelp(Locale.GERMAN));
    }

    @Test
    void hasHelpForBookLooksInItsVersion() throws IOException {
        System.setProperty("statistics.home", mTemp.getPath());
        // The folder ends in _20, so the tutorial is found only once the major version is 20, and
        // the base book, which has no folder, is then reported missing.
        createFile(mTemp, "eclipse/plugins/com.ibm.spss.statistics.tut_20/doc.zip");
        assertFalse(mHelp.hasHelp(Book.TUTORIAL));
        mHelp.setMajorVersion("20");
        assertTrue(mHelp.hasHelp(Book.TUTORIAL));
        assertFalse(mHelp.hasHelp(Book.BASE));
    }

    private File connectionFile(String languageCountry) {
        return new File(mTemp, "help/" + languageCountry + "/.metadata/.connection");
    }

    private static void assertGone(File file) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, because the server removes its
        // file on its own schedule.
        for (int index = 0; index < 300 && file.exists(); index++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists(), file + " is still there");
    }

    private static void createFile(File folder, String path) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }
}
