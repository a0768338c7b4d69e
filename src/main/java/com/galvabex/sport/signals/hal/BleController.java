/*
 * Keeps one GATT connection to a BLE device and runs queued characteristic and descriptor reads
 * and writes one at a time. dequeue takes the head of the queue and issues it through
 * processAccess. The next dequeue comes from a read or descriptor-write completion, from a 250 ms
 * retry after a missing characteristic, or from an idle poll every 3 s. The receiver is told when
 * services are ready, when data or notifications arrive, and when the link drops; a dropped link
 * clears the queue and reconnects. requestClose sets a flag so that the next dequeue closes the
 * GATT once.
 */
package com.galvabex.sport.signals.hal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.galvabex.sport.signals.FeedbackDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class BleController {
	private static final String TAG = "BleController";
	
	private static final boolean DEBUG_QUEUE = false;
	private static final long INVALID_DELAY = 250;

	private static final long IDLE_DELAY    = 3000;
	/**
	 * Synchronized because callers append to it while GATT callbacks and handler runnables take
	 * items off the head.
	 */
	private List<BleAccess> mAccessQueue = Collections.synchronizedList(new ArrayList<BleAccess>());

	private static final long FAILED_DELAY = 30000;

	/**
	 * The no-arg constructor binds to the Looper of the thread that builds the controller, so
	 * every delayed runnable here runs on that thread.
	 */
	private Handler mHandler = new Handler();

	private BluetoothGatt mGatt;

	private BluetoothDevice mBleDev;

	/**
	 * Once set, dequeue shuts down instead of issuing accesses, and a disconnect no longer
	 * triggers a reconnect.
	 */
	private boolean mRequestClose = false;

	/**
	 * True only between a service discovery that found characteristics and the next disconnect; it
	 * gates onBeforeClose and the idle poll.
	 */
	private boolean mReady = false;

	/**
	 * Makes the close path run at most once, even though several dequeue calls may follow a close
	 * request.
	 */
	private boolean mClosed = false;
	
	/**
	 * Start of the connect attempt, used only to log how long the connection took.
	 */
	private long mConnectInit  =        0;
	
	private long mConnectBegin =        0;

	private String mAddress;

	private BleReceiver mChrParser;

	private Context mContext;

	public BleController(Context context, BluetoothDevice bleDev, BleReceiver bleReceiver) {
		try {
			mConnectInit = System.currentTimeMillis();
			mContext     = context;
			mBleDev      = bleDev;
			mChrParser   = bleReceiver;
			mAddress     = bleDev.getAddress();
			// autoConnect is false, so this is a direct connection attempt; mGattCallback receives
			// every connection event.
			mGatt        = bleDev.connectGatt(context, false, mGattCallback);
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	public void requestClose() {
		try {
			mRequestClose = true;
			// onBeforeClose is skipped if services were never discovered.
			if (mReady) {
				mChrParser.onBeforeClose();
			}
			
			// mRequestClose is now set, so this dequeue closes the connection at once instead of
			// starting another access.
			dequeue("Request Close");
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	public void requestClose(long delayMillis) {
		try {
			mHandler.postDelayed(mCloseLater, delayMillis);
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	public void requestAccess(BleAccess access) {
		try {
			if (access != null) {
				// A null access is ignored. The access waits until the next dequeue, which is at
				// most IDLE_DELAY away while the controller is ready.
				mAccessQueue.add(access);
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	public void requestAccess(BleAccess access, long delayMillis) {
		try {
			if (access != null) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						mAccessQueue.add(access);
					}
				};
				
				// The access joins the queue only after the delay, behind anything added in the
				// meantime.
				mHandler.postDelayed(r, delayMillis);
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}

	private void dequeue(String from) {
		try {
			if (mRequestClose) {
				if (!mClosed) {
					mClosed = true;
					
					// A reconnect from an earlier failed status would otherwise reopen the device
					// after it was closed.
					mHandler.removeCallbacks(mReconnectLater);
					mChrParser.onClose();
					mGatt.close();
					mAccessQueue.clear();
				}
				return;
			}
			
			// Strict FIFO: the head is removed before it is processed, so an access that fails is
			// dropped and never retried.
			if (mAccessQueue.size() > 0) {
				BleAccess access = mAccessQueue.get(0);
				mAccessQueue.remove(0);
				processAccess(access);
			} else {
				// On an empty queue, the controller polls again in 3 s so that accesses added
				// later still get issued.
				mHandler.postDelayed(mDequeueLaterFromIdle, IDLE_DELAY);
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	private void reconnect() {
		try {
			synchronized (mGatt) {
				mGatt.close();
				// The old GATT is closed first, then a new direct connection is opened with the
				// same callback.
				mGatt = mBleDev.connectGatt(mContext, false, mGattCallback);
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}
	
	private void processAccess(BleAccess access) {
		try {
			byte[] value = access.getValue();
			BluetoothGattCharacteristic chr = access.getChr(mGatt);
			BluetoothGattDescriptor dsc = access.getDsc(mGatt);
	
			// A characteristic the device lacks is reported through onAccessDeny, and the queue
			// moves on 250 ms later; no GATT callback will come to do it.
			if (chr == null) {
				mChrParser.onAccessDeny(access);
				mHandler.postDelayed(mDequeueLaterFromInvalidChr, INVALID_DELAY);
				return;
			}
	
			if (dsc == null) {
				// A null value means read; a non-null value is written. dsc decides whether the
				// characteristic or its descriptor is the target.
				if (value == null) {
					mGatt.readCharacteristic(chr);
				} else {
					chr.setValue(access.getValue());
					mGatt.writeCharacteristic(chr);
				}
			} else {
				if (value == null) {
					mGatt.readDescriptor(dsc);
				} else {
					dsc.setValue(access.getValue());
					mGatt.writeDescriptor(dsc);
					// This compares references, so notifications are toggled only when the access
					// holds the very same constant array. The local enable follows the descriptor
					// write.
					if (access.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
						mGatt.setCharacteristicNotification(chr, true);
					}
					if (access.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
						mGatt.setCharacteristicNotification(chr, false);
					}
				}
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}

	}

	private Runnable mReconnectLater = new Runnable() {
		@Override
		public void run() {
			reconnect();
		}
	};
	
	private Runnable mCloseLater = new Runnable() {
		@Override
		public void run() {
			requestClose();
		}
	};

	private Runnable mDequeueLaterFromInvalidChr = new Runnable() {
		@Override
		public void run() {
			dequeue("Invalid CHR");
		}
	};
	
	private Runnable mDequeueLaterFromIdle = new Runnable() {
		@Override
		public void run() {
			// Skips the poll if the link dropped or a close was requested while it waited.
			if (mReady && !mRequestClose) {
				dequeue("IDLE");			
			}
		}
	};

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					switch (newState) {
					case BluetoothGatt.STATE_CONNECTED:
						// Example: init at 1000 ms and connect at 3450 ms logs 2.45 s.
						mConnectBegin = System.currentTimeMillis();
						double connectSecs = (mConnectBegin - mConnectInit) / 1000.0;
						FeedbackDb.d(TAG, String.format("完成連線 (經過 %.2f 秒) - %s", 
										connectSecs, mAddress));
						
						boolean good = gatt.discoverServices();
						// Failure is only logged; with no discovery callback, the controller never
						// becomes ready.
						if (!good) {
							FeedbackDb.e(TAG, String.format("取得服務清單失敗 - %s", mAddress));
						}
						break;
					case BluetoothGatt.STATE_DISCONNECTED:
						mReady = false;
						// On an unrequested drop, pending accesses are discarded and a new
						// connection starts at once; the receiver gets onReady again after
						// rediscovery.
						if (!mRequestClose) {
							mChrParser.onMissingConnection();
							mAccessQueue.clear();
							reconnect();
						}
						break;
					}
				} catch (NullPointerException npe) {
					FeedbackDb.e(TAG, npe);
				}
				return;
			} else {
				// Any non-success status, whatever the new state, schedules a reconnect after
				// FAILED_DELAY; a close before then cancels it.
				FeedbackDb.e(TAG, String.format("連線逾時，稍後 %d 秒重新連線 - %s", FAILED_DELAY / 1000, mAddress));
				mHandler.postDelayed(mReconnectLater, FAILED_DELAY);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery only logs, and nothing here retries it.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				FeedbackDb.e(TAG, String.format("onServicesDiscovered() 發現異常狀態值: %d", status));
				return;
			}
			try {
				double discoverSecs = (System.currentTimeMillis() - mConnectBegin) / 1000.0;
				FeedbackDb.d(TAG, String.format("發現服務 (經過 %.2f 秒) - %s", discoverSecs, mAddress));
				int chrCount = 0;
				List<BluetoothGattService> services = gatt.getServices();

				// Each service is logged with its 16-bit UUID and the 16-bit UUIDs and names of
				// its characteristics.
				for (BluetoothGattService svc : services) {
					List<BluetoothGattCharacteristic> chrs = svc.getCharacteristics();
					chrCount += chrs.size();
					String msg = String.format("SVC: %04x / ", BleUUID.toUUID16(svc.getUuid()));
					if (chrs.size() > 0) {
						msg += "CHR:";
						for (BluetoothGattCharacteristic chr : chrs) {
							msg += String.format(" %04x(%s)", BleUUID.toUUID16(chr.getUuid()),
									BleUUID.getChrName(chr.getUuid()));
						}
					} else {
						msg += "CHR: (N/A)";
					}
					FeedbackDb.d(TAG, msg);
				}
				
				if (chrCount > 0) {
					// onReady runs before mReady and the first dequeue, so the accesses the
					// receiver queues in it are already waiting when processing starts.
					mChrParser.onReady(BleController.this);
					mReady = true;
					dequeue("SVC Discovered");
				} else {
					FeedbackDb.e(TAG, String.format("服務無法使用 - %s", mAddress));
					mChrParser.onServiceUnavailable();
				}
			} catch (NullPointerException npe) {
				FeedbackDb.e(TAG, npe);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] value = chr.getValue();
					if (value != null) {
						mChrParser.onRead(chr.getUuid(), chr.getValue());
					} else {
						FeedbackDb.e(TAG,
								String.format("讀取 CHR 0x%04x 成功，但是資料為 null - %s",
								 BleUUID.toUUID16(chr.getUuid()), mAddress));
					}
				} else {
					FeedbackDb.e(TAG,
							String.format("讀取 CHR 0x%04x 失敗 (status=%d) - %s",
									BleUUID.toUUID16(chr.getUuid()), status, mAddress));
				}
			} catch (NullPointerException npe) {
				FeedbackDb.e(TAG, npe);
			}
			
			// Runs even after a failed read, so one bad read does not stall the queue.
			dequeue("CHR Read");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor dsc, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor dsc, int status) {
			try {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					int chrUuid16 = BleUUID.toUUID16(dsc.getCharacteristic().getUuid());
					int dscUuid16 = BleUUID.toUUID16(dsc.getUuid());

					FeedbackDb.e(TAG, String.format("寫入 CHR 0x%04x, DSC 0x%04x 失敗 (status=%d) - %s",
							chrUuid16, dscUuid16, status, mAddress));
				}
			} catch (NullPointerException npe) {
				FeedbackDb.e(TAG, npe);
			}
			
			// The queue advances whatever the write status.
			dequeue("DSC Write");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
			// Notifications are unsolicited, so they go to the receiver and never advance the
			// queue.
			try {
				byte[] value = chr.getValue();
				if (value != null) {
					mChrParser.onNotify(chr.getUuid(), value);
				} else {
					FeedbackDb.e(TAG, String.format("收到 CHR 0x%04x 通知，但是資料為 null",
						BleUUID.toUUID16(chr.getUuid())));
				}
			} catch (NullPointerException npe) {
				FeedbackDb.e(TAG, npe);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}
	};
}
