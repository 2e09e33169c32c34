package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses dash-prefixed options and one positional argument into a shared map.
 */
public class ArgumentParser {
    
    private static final Object SENTINEL = new Object();
    private Map options = new HashMap();
    private String positional;

    /**
     * An option becomes true unless set() already gave it a string; then it reads the next
     * argument as its value. For example, after set("o", "x"), "-o out -v file" stores o=out and
     * v=true, with positional "file". The options map is never cleared here, so it persists
     * between calls.
     */
    public void parse(String[] args) {
        // The positional argument resets on each call.
        this.positional = "";
        String key;
        int i = 0;
        boolean isOpto;
        
        // Looping over the arguments.
        for (; i < args.length; i++) {
            key = args[i];
            isOpto = key.startsWith("-");

            // If one of the arguments is an option.
            if (isOpto) {
                
                // Strip the dash.
                key = key.substring(1); 
                
                // Check if the key already has a string value.
                boolean flagNotSet = !(this.options.get(key) instanceof String);
                
                if (flagNotSet) {
                    
                    // Keys without a string value are stored
                    // as booleans.
                    this.options.put(key, true);
                    // The next argument is left to be parsed on its own, as a new option or as the
                    // positional one.
                    continue;
                }

                else
                    i++;
                
                // No value follows the option.
                if (i >= args.length)
                    continue;
                
                // If the next argument is an option too, the current
                // one gets an empty value.
                String value = args[i]; 
                isOpto = value.startsWith("-");

                if (isOpto) {
                    
                    // Step back so the next option is parsed
                    // in the next iteration.
                    i--;

                    // A following option means the value is empty, so hasValue() is false.
                    value = "";
                } 

                // Store the value for the option.
                this.options.put(key, value);

            }

            // The argument is not an option.
            else {
                
                // The last such argument is kept as the positional one.
                this.positional = key;
            }

        }
    }

    public Map getValues() {
        return this.options;
    }

    /**
     * Stores FALSE, so getBoolean() returns false even if the option was given as a flag.
     */
    public void setFlagOff(String option) {
        this.options.put(option, Boolean.FALSE);
    }

    public String getPositional() {
        return this.positional;
    }

    public void setPositional(String str) {
        this.positional = str;
    }

    public boolean hasPositional() {
        return positional != null && positional.length() > 0;
    }

    public void set(String key, String value) {
        this.options.put(key, value);
    }

    /**
     * Missing keys, and keys holding strings, return false.
     */
    public boolean getBoolean(String key) {
        Object option = this.options.get(key);
        boolean hasFlag = option instanceof Boolean;

        if (hasFlag)
            return ((Boolean) option).booleanValue();

        return false;
    }

    /**
     * Missing keys, and keys holding booleans, return "".
     */
    public String getString(String key) {
        Object option = this.options.get(key);
        boolean hasStringValue = option instanceof String;

        if (hasStringValue)
            return (String)option;

        return "";
    }

    public boolean hasValue(String key) {
        return !"".equals(this.getString(key));
    }
}
