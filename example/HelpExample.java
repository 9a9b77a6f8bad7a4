import com.qualara.uitools.help.StatsHelp;

import java.nio.file.Files;
import java.util.Locale;

/**
 * Does the host's part: starts the help for a locale, shows a topic of a book and stops the help.
 * Arguments: a locale (for instance en or zh_TW), a book name (for instance help, or "" for the
 * host's HelpLauncher) and a topic.
 */
public class HelpExample {

    public static void main(String[] args) throws Exception {
        Locale locale = Locale.forLanguageTag(args[0].replace('_', '-'));
        StatsHelp help = StatsHelp.getStatsHelp();
        help.setTempPath(Files.createTempDirectory("help").toFile());
        System.out.println("hasHelp(" + locale + "): " + help.hasHelp(locale));
        help.startEclipseHelp(locale);
        System.out.println("showHelp(\"" + args[1] + "\", \"" + args[2] + "\"): " + help.showHelp(args[1], args[2]));
        help.stopEclipseHelp();
    }
}
