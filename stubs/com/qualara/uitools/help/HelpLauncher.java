package com.qualara.uitools.help;

/**
 * Stand-in for the host application's HelpLauncher, which shows the help of the books that the
 * Eclipse help does not hold. It prints the book's number and the topic that it is handed.
 */
public final class HelpLauncher {

    /**
     * Hands a topic of a book over to the host's help.
     * 
     * @param book The book's number (the ordinal of StatsHelp.Book)
     * @param topic The topic to display
     * @return True, the topic was handed over
     */
    public static boolean showHelp(int book, String topic) {
        System.out.println("HelpLauncher: book " + book + ", topic " + topic);
        return true;
    }

    private HelpLauncher() {

    }
}
