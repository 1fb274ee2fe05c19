// Stand-in for the server kernel's location service: resolves ${name} symbols from a fixed table
// and leaves other text as it is.
package host;

import com.ibm.alpine.service.location.AlpineLocation;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Location implements AlpineLocation {

    private static final Pattern SYMBOL = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Map<String, String> symbols;

    Location(Map<String, String> symbols) {
        this.symbols = symbols;
    }

    /**
     * Replace each known ${name} symbol with its value.
     */
    public String resolveString(String s) {
        Matcher m = SYMBOL.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(symbols.getOrDefault(m.group(1), m.group())));
        }
        m.appendTail(out);
        return out.toString();
    }
}
