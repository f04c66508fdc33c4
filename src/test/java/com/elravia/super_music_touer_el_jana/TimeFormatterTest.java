/*
 * Checks TimeFormatter.format on millisecond values: minutes:seconds below an hour, hours from
 * 3600000 up, and 0:00 for values under a second or negative.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
  @Test
  public void formatsMinutesHoursAndNegativeTimes() {
    assertEquals("0:00", TimeFormatter.format(999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("59:59", TimeFormatter.format(3599999));
    assertEquals("1:00:00", TimeFormatter.format(3600000));
    assertEquals("10:02:03", TimeFormatter.format(36123000));
    assertEquals("0:00", TimeFormatter.format(-5000));
  }
}
