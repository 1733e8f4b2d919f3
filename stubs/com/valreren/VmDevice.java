// Stand-in for the VM Bluetooth device, on its own stack of BlueCove's emulator: it pushes a zip to the
// app's OBEX service and keeps each file that its Object Push server receives (name and bytes).
package com.valreren;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class VmDevice extends ServerRequestHandler implements Runnable {
	public final List<Map.Entry<String, byte[]>> received = new Vector<>();
	private final Semaphore ready = new Semaphore(0);
	private Object stackId;
	public boolean sendsLength = true;
	// whether the last push to this device came over an encrypted link; how many records of the app the last search found
	public boolean encrypted;
	public int records;

	public VmDevice() throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(this);
		ready.acquire();
	}

	// The Object Push server, on the VM device's stack.
	public void run() {
		try {
			stackId = BlueCoveImpl.getThreadBluetoothStackID();
			SessionNotifier notifier = (SessionNotifier) Connector.open(
					"btgoep://localhost:" + new UUID(BioB.obexuid) + ";name=VM OBEX PUSH");
			ready.release();
			while (true) {
				encrypted = RemoteDevice.getRemoteDevice(notifier.acceptAndOpen(this)).isEncrypted();
			}
		} catch (IOException e) {
			ready.release();
		}
	}

	@Override
	public int onPut(Operation op) {
		try {
			String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
			received.add(new SimpleEntry<>(name, op.openInputStream().readAllBytes()));
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}

	// Finds the app's service and pushes the zip to it, then closes the session.
	public void push(String name, byte[] zip) throws Exception {
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try {
				BlueCoveImpl.setThreadBluetoothStackID(stackId);
				ClientSession session = (ClientSession) Connector.open(findApp());
				session.connect(null);
				HeaderSet headers = session.createHeaderSet();
				headers.setHeader(HeaderSet.NAME, name);
				if (sendsLength) headers.setHeader(HeaderSet.LENGTH, (long) zip.length);
				Operation op = session.put(headers);
				OutputStream out = op.openOutputStream();
				out.write(zip);
				out.close();
				int code = op.getResponseCode();
				op.close();
				session.disconnect(null);
				session.close();
				if (code != ResponseCodes.OBEX_HTTP_OK) throw new IOException("the app answered " + code);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		t.start();
		t.join();
		if (failure[0] != null) throw failure[0];
	}

	// Finds the app's record; the app keeps one open at a time.
	private String findApp() throws Exception {
		Vector<RemoteDevice> devices = new Vector<>();
		Vector<String> urls = new Vector<>();
		Semaphore done = new Semaphore(0);
		DiscoveryListener listener = new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
				devices.add(device);
			}

			public void inquiryCompleted(int discType) {
				done.release();
			}

			public void servicesDiscovered(int transID, ServiceRecord[] records) {
				for (ServiceRecord r : records) {
					urls.add(r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
				}
			}

			public void serviceSearchCompleted(int transID, int respCode) {
				done.release();
			}
		};
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		agent.startInquiry(DiscoveryAgent.GIAC, listener);
		done.acquire();
		UUID[] app = { new UUID("bb886aeb36b54c858652c823d300997e", false) };
		for (RemoteDevice device : devices) {
			agent.searchServices(null, app, device, listener);
			done.acquire();
		}
		records = urls.size();
		if (urls.isEmpty()) throw new IOException("the app's service was not found");
		return urls.get(0);
	}
}
