/*
 * Supplies ColumnSchema instances to an injection graph: create wraps three providers, and each
 * get call pulls a context and two settings stores from them and builds a new ColumnSchema through
 * newColumnSchema. Nothing is cached, so every get returns a separate object.
 */
package app.factory;

import android.content.Context;

import inject.DaggerFactory;

import provider.DependencyProvider;

import settings.SettingsStore;

public final class PresenterFactory implements DaggerFactory<ColumnSchema>
{
	private final DependencyProvider contextProvider;

	private final DependencyProvider storeProvider;

	private final DependencyProvider settingsProvider;

	public PresenterFactory(DependencyProvider contextProvider, DependencyProvider storeProvider, DependencyProvider settingsProvider)
	{
		this.contextProvider = contextProvider;
		this.storeProvider = storeProvider;
		this.settingsProvider = settingsProvider;
	}

	public static PresenterFactory create(DependencyProvider contextProvider, DependencyProvider storeProvider, DependencyProvider settingsProvider)
	{
		return new PresenterFactory(contextProvider, storeProvider, settingsProvider);
	}

	/**
	 * Usable without providers; the arguments go straight to the ColumnSchema constructor in the
	 * same order.
	 */
	public static ColumnSchema newColumnSchema(Context context, SettingsStore store, SettingsStore settings)
	{
		return new ColumnSchema(context, store, settings);
	}

	@Override
	public ColumnSchema get()
	{
		// Provider values are cast, so a provider yielding another type fails here with
		// ClassCastException.
		return newColumnSchema((Context)this.contextProvider.get(), (SettingsStore)this.storeProvider.get(), (SettingsStore)this.settingsProvider.get());
	}
}
