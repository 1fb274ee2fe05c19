// Stand-in for the server kernel's trace and message service: only the calls the bundle makes.
package com.ibm.websphere.ras;

import com.ibm.websphere.ras.annotation.TraceOptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class Tr {

    /**
     * Register a class for trace and messages.
     *
     * @param c The class whose @TraceOptions names its message bundle
     * @return The component to pass to the message calls
     */
    public static TraceComponent register(Class<?> c) {
        return new TraceComponent(c);
    }

    /**
     * Print one warning line: the text that key names in the component's message bundle,
     * formatted with the args.
     *
     * @param tc The registered component
     * @param key The message key
     * @param args The values for the message's {n} places
     */
    public static void warning(TraceComponent tc, String key, Object... args) {
        String bundle = tc.owner.getAnnotation(TraceOptions.class).messageBundle();
        String text = ResourceBundle.getBundle(bundle, Locale.getDefault(), tc.owner.getClassLoader())
                .getString(key);
        System.out.println("WARNING " + key + ": " + MessageFormat.format(text, args));
    }
}
