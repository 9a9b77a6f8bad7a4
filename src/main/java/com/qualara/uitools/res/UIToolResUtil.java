package com.qualara.uitools.res;

import java.util.ResourceBundle;

/**
 * Gives the texts of the UI tools from their resource bundle.
 */
public final class UIToolResUtil {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.qualara.uitools.res.UIToolRes");

    /**
     * Returns the text for the specified key.
     * 
     * @param key The key of the text
     * @return The text of the key
     */
    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    // Hide the constructor to prevent any instantiation.
    private UIToolResUtil() {

    }
}
