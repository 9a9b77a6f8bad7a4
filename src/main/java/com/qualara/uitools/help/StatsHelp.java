package com.qualara.uitools.help;

import com.qualara.uitools.res.UIToolResUtil;
import com.qualara.uitools.util.TraceSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Displays help for dialogs, either through the Eclipse based help system or through the HelpLauncher.
 * There is an enum of BASE which is the base help topic, there is also a generic Custom Book that you
 * can leverage if you want to.
 */
@SuppressWarnings({ "PMD.ConfusingTernary", "PMD.GodClass", "PMD.TooManyMethods"})
public final class StatsHelp {

    // Helper class (Initialization on Demand Holder)
    private static final class StatsHelpHolder {
        /**
         * Created on the first getStatsHelp call. JVM class initialisation makes that creation
         * happen once, even across threads.
         */
        static final StatsHelp STATS_HELP = new StatsHelp();
    }
    
    // Keys are either a bare language or a full Locale.toString(). getLanguageCountry tries the
    // full form first, then the language. For example, pt_PT has no entry, so it falls back to
    // "pt" and gives "pt_BR". A language with no entry yields null.
    private static final HashMap<String, String> countries = new HashMap<String, String>(13);
    static {
        countries.put("de","de_DE");
        countries.put("en","en_US");
        countries.put("es","es_ES");
        countries.put("fr","fr_FR");
        countries.put("it","it_IT");
        countries.put("ja","ja_JP");
        countries.put("ko","ko_KR");
        countries.put("pl","pl_PL");
        countries.put("pt","pt_BR");
        countries.put("ru","ru_RU");
        countries.put("zh","zh_CN");
        // Chinese needs full keys so that zh_TW is not collapsed into the bare "zh" entry, which
        // gives zh_CN.
        countries.put("zh_CN","zh_CN");
        countries.put("zh_TW","zh_TW");
    }
    
    private String mEclipsePort; 
    private Locale mLocale; 
    private String mEclipseHelpBasePath;
    private Locale mDefaultLocale = Locale.getDefault(); 
    private File mEclipseBaseTempPath;
    
    /* Major version used in the help plug-in paths */
    private String mMajorVersion = "19";

    /**
     * Represents the dialog interface plug-in id constants.
     * 
     */
    public enum Book {
        /**
         * Each value is used both as the plug-in suffix "com.ibm.spss.statistics.<value>" and as
         * the topic URL segment. BASE and SYNTAX share "help", and IGRAPH, CUSTOM and NONE share
         * "". A string lookup therefore reaches only the first of each group.
         */
        BASE("help"),
        IGRAPH(""),
        SYNTAX("help"),
        TUTORIAL("tut"),
        STAT_COACH("coach"),
        CASE_STUDIES("cs"),
        ADDON_MENU("extras"),
        CUSTOM(""),
        WORKING_WITH_R("r.tut"),
        NONE("");
    
        private final String value;
        
        /**
         * Defines the Book and its associated plug-in doc.
         * 
         * @param value The doc (ex: help)
         */
        Book(String value) {
            this.value = value;
        }
        
        /**
         * Returns the book key (aka book name).
         * 
         * @return doc name
         */	
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Retrieve the single instance of the StatsHelp class.
     * 
     * @return StatsHelp
     */
    public static StatsHelp getStatsHelp() {
        return StatsHelpHolder.STATS_HELP;
    }
    
    /**
     * This method will search through the Book enum looking for one that matches the passed in string.  Once
     * a match has been made the help will be launched for that Book and the passed in topic. If no match is
     * found the BASE book is used.
     * 
     * @param book Plug-in doc identifier
     * @param topic Topic (.htm) to display, use an empty string to only start the help system
     * @return true if the help display launch was initiated successfully, or if the help system
     *         is up when only starting it
     */
    public boolean showHelp(String book, String topic) {
        
        // default to the base help
        Book eBook = Book.BASE;
        
        // Constants are scanned in declaration order and the first match wins. "help" always
        // resolves to BASE, "" always resolves to IGRAPH, and any unknown name falls back to BASE.
        // The book argument must not be null.
        for (Book bk : Book.values()) {
            if (book.equalsIgnoreCase(bk.getValue())) {
                eBook = bk;
                break;
            }
        }
        return showHelp(eBook, topic);
    }
    
