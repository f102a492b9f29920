/*
 * Builds a new SecondaryPresenter on each get, pulling a context and a ColumnSchema from two
 * providers and passing them through newPresenter; nothing is kept between calls.
 */
package app.factory;

import android.content.Context;

import inject.DaggerFactory;

import provider.DependencyProvider;

public final class SecondaryPresenterFactory implements DaggerFactory<SecondaryPresenter>
{
	private final DependencyProvider contextProvider;

	private final DependencyProvider presenterProvider;

	public SecondaryPresenterFactory(DependencyProvider contextProvider, DependencyProvider presenterProvider)
	{
		this.contextProvider = contextProvider;
		this.presenterProvider = presenterProvider;
	}

	public static SecondaryPresenterFactory create(DependencyProvider contextProvider, DependencyProvider presenterProvider)
	{
		return new SecondaryPresenterFactory(contextProvider, presenterProvider);
	}

	/**
	 * The schema arrives untyped and is cast here, so any object other than a ColumnSchema throws
	 * ClassCastException.
	 */
	public static SecondaryPresenter newPresenter(Context context, Object schema)
	{
		return new SecondaryPresenter(context, (ColumnSchema)schema);
	}

	@Override
	public SecondaryPresenter get()
	{
		return newPresenter((Context)this.contextProvider.get(), this.presenterProvider.get());
	}
}
