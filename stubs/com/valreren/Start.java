// The start, a stand-in for the Android host: runs MobileVMwActivity under Robolectric, over BlueCove's
// emulator, and reads one command a line from standard input; after each it prints the screen.
package com.valreren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.bluetooth.BlueCoveImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	// javax.bluetooth and javax.obex run on the system's com.intel.bluetooth: the sandbox shares it.
	public static class Runner extends RobolectricTestRunner {
		static {
			System.setProperty("bluecove.stack", "emulator");
			System.setProperty("bluecove.emu.rmiRegistryPort", "0");
			System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("com.intel.bluetooth.").build();
		}
	}

	ActivityController<MobileVMwActivity> controller;
	MobileVMwActivity activity;
	VmDevice vm;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		open();
		System.out.print(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) System.out.print("> " + line + "\n" + run(line));
		}
	}

	// The app gets this thread's stack, and keeps it on every thread that it makes.
	void open() throws Exception {
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		controller = Robolectric.buildActivity(MobileVMwActivity.class).setup();
		activity = controller.get();
	}

	String run(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		String arg = words.length > 1 ? words[1] : "";
		int sent = vm == null ? 0 : vm.received.size();
		switch (words[0]) {
		case "tap":
			activity.findViewById(R.id.class.getField(arg).getInt(null)).performClick();
			break;
		case "menu":
			activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL,
					R.id.class.getField(arg).getInt(null), 0);
			break;
		case "vm":
			if (vm == null) vm = new VmDevice();
			try {
				vm.push(new File(arg).getName(), Files.readAllBytes(new File(arg).toPath()));
			} catch (IOException e) {
				return "VM device: " + e.getMessage() + "\n" + screen();
			}
			break;
		case "shot":
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(arg)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		case "back":
			// On a device, Back goes through onBackPressed and the system then runs the lifecycle
			// after finish. Here finish is called directly and the controller drives pause, stop
			// and destroy itself, so any onBackPressed override is never run.
			activity.finish();
			controller.pause().stop().destroy();
			break;
		default:
			return "unknown command: " + words[0] + "\n";
		}
		// as a user's pace would: let a server that has just started open its session, for 15 s at most
		BioB server = activity.obexServer;
		for (long end = System.currentTimeMillis() + 15000; server != null && server.sessionNotifier == null
				&& server.t.isAlive() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		// let the app run until the VM device has the response, for 15 s at most
		boolean waits = vm != null && (words[0].equals("vm") || arg.equals("sendRes"));
		shadowOf(Looper.getMainLooper()).idle();
		for (long end = System.currentTimeMillis() + 15000; waits && vm.received.size() <= sent
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen();
	}

	String screen() {
		ListView list = activity.findViewById(R.id.listView1);
		ListAdapter rows = list.getAdapter();
		StringBuilder s = new StringBuilder("header: " + ((TextView) rows.getView(0, null, list)).getText()
				+ "\nbutton: " + ((TextView) activity.findViewById(R.id.button1)).getText() + "\n");
		for (int i = list.getHeaderViewsCount(); i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			BitmapDrawable image = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imgIcon)).getDrawable();
			s.append("row: " + ((TextView) row.findViewById(R.id.txtTitle)).getText() + ", " + (image == null
					? "no image" : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()) + "\n");
		}
		for (Map.Entry<String, byte[]> file : vm == null ? new Vector<Map.Entry<String, byte[]>>() : vm.received) {
			s.append("VM device received: " + file.getKey() + ", " + file.getValue().length + " bytes\n");
		}
		return s.toString();
	}
}
