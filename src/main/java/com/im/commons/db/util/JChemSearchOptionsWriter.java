package com.im.commons.db.util;

import beldetia.sss.search.JChemSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates a string from a JChemSearchOptions object.
 * <p>
 * Slightly different to the JChemSearchOptions.write() in that it also sets a
 * user operation id for servers that support it.</p>
 */
public class JChemSearchOptionsWriter {

    private static final Logger LOG = Logger.getLogger(JChemSearchOptionsWriter.class.getName());

    static final String USROPID_JCC_OPTION = "usrOpId:";

    private static final String SEP_JCC_OPTION = "sep=";
    /**
     * Server version that the remote server must exceed for the JCC option "usrOpId" to be sent.
     */
    public static final String MINIMAL_USROPID_JCC_VERSION = "5.12.2";

    // Options written before the options taken from the JChemSearchOptions
    private String[] initOptions;

    public JChemSearchOptionsWriter() {
    }

    public JChemSearchOptionsWriter(String[] initOptions) {
        this.initOptions = initOptions;
    }

    /**
     * Write the search options.
     *
     * @param opts Search options
     * @param jccServerVersion The version number of the remote server
     * @return the options joined with a separator not present in any option
     */
    public String generate(JChemSearchOptions opts, String jccServerVersion) {
        List<String> inList = opts.toList();
        List<String> outList = new ArrayList<String>();

        if (initOptions != null) {
            outList.addAll(Arrays.asList(initOptions));
        }

        for (String opt : inList) {
            String[] optArr = processOption(opts, opt);
            if (optArr != null) {
                outList.addAll(Arrays.asList(optArr));
            }
        }
        String sep = DBUtils.findStringNotPresent(outList);

        int count = 0;
        StringBuilder b = new StringBuilder();
        b.append(SEP_JCC_OPTION).append(sep).append(' ');
        for (String opt : outList) {
            if (count != 0) {
                b.append(sep);
            }
            b.append(opt);
            ++count;
        }


        // Add a user operation id which will be used, if the user decides to cancel the search.
        if (DBUtils.compareTwoStringVersions(jccServerVersion, MINIMAL_USROPID_JCC_VERSION) > 0) {
            b.append(sep).append(USROPID_JCC_OPTION).append(UUID.randomUUID());
        }

        String s = b.toString();
        LOG.log(Level.FINE, "Search Options: {0}", s);
        return s;
    }

    /**
     * Process the search option before adding it to the returned string
     *
     * @param all The search options object being written
     * @param opt The current option for conversion
     * @return The given options in the return array. Return null for adding nothing.
     */
    protected String[] processOption(JChemSearchOptions all, String opt) {
        return new String[]{opt};
    }

}
