package com.wellarel.fastscout;

import com.google.inject.AbstractModule;

/**
 * The Guice module of a product the program starts as (FastScoutModule, or FastFrontOfficeModule
 * with the FFO argument): it binds the product, its names, its splash screen and its
 * implementations of the shared parts, which the rest of the program looks up through Commons.
 */
public abstract class AppDefinition extends AbstractModule {
}
