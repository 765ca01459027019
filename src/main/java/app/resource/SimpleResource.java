package app.resource;

import l8.h_2;

import r7.c_2;

/**
 * A resource wrapping an object that does not need to be recycled.
 *
 * @param <T> The type of the wrapped object.
 */
public class SimpleResource<T> implements c_2<T> {
  protected final T data;

  public SimpleResource(T data) {
    this.data = h_2.d(data);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<T> a() {
    // Runtime class of the wrapped object, which may be a subclass of T.
    return (Class<T>) data.getClass();
  }

  @Override
  public final T get() {
    return data;
  }

  @Override
  public final int getSize() {
    // Always 1, whatever the wrapped object holds.
    return 1;
  }

  @Override
  public void b() {
    // Do nothing.
  }
}
