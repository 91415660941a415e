/*
 * Orders strings by the collation rules of the default locale from Collator, not by their raw char
 * values.
 */
package com.cydevia.core.util.collection;

import java.text.Collator;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class AlphabeticalComparator implements Comparator<String> {
  @NotNull
  private final Collator collator = Collator.getInstance();

  public int compare(String s1, String s2) {
    return collator.compare(s1, s2);
  }
}
