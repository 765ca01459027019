package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import o7.f_2;

import r7.c_2;

/**
 * An {@link f_2} that does not modify the {@link c_2} passed to
 * {@link #transform(Context, c_2, int, int)} and can be used if an
 * implementation is required but no transformation should occur.
 *
 * @param <T> The type of resource contained in the {@link c_2}
 *            passed to {@link #transform(Context, c_2, int, int)}.
 */
public final class IdentityTransformation<T> implements f_2<T> {

  /**
   * One instance serves every T. The unchecked cast holds because transform keeps no state and
   * returns its argument.
   */
  private static final f_2<?> IDENTITY = new IdentityTransformation<>();

  /**
   * Returns a static transformation that does not modify the first argument.
   *
   * @param <T> The type of the resource contained in the {@link c_2}.
   */
  @SuppressWarnings("unchecked")
  public static <T> IdentityTransformation<T> getInstance() {
    return (IdentityTransformation<T>) IDENTITY;
  }

  private IdentityTransformation() { }

  @Override
  public c_2<T> transform(Context context,
      c_2<T> resource,  int outWidth, int outHeight) {
    // Returns the same resource. outWidth and outHeight are ignored.
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }
}
