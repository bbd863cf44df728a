/*
 * Stand-in for the chemistry library's search options: it holds the options
 * it was made with.
 */
package beldetia.sss.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JChemSearchOptions {

    private final List<String> options;

    public JChemSearchOptions(String... options) {
        this.options = Arrays.asList(options);
    }

    public List<String> toList() {
        return new ArrayList<>(options);
    }
}
