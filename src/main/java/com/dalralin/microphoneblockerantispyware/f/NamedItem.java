/*
 * Holds one public name that starts as an empty string, not null.
 */
package com.dalralin.microphoneblockerantispyware.f;

public class NamedItem {

    public String name = "";
}
