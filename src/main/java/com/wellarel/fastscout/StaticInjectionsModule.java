/*
 * Asks Guice to set the static @Inject fields of ApplicationFrame and Data when an injector that
 * includes this module is created; until then those fields stay unset.
 */
package com.wellarel.fastscout;

import com.google.inject.AbstractModule;

/**
 * Fills the static @Inject fields (ApplicationFrame's injector and product, Data's product) when
 * the injector is created.
 */
public class StaticInjectionsModule extends AbstractModule {
  protected void configure() {
    requestStaticInjection(ApplicationFrame.class, Data.class);
  }
}