    /**
     * Displays the specified help topic.
     * 
     * @param book the dialog interface plugin doc identifier
     * @param topic the topic (.htm) to display, use an empty string to only start the help system
     * @return True if the help display launch was successful, or if the help system is up when only
     *         starting it, false otherwise
     */
    public boolean showHelp(Book book, String topic) {
        
        // these books are shown by the Eclipse help, all others by the HelpLauncher
        boolean isOkStatus;
        switch(book) {
            case BASE:
            case TUTORIAL:
            case SYNTAX:
            case STAT_COACH:
            case CASE_STUDIES:
            case ADDON_MENU:
            case WORKING_WITH_R:
            case NONE:
                isOkStatus = showEclipseHelp(book, topic);
                break;
                
            default:
                // The ordinal is passed, so HelpLauncher depends on the declaration order of Book.
                // Inserting or reordering constants changes the number IGRAPH and CUSTOM send.
                isOkStatus = HelpLauncher.showHelp(book.ordinal(), topic);
                break;
        }
        return isOkStatus;
    }
    
    /**
     * Determines if WebHelp is available for the specified locale.
     * 
     * @param locale The locale to be used
     * @return The status of the operation
     */
    public boolean hasHelp(Locale locale) {
        boolean hasHelp = false;
        StringBuffer buf = new StringBuffer(System.getProperty("statistics.home"));
        buf.append(File.separator).append("eclipse");
        buf.append(File.separator).append("plugins");
        buf.append(File.separator).append("com.ibm.spss.statistics.help_").append(this.mMajorVersion);
        
        String lang = locale.getLanguage();
        // English docs sit at the plug-in root. Chinese docs add the country, for example
        // help_19/nl/zh/TW/doc.zip. Other languages use nl/<language>/doc.zip. Only the file's
        // existence is checked.
        if (lang.equals("en")) {
            buf.append(File.separator).append("doc.zip");
        } else if (lang.equals("zh")) {
            buf.append(File.separator).append("nl");
            buf.append(File.separator).append(lang);
            buf.append(File.separator).append(locale.getCountry());
            buf.append(File.separator).append("doc.zip");
        } else {
            buf.append(File.separator).append("nl");
            buf.append(File.separator).append(lang);
            buf.append(File.separator).append("doc.zip");
        }
        
        File file = new File(buf.toString());
        if (file.exists()) {
            hasHelp = true;
        }
        return hasHelp;
    }

    /**
     * Determines if WebHelp is available for the specified doc
     *
     * @param book The book to be used
     * @return The status of the operation
     */
    public boolean hasHelp(Book book) {
        boolean hasHelp = false;
        StringBuffer buf = new StringBuffer(System.getProperty("statistics.home"));
        buf.append(File.separator).append("eclipse");
        buf.append(File.separator).append("plugins");
        // For example, TUTORIAL with version "19" checks com.ibm.spss.statistics.tut_19/doc.zip. A
        // book with an empty value checks "com.ibm.spss.statistics._19".
        buf.append(File.separator).append("com.ibm.spss.statistics.").append(book.getValue()).append("_").append(this.mMajorVersion);
        buf.append(File.separator).append("doc.zip");

        File file = new File(buf.toString());
        if (file.exists()) {
            hasHelp = true;
        }
        return hasHelp;
    }

