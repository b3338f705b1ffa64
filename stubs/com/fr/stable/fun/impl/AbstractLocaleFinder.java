package com.fr.stable.fun.impl;

/**
 * Stand-in for the host's extension point that names a plug-in's text bundle; the host loads it.
 */
public abstract class AbstractLocaleFinder {

    public abstract String find();
}
