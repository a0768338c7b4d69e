/*
 * Checks BleController's access queue, reconnect delay and close against a Peripheral that offers
 * the generic-access and battery services. When the controller reports ready, the receiver queues
 * name, manufacturer and battery accesses. Every read, denial and close is appended to events, so
 * the tests compare their exact order.
 */
package com.galvabex.sport.signals;

import static com.galvabex.sport.signals.hal.BleUUID.CHR_BATTERY_LEVEL;
import static com.galvabex.sport.signals.hal.BleUUID.CHR_DEVICE_NAME;
import static com.galvabex.sport.signals.hal.BleUUID.SVC_BATTERY;
import static com.galvabex.sport.signals.hal.BleUUID.SVC_GENERIC_ACCESS;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;

import com.galvabex.sport.signals.hal.BleAccess;
import com.galvabex.sport.signals.hal.BleController;
import com.galvabex.sport.signals.hal.BleReceiver;
import com.galvabex.sport.signals.hal.BleUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
  private final List<String> events = new ArrayList<>();
  /**
   * No manufacturer characteristic is offered, so that access is the one denied.
   */
  private final Peripheral peripheral = new Peripheral("00:11:22:33:44:55")
      .service(SVC_GENERIC_ACCESS, CHR_DEVICE_NAME)
      .service(SVC_BATTERY, CHR_BATTERY_LEVEL)
      .value(CHR_DEVICE_NAME, (byte) 'A')
      .value(CHR_BATTERY_LEVEL, (byte) 80);
  /**
   * Created with the test instance. The first GATT connection exists before any test step, as
   * gatts() shows one entry without any other call.
   */
  private final BleController controller = new BleController(RuntimeEnvironment.getApplication(),
      peripheral.device, new BleReceiver() {
        @Override
        public void onReady(BleController bleCtrl) {
          bleCtrl.requestAccess(BleAccess.NAME);
          bleCtrl.requestAccess(BleAccess.MANUFACTURER);
          bleCtrl.requestAccess(BleAccess.BATTERY);
        }

        @Override
        public void onRead(UUID chrUUID, byte[] value) {
          // toUUID16 gives the 16-bit short form: 2a00 is the device name, 2a29 the manufacturer
          // name and 2a19 the battery level characteristic.
          events.add(String.format("read %04x", BleUUID.toUUID16(chrUUID)));
        }

        @Override
        public void onAccessDeny(BleAccess access) {
          events.add(String.format("deny %04x", BleUUID.toUUID16(access.getChrUUID())));
        }

        @Override
        public void onClose() {
          events.add("close");
        }
      });

  @Test
  public void oneAccessAtATimeInQueueOrderAndADeniedOneLetsTheQueueGoOn() {
    peripheral.connect();
    // The battery read arrives only 250 ms after the denial, so a denied access holds up the queue
    // that long before the next access starts.
    assertEquals(List.of("read 2a00", "deny 2a29"), events);
    Host.idleFor(250);
    assertEquals(List.of("read 2a00", "deny 2a29", "read 2a19"), events);
  }

  @Test
  public void failedConnectRetriesLaterAndCloseHappensOnce() {
    // Status 133 with a disconnected state is a failed connection attempt. A new GATT appears only
    // once 30 s have passed, not at 29 s.
    peripheral.callback().onConnectionStateChange(peripheral.gatt(), 133, BluetoothGatt.STATE_DISCONNECTED);
    Host.idleFor(29000);
    assertEquals(1, peripheral.gatts().size());
    Host.idleFor(1000);
    assertEquals(2, peripheral.gatts().size());

    controller.requestClose();
    // A second close adds no second onClose.
    controller.requestClose();
    assertEquals(List.of("close"), events);
  }

  @Test
  public void closeCancelsAWaitingReconnect() {
    peripheral.callback().onConnectionStateChange(peripheral.gatt(), 133, BluetoothGatt.STATE_DISCONNECTED);
    // Closing during the wait means no new GATT appears even after the full 30 s.
    controller.requestClose();
    Host.idleFor(30000);
    assertEquals(1, peripheral.gatts().size());
  }

  @Test
  public void firmwareRevisionName() {
    // The name table returns a Chinese label for the firmware revision characteristic.
    assertEquals("韌體版本", BleUUID.getChrName(BleUUID.CHR_FIRMWARE_REV));
  }
}