    /**
     * Starts the WebHelp system and returns the status of the operation.
     * The help system will be stopped and a new help server instance will be 
     * started, if the locale for this instance is not the requested locale.
     * 
     * @param locale The locale to be used
     * @return The status of the operation
     */
    public synchronized boolean startEclipseHelp(Locale locale) {
        boolean isOkStatus = true;
        
        locale = getLocale(locale);
        
        // Only one server runs at a time. Its temp, config and -nl arguments are all per locale,
        // so a different locale needs a shutdown first.
        if ((mLocale != null) && (!mLocale.equals(locale))) {
            stopEclipseHelp();
        }
        
        // save the locale
        mLocale = locale;
        
        try {
            Vector<String> arguments = new Vector<String>();
            arguments.add(getJavaExecutablePath().getAbsolutePath());
            arguments.add("-classpath");
            arguments.add(getEclipseHelpBasePath());
            arguments.add("org.eclipse.help.standalone.Help");
            arguments.add("-eclipsehome");
            arguments.add("eclipse");
            arguments.add("-plugincustomization");
            arguments.add("plugins/com.ibm.spss.statistics.help/plugin_customization.ini");
            if (TraceSettings.getTrace(65536)) {
                arguments.add("-debug");
            }
            arguments.add("-command");
            arguments.add("start");
            arguments.add("-host");
            arguments.add("127.0.0.1");
            arguments.add("-noexec");
            arguments.add("-clean");
            arguments.add("-nl");
            // If the locale has no entry in countries, this adds null. builder.start then throws,
            // and the catch below turns that into false.
            arguments.add(getLanguageCountry(locale));
            arguments.add("-configuration");
            arguments.add(getEclipseHelpConfigPath(locale));
            arguments.add("-data");
            // The server writes its ".metadata/.connection" file under this directory. isStarted
            // and getEclipseHelpPort look for that file under the same per-locale path.
            arguments.add(getEclipseHelpTempPath(locale));
            arguments.add("-vmargs");
            // The context path must match the "/help/topic/" prefix that showEclipseHelp puts in
            // its URLs.
            arguments.add("-Dorg.eclipse.equinox.http.jetty.context.path=/help");
            arguments.add("-Xms128M");
            arguments.add("-Xmx256M");
            
            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(new File(System.getProperty("statistics.home")));
            builder.command(arguments);
            
            Process process = builder.start();
            
            // Both output pipes are drained into discarded in-memory buffers so the child process
            // cannot block on a full pipe. The method returns as soon as the process is spawned,
            // without waiting for the server to come up.
            PrintStream standard = new PrintStream(new ByteArrayOutputStream());
            PrintStream error = new PrintStream(new ByteArrayOutputStream());
            
            new ConsumeStream(process.getInputStream(), standard).start();
            new ConsumeStream(process.getErrorStream(), error).start();
        } catch (Exception exception) {
            isOkStatus = false;
            exception.printStackTrace();
        }
        
        return isOkStatus;
    }
    
    /**
     * Displays the specified help topic in the WebHelp.
     * 
     * @param book the plug-in doc identifier
     * @param topic the topic (.htm) to display
     * @return True if the help display launch was successful, or if the help system is up when only
     *         starting it, false otherwise
     */
    public synchronized boolean showEclipseHelp(Book book, String topic) {
        boolean isOkStatus = false;
        if ((mLocale == null) || !isStarted(mLocale)) {
            // before any start, the help is started for the default locale
            startEclipseHelp((mLocale == null) ? mDefaultLocale : mLocale);
            
            int index = -1;
            
            // loop for the 30 seconds that we want or stop if we detect that help is up
            while (++index < 30 && !(isStarted(mLocale))) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
        }
        
        // determine if we are just looking to start the help or they are looking for help on a topic
        if ((book == Book.NONE) || (topic.length() == 0)) {
            return isStarted(mLocale);
        }
        
        try {
            StringBuffer buf = new StringBuffer("http://127.0.0.1:");
            buf.append(getEclipseHelpPort());
            buf.append("/help/topic/com.ibm.spss.statistics.");
            buf.append(book.getValue());
            buf.append('/'); // Note: This is always a '/', not the File.separator
            buf.append(topic.toLowerCase());
            buf.append(".htm");
            
            BrowserLaunch.getBrowserLaunch().openURL(buf.toString());
            isOkStatus = true;
        }  catch (Exception exception) {
            JOptionPane.showMessageDialog(null, UIToolResUtil.getString("ERR_HELP_LAUNCH_MSG"));
        }
        return isOkStatus;
    }
    
