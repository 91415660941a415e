package com.cydevia.core.util.xml;

import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.TextExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * A service interface responsible for creation of Jericho's text extractor.
 */
public interface TextExtractorFactory
{
  /**
   * Creates a text extractor for the given Jericho Segment.
   *
   * @param segment to convert to text
   * @return create Jericho TextExtractor of the segment
   */
  @NotNull
   TextExtractor createTextExtractor(@NotNull Segment segment);

}
