/*
 * Unit checks on Utils helpers: the calorie estimate with the boolean flag set and unset, day
 * differences between ISO dates including a daylight-saving day, unsigned little-endian buffer
 * reads, and the text form of 16-bit and 32-bit flag words.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  @Test
  public void calories() {
    assertEquals(13.7434, Utils.getDiffCalories(150, 60, 65, 25, true), 1e-4);
    assertEquals(9.6363, Utils.getDiffCalories(150, 60, 65, 25, false), 1e-4);
    // When the second argument is 0, the result is exactly 0.
    assertEquals(0.0, Utils.getDiffCalories(150, 0, 65, 25, true), 0);
  }

  @Test
  public void dayDifferences() throws ReflectiveOperationException {
    // The result is the first date minus the second. 2024 is a leap year, so 28 February to 1
    // March is 2 days.
    assertEquals(2, Utils.getDateDiff("2024-03-01", "2024-02-28"));
    assertEquals(-2, Utils.getDateDiff("2024-02-28", "2024-03-01"));
    // An unparseable date gives 0 rather than an exception.
    assertEquals(0, Utils.getDateDiff("someday", "2024-03-01"));
    // a day of 23 hours, where clocks spring forward
    Field field = Utils.class.getDeclaredField("DF_ISO_DATE");
    // The formatter is a private static field that other tests share, so its zone is changed by
    // reflection here and restored in the finally block.
    field.setAccessible(true);
    DateFormat format = (DateFormat) field.get(null);
    TimeZone zone = format.getTimeZone();
    format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    try {
      // In New York, 10 March 2024 has 23 hours, yet the difference still counts as 1 day.
      assertEquals(1, Utils.getDateDiff("2024-03-11", "2024-03-10"));
    } finally {
      format.setTimeZone(zone);
    }
  }

  @Test
  public void unsignedLittleEndianReads() {
    ByteBuffer buf = Utils.bytesToBuffer(new byte[] {
        (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
    // Bytes are read in order and without sign. 0xff gives 255, then fe ff read little-endian give
    // 0xfffe, and four 0xff bytes give 0xffffffff as a long.
    assertEquals(255, Utils.getUINT8(buf));
    assertEquals(0xfffe, Utils.getUINT16(buf));
    assertEquals(0xffffffffL, Utils.getUINT32(buf));
  }

  @Test
  public void flagTexts() {
    // The set bit numbers are listed from bit 0, comma-joined, then followed by the hex value.
    // 0x0005 sets bits 0 and 2. With no bits set, only the space and the hex remain.
    assertEquals("0,2 (0x0005)", Utils.flags16ToText(0x0005));
    assertEquals(" (0x0000)", Utils.flags16ToText(0));
    assertEquals("0,31 (0x80000001)", Utils.flags32ToText(0x80000001L));
  }
}
