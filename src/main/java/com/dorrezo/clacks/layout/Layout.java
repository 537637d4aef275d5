package com.dorrezo.clacks.layout;

import com.dorrezo.clacks.io.Scanner;
import com.dorrezo.clacks.io.Selector;
import com.dorrezo.clacks.throttle.Throttler;

/**
 * Determines parameters of the Pipeline like scanner traversal etc.
 *
 */
public interface Layout<K extends Enum<K>> extends AutoCloseable {

  /**
   * Fetch scanner of a given caste.
   *
   * @param caste the caste to fetch.
   * @return the corresponding scanner.
   */
  public Scanner<?> getScanner(K caste);

  /**
   * The enum defining all exposed classes of scanners which can be
   * fetched using {@link getScanner} method.
   *
   * @return Return the enum class type Enum.class
   */
  public Class<K> getScannerCaste();

  /**
   * Get the selector used by the pipeline.
   *
   * @return The corresponding selector used by the pipeline.
   */
  public Selector getSelector();

  /**
   * Get the throttler used by the pipeline.
   *
   * @return the throttler used by the pipeline.
   */
  public Throttler getThrottler();

  /**
   * Close the layout and all its resources.
   * Removes the throws statement from {@code AutoCloseable}.
   */
  @Override
  public void close();

}