    /**
     * Stops the WebHelp system.
     */
    public synchronized void stopEclipseHelp() {
        if (mLocale == null) {
            return;
        }
        
        try {
            Vector<String> args = new Vector<String>();
            args.add(getJavaExecutablePath().getAbsolutePath());
            args.add("-classpath");
            args.add(getEclipseHelpBasePath());
            args.add("org.eclipse.help.standalone.Help");
            args.add("-eclipsehome");
            args.add("eclipse");
            args.add("-command");
            args.add("shutdown");
            args.add("-host");
            args.add("127.0.0.1");
            args.add("-data");
            // Must resolve to the same -data directory as at start so the shutdown reaches that
            // instance.
            args.add(getEclipseHelpTempPath(mLocale));
            args.add("-vmargs");
            args.add("-Dorg.eclipse.equinox.http.jetty.context.path=/help");
            
            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(new File(System.getProperty("statistics.home")));
            builder.command(args);
            
            Process process = builder.start();
            
            PrintStream stdOut = new PrintStream(new ByteArrayOutputStream());
            PrintStream stdErr = new PrintStream(new ByteArrayOutputStream());
            
            new ConsumeStream(process.getInputStream(), stdOut).start();
            new ConsumeStream(process.getErrorStream(), stdErr).start();
            
            // State is cleared right after the shutdown process is spawned, so the next start
            // reads a fresh port. On IOException the old locale and port are kept.
            mLocale = null;
            mEclipsePort = null;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Sets the default locale for the help engine, it will be used if no help
     * is available for the requested locale.
     * 
     * @param locale The default locale
     */
    public void setDefaultLocale(Locale locale) {
        mDefaultLocale = locale;
    }
    
    /**
     * Sets the base directory to be used for the files created by the help
     * engine.
     * 
     * @param file The base directory 
     */
    public void setTempPath(File file) {
        mEclipseBaseTempPath = file;
    }

    /**
     * Set the major version (used to get the location of the folder
     * structure).
     * 
     * @param major The major version to be used
     */
    public void setMajorVersion(String major) {
        this.mMajorVersion = major;
    }
    
    /**
     * Determines if the help system is running for the specified locale.
     * 
     * @param locale The locale to be used
     * @return True if the connection file of the help system exists
     */
    private synchronized boolean isStarted(Locale locale) {
        boolean isStarted = false;
        File file = null;
        try {
            file = new File(getEclipseHelpTempPath(locale) + File.separator + 
                    ".metadata" + File.separator + ".connection");
        }catch (IOException exception) {
            exception.printStackTrace();
        }
        // if we found the connection file then we assume it is due to the help system
        // being up.
        if ((file != null) && (file.exists())) {
            isStarted = true;
        }
        return isStarted;
    }
    
    /**
     * Returns the Java executable path, used to invoke the help system.
     * 
     * @return The Java executable
     */
    private File getJavaExecutablePath() {
        StringBuffer path = new StringBuffer();
        String osName =  System.getProperty("os.name");
        // macOS reuses the running JVM. Other platforms use the JRE bundled under statistics.home.
        if (osName.toLowerCase().startsWith("mac os x")) {
            path.append(System.getProperty("java.home"));
            path.append(File.separator).append("bin");
            path.append(File.separator).append("java");
        } else {
            path.append(System.getProperty("statistics.home"));
            path.append(File.separator).append("JRE");
            path.append(File.separator).append("bin");
            path.append(File.separator).append("java");
        }
        
        return new File(path.toString());
    }
    
    /**
     * Returns the base path to the Eclipse help plug-in, used to invoke the
     * help system.
     * 
     * @return The java class path to the Eclipse Help plug-in (jar)
     */
    private String getEclipseHelpBasePath() {
        // Computed once and cached, so later changes to statistics.home are not seen.
        if (mEclipseHelpBasePath == null) {
            StringBuffer path = new StringBuffer(System.getProperty("statistics.home"));
            path.append(File.separator).append("eclipse");
            path.append(File.separator).append("plugins");
            path.append(File.separator).append("org.eclipse.help.base");
            path.append(File.separator).append("helpbase.jar");
            
            mEclipseHelpBasePath = new File(path.toString()).getAbsolutePath();
        }
        
        return mEclipseHelpBasePath;
    }
    
    /**
     * Returns the path to the temporary folder location used to store files
     * used by the Eclipse help system.
     * 
     * @return The temporary path
     * @throws IOException If an I/O exception occurs
     */
    private String getEclipseHelpTempPath(Locale locale) throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Falls back to the working directory when no writable base directory is set. For example,
        // base /tmp/x with locale de gives /tmp/x/help/de_DE.
        if ((mEclipseBaseTempPath != null) && 
                (mEclipseBaseTempPath.exists()) && 
                (mEclipseBaseTempPath.canWrite())){
            buffer.append(mEclipseBaseTempPath.getAbsolutePath());
        } else {
            buffer.append(".");
        }
        
        buffer.append(File.separator).append("help");
        buffer.append(File.separator).append(getLanguageCountry(locale));
        
        return buffer.toString();
    }
    
    /**
     * Returns the path to the Eclipse help configuration directory.
     * 
     * @return The configuration path of the Eclipse help
     */
    private String getEclipseHelpConfigPath(Locale locale) {
        StringBuffer buffer = new StringBuffer(System.getProperty("user.home"));
        buffer.append(File.separator);
        
        String osName = System.getProperty("os.name").toLowerCase();
        // Windows keeps the configuration under Application Data; other systems use a dot
        // directory. The last segment is per locale.
        if (osName.startsWith("windows")){
            buffer.append("Application Data").append(File.separator).append("Eclipse");
        } else {
            buffer.append(".eclipse");
        }
        
        buffer.append(File.separator).append("com.ibm.spss.statistics.help_").append(this.mMajorVersion);
        buffer.append(File.separator).append("configuration");
        buffer.append(File.separator).append("nl");
        buffer.append(File.separator).append(getLanguageCountry(locale));
        
        return buffer.toString();
    }
    
    /**
     * Returns the WebHelp communication port if it can be located. 
     * (Communicate with http://127.0.0.1:port/help)
     * 
     * @return The port to use to communicate with the help system
     * @throws IOException
     */
    private String getEclipseHelpPort() throws IOException {
        if (mEclipsePort != null) {
            return mEclipsePort;
        }
        
        StringBuffer buffer = new StringBuffer(getEclipseHelpTempPath(mLocale));
        buffer.append(File.separator);
        buffer.append(".metadata");
        buffer.append(File.separator);
        buffer.append(".connection");

        FileInputStream stream = new FileInputStream(buffer.toString());
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        
        String line = br.readLine();
        while ((line != null)){
            // Only the first "port=" line is used, and the text after the five-character prefix is
            // trimmed. For example, "port=51234" gives "51234". With no such line the result is
            // null. The value is cached until stopEclipseHelp clears it.
            if (line.startsWith("port=")) {
                mEclipsePort = line.substring(5).trim();
                break;
            }
            line = br.readLine();
        }
        
        stream.close();

        return mEclipsePort;
    }
    
    /**
     * Returns the WebHelp instance supported locale.
     * 
     * @param locale The locale to be used
     * @return Supported WebHelp locale or the default locale
     */
    private Locale getLocale(Locale locale) {
        // Chinese is normalised by country: CN and SG map to simplified, and every other country
        // (or none) maps to traditional. If no doc.zip exists for the result, the default locale
        // is used without checking it.
        String language = locale.getLanguage();
        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("CN") || country.equals("SG")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.TRADITIONAL_CHINESE;
            }
        }
        if (!hasHelp(locale)) {
            locale = mDefaultLocale;
        }
        return locale;
    }
    
    /**
     * Returns the language and country name used by the WebHelp for the locale.
     * 
     * @return The language and country name, or null if the locale is not supported
     */
    private String getLanguageCountry(Locale locale) {
        String countryName = countries.get(locale.toString());
        if (countryName == null) {
            countryName = countries.get(locale.getLanguage());
        }
        return countryName;
    }
    
    // Hide the constructor to prevent any instantiation.
    private StatsHelp() {

    }
}
