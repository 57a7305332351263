/*
 * Holds a preferences store, a key and a fallback value for one entry. Subclasses supply the typed
 * read and write, while the final methods handle null writes and hand editors to shared
 * apply-or-commit code.
 */
package org.androidannotations.api.b;

import android.content.SharedPreferences;

/**
 * A wrapper for a single field in {@link SharedPreferences}.
 * 
 */
public abstract class a_2<T> {

  protected final SharedPreferences b;
  protected final String c_3;
  protected final T a;

  public a_2(SharedPreferences preferences, String key,
      T defaultValue) {
    this.b = preferences;
    this.c_3 = key;
    this.a = defaultValue;
  }

  protected abstract void c(T newValue);

  public abstract T a(T defaultValue);

  public final T a() {
    return a(a);
  }

  public final void b(T newValue) {
    if (newValue == null) {
      // A null write stores the default instead, so c never receives null through b.
      newValue = a;
    }
    c(newValue);
  }

  protected SharedPreferences.Editor b() {
    return b.edit();
  }

  protected final void a(SharedPreferences.Editor editor) {
    // Delegates to c.a, which applies the edit when apply exists and commits it otherwise.
    c.a(editor);
  }

}
