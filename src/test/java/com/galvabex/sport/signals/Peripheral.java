/*
 * Simulates a BLE peripheral for tests. service() builds GATT services with notifiable
 * characteristics, and value() presets what a read of a characteristic answers. connect(), drop()
 * and notify() invoke the callback that the code under test passed to connectGatt, then run
 * Host.idle() so the queued work is processed. Every call acts on the most recent GATT of the
 * device, so the library must have called connectGatt before connect(), and a reconnect moves all
 * later calls to the new GATT.
 */
package com.galvabex.sport.signals;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.galvabex.sport.signals.hal.BleUUID;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: plays a BLE peripheral through Robolectric's Bluetooth shadows, driving the
 * BluetoothGattCallback that the library gave connectGatt.
 */
class Peripheral {
  /**
   * Obtained by address from the default adapter. Robolectric's shadow of this device records
   * every connectGatt made on it, and gatts() reads that record.
   */
  final BluetoothDevice device;
  /**
   * Kept in the order they were added. chr() searches them in that order, so if two services hold
   * the same characteristic UUID, the earlier service wins.
   */
  private final List<BluetoothGattService> services = new ArrayList<>();

  Peripheral(String address) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
  }

  /** Adds a service whose characteristics can be read, written and notify. */
  Peripheral service(UUID uuid, UUID... characteristics) {
    BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID chrUuid : characteristics) {
      BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(chrUuid,
          BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_READ);
      // Each characteristic gets a client characteristic configuration descriptor, so the library
      // has one to write when it enables notifications.
      chr.addDescriptor(new BluetoothGattDescriptor(BleUUID.DSC_CLIENT_CHR_CONF,
          BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(chr);
    }
    services.add(service);
    return this;
  }

  /**
   * Returns the characteristic from the first service that holds it, or null when none does. For
   * an unknown UUID, value() and notify() therefore fail with a NullPointerException.
   */
  BluetoothGattCharacteristic chr(UUID uuid) {
    for (BluetoothGattService service : services) {
      if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
    }
    return null;
  }

  /** Sets the value that a read of this characteristic answers. */
  Peripheral value(UUID chr, byte... value) {
    chr(chr).setValue(value);
    return this;
  }

  List<BluetoothGatt> gatts() {
    return shadowOf(device).getBluetoothGatts();
  }

  BluetoothGatt gatt() {
    // Takes the last recorded GATT. Before any connectGatt the list is empty, and get(-1) throws
    // IndexOutOfBoundsException.
    return gatts().get(gatts().size() - 1);
  }

  BluetoothGattCallback callback() {
    return shadowOf(gatt()).getGattCallback();
  }

  /** The link comes up; its services are then discovered. */
  void connect() {
    // The services are registered as discoverable before the connected callback fires, so a
    // discoverServices call the library makes in response already finds them.
    for (BluetoothGattService service : services) shadowOf(gatt()).addDiscoverableService(service);
    callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    Host.idle();
  }

  void drop() {
    callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    Host.idle();
  }

  void notify(UUID chr, int... bytes) {
    byte[] value = new byte[bytes.length];
    // Each int is narrowed to a byte: 0xff becomes -1 and 256 becomes 0. This lets tests write
    // unsigned byte values without casts.
    for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
    // The value is set on the characteristic first, because onCharacteristicChanged receives only
    // the characteristic and the library reads the value from it.
    chr(chr).setValue(value);
    callback().onCharacteristicChanged(gatt(), chr(chr));
    Host.idle();
  }
}
