/*
 * Gives the platform's locale lookup the base name of the monitor plugin's i18n resource bundle.
 */
package com.fr.plugin.wysiwyg.web.monitor;

import com.fr.stable.fun.impl.AbstractLocaleFinder;

public class LocaleFinder extends AbstractLocaleFinder {
    @Override
    public String find() {
        return "com.fr.plugin.wysiwyg.monitor.i18n.monitor";
    }
}
