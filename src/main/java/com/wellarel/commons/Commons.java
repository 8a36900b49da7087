/*
 * Holds the application's Guice injector, main frame and product in static fields so any class can
 * reach them without being injected itself. setInjector must run before getInstance, getDialog,
 * getConfigValue or getSport, since all of them call the injector. getDialog builds the dialog
 * itself so it can pass the owner window, then has Guice fill in the dialog's injected members.
 * getAppName falls back to the product given to init when no injector was set.
 */
package com.wellarel.commons;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.Sport;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.spi.LinkedKeyBinding;

import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;

/**
 * The hub every part reaches the application through: the Guice injector of the running product,
 * the values its module binds by name, and the main frame and product given to init.
 */
public class Commons {
	private static Injector injector;
	private static JFrame appFrame;
	private static Product product;

	public static void setInjector(Injector injector) {
		Commons.injector = injector;
	}

	public static <T> T getInstance(Class<T> type) {
		return injector.getInstance(type);
	}

	/**
	 * Makes the dialog the module binds for type (or type itself) with the owner passed to its
	 * one-argument constructor, then injects its members.
	 */
	public static <T> T getDialog(Class<T> type, Window owner) {
		// getExistingBinding gives null for an unbound type, and null is not a LinkedKeyBinding,
		// so the type itself is built. A binding such as bind(X.class).to(XImpl.class) is linked,
		// and XImpl is the class constructed.
		Binding<T> binding = injector.getExistingBinding(Key.get(type));
		Class<?> dialogClass = binding instanceof LinkedKeyBinding
				? ((LinkedKeyBinding<?>) binding).getLinkedKey().getTypeLiteral().getRawType() : type;
		for (Constructor<?> constructor : dialogClass.getConstructors()) {
			// Takes the first public constructor, in reflection order, whose single parameter
			// accepts this owner; for example, a JFrame owner matches a Frame or Window parameter.
			if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(owner)) {
				try {
					T dialog = type.cast(constructor.newInstance(owner));
					// The constructor runs outside Guice, so injected fields and methods are only
					// filled here, after it returns; the constructor cannot use them.
					injector.injectMembers(dialog);
					return dialog;
				} catch (InvocationTargetException e) {
					// Unwraps what the constructor threw, so callers see the dialog's own
					// RuntimeException; a checked cause is wrapped instead.
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(dialogClass.getName() + " takes no " + owner.getClass().getName());
	}

	/** A String the application module binds under this name, e.g. "AppName" or "Document". */
	public static String getConfigValue(String name) {
		return injector.getInstance(Key.get(String.class, Names.named(name)));
	}

	public static void init(JFrame frame, Product product, String version) {
		appFrame = frame;
		Commons.product = product;
	}

	public static JFrame getAppFrame() {
		return appFrame;
	}

	/** The module's "AppName"; tools started without an injector use their product's name. */
	public static String getAppName() {
		return injector != null ? getConfigValue("AppName") : product.getName();
	}

	public static Sport getSport() {
		return getInstance(Sport.class);
	}
}
