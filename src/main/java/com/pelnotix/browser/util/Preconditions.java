/*
 * Throws an unchecked RuntimeException when the given object is null and otherwise returns.
 */
package com.pelnotix.browser.util;

public class Preconditions {
    public static void requireNonNull(Object object){
        if(object == null){
            throw new RuntimeException("Object must not be null");
        }
    }

}
