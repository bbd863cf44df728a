/*
 * Registers, through the platform lookup, a command-line processor for a no-argument long option.
 * When that option is given, process sets a static flag that isHexToRawSetFromCLI exposes within
 * the package. The flag is volatile, so other threads see the update, and the shown code only ever
 * moves it from false to true.
 */
package com.im.commons.db.columnhandling.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = OptionProcessor.class)
public class HexToRawOptionProcessor extends OptionProcessor {
    
    private static final String OPTION_LONGNAME = "useHexToRaw";
    
    private Option hex2RawOption;
    
    private static volatile boolean useHexToRaw = false;
    
    @Override
    protected Set<Option> getOptions() {
        // Built once and reused, so process finds it in the map under the same instance that
        // getOptions returned.
        if ( hex2RawOption == null ) {
            Option opt = Option.withoutArgument(Option.NO_SHORT_NAME, OPTION_LONGNAME);
            hex2RawOption = Option.shortDescription(opt, "com.im.commons.db.columnhandling.impl.Bundle", "MSG_HexToRawOptionsDesc"); //NOI18N
        }
        
        return Collections.singleton(hex2RawOption);
    }
    
    @Override
    protected void process(Env env, Map<Option, String[]> maps) throws CommandException {
        if ( maps.containsKey(hex2RawOption) ) {
            useHexToRaw = true;
        }
    }
    
    static boolean isHexToRawSetFromCLI() {
        return useHexToRaw;
    }
    
}
