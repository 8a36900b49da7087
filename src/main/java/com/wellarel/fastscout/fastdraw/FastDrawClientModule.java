/*
 * Binds FastDrawController as a singleton, so every class that injects it from one injector shares
 * the same controller instance.
 */
package com.wellarel.fastscout.fastdraw;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.wellarel.fastdraw.FastDrawController;

/** Guice bindings of the FastDraw parts this program uses: one FastDrawController for the program. */
public class FastDrawClientModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(FastDrawController.class).in(Scopes.SINGLETON);
	}
}
