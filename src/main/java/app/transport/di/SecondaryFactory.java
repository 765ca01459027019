/*
 * Builds a SecondaryRepo from a Context and a ContextRepo, pulling both from providers on each
 * get() call, so every call yields a new repo. newInstance takes the dependency as Object and
 * casts it, so passing anything other than a ContextRepo or null throws a ClassCastException.
 */
package app.transport.di;

import android.content.Context;

import app.factory.ValueFactory;
import app.provider.ValueProvider;

public final class SecondaryFactory implements ValueFactory<SecondaryRepo> {
  private final ValueProvider<Context> contextProvider;
  private final ValueProvider<ContextRepo> dependencyProvider;

    public SecondaryFactory(ValueProvider<Context> contextProvider,
      ValueProvider<ContextRepo> dependencyProvider) {
    this.contextProvider = contextProvider;
    this.dependencyProvider = dependencyProvider;
  }

  @Override
  public SecondaryRepo get() {
    return newInstance(contextProvider.get(), dependencyProvider.get());
  }

  public static SecondaryFactory create(ValueProvider<Context> contextProvider,
      ValueProvider<ContextRepo> dependencyProvider) {
    return new SecondaryFactory(contextProvider, dependencyProvider);
  }

  public static SecondaryRepo newInstance(Context context, Object dependency) {
    return new SecondaryRepo(context, (ContextRepo) dependency);
  }
}
