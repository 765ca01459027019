/*
 * Builds a ContextRepo from a Context and two Clock values, each drawn from its own ValueProvider.
 * get() queries all three providers on every call and passes the results in a fixed order
 * (context, first clock, second clock), so each call yields a new ContextRepo. create wraps
 * providers into a factory, and newInstance builds directly from values already in hand.
 */
package app.transport.di;

import android.content.Context;

import app.factory.ValueFactory;
import app.provider.ValueProvider;
import app.time.Clock;

public final class ContextRepoFactory implements ValueFactory<ContextRepo> {
  private final ValueProvider<Context> contextProvider;
  private final ValueProvider<Clock> firstProvider;
  private final ValueProvider<Clock> secondProvider;

    public ContextRepoFactory(ValueProvider<Context> contextProvider, ValueProvider<Clock> firstProvider,
      ValueProvider<Clock> secondProvider) {
    this.contextProvider = contextProvider;
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  @Override
  public ContextRepo get() {
    return newInstance(contextProvider.get(), firstProvider.get(), secondProvider.get());
  }

  public static ContextRepoFactory create(ValueProvider<Context> contextProvider,
      ValueProvider<Clock> firstProvider, ValueProvider<Clock> secondProvider) {
    return new ContextRepoFactory(contextProvider, firstProvider, secondProvider);
  }

  public static ContextRepo newInstance(Context context, Clock first,
      Clock second) {
    return new ContextRepo(context, first, second);
  }
}
