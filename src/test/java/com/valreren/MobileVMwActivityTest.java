/*
 * Drives MobileVMwActivity through Start, which feeds commands to the running activity and renders
 * its screen as text. The VmDevice it pushes from sits on a second emulated Bluetooth stack. The
 * @Before and @After methods open a fresh activity for each test and stop the emulator's
 * in-process server afterwards. The cases cover starting and stopping the OBEX server by button
 * and by menu, and receiving zipped transactions. They also cover answering with a jpg named after
 * the TransactionID, and BioB's refusals.
 */
package com.valreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileVMwActivityTest {
	private static final String RECEIVED = "VM device received: sendtest~";
	private final Start app = new Start();

	@Before
	public void open() throws Exception {
		app.open();
	}

	@After
	public void close() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	@Test
	public void opensWithHeaderButtonAndMenu() throws Exception {
		assertEquals("header: Start server.\nbutton: Start Server\n", app.screen());
		Menu menu = new PopupMenu(app.activity, null).getMenu();
		app.activity.onCreateOptionsMenu(menu);
		assertEquals("Start Server", menu.findItem(R.id.startObex).getTitle().toString());
		assertEquals("Send Response", menu.findItem(R.id.sendRes).getTitle().toString());
		// Send Response before any server start leaves the header and button as they were, and
		// Start lists no received files because no VmDevice exists yet.
		assertEquals("header: Start server.\nbutton: Start Server\n", app.run("menu sendRes"));
	}

	@Test
	public void buttonStartsAndStopsTheServer() throws Exception {
		// The same button toggles: the first tap starts the server and the second closes it.
		assertEquals("header: Waiting for Client...\nbutton: Stop Server\n", app.run("tap button1"));
		assertEquals("header: Server closed. Start server.\nbutton: Start Server\n", app.run("tap button1"));
	}

	@Test
	public void menuStartsAndStopsTheServer() throws Exception {
		assertEquals("header: Waiting for Client...\nbutton: Stop Server\n", app.run("menu startObex"));
		assertEquals("header: Server closed. Start server.\nbutton: Start Server\n", app.run("menu startObex"));
	}

	@Test
	public void leavingTheActivityClosesTheServer() throws Exception {
		app.run("tap button1");
		app.run("back");
		VmDevice vm = new VmDevice();
		// After back, a fresh VmDevice's push must end in IOException, which findApp throws when
		// no record of the app's service is found.
		assertThrows(IOException.class, () -> vm.push("tx42.zip", new byte[0]));
	}

	@Test
	public void receivesTransactionsAndSendsTheResponse() throws Exception {
		app.run("tap button1");
		// One push must list both fingers of the zip, decoded at 64x80 and 48x64. It must also
		// send back 42.jpg, the name taken from the TransactionID in tx42's XML.
		assertEquals("header: Sent Response. Waiting for Client...\nbutton: Stop Server\n"
				+ "row: Right thumb, 64x80\nrow: Right index finger, 48x64\n" + RECEIVED + "42.jpg, 485 bytes\n",
				app.run("vm examples/tx42.zip"));
		// Set by VmDevice's server from the link over which the app pushed its response.
		assertTrue(app.vm.encrypted);
		// Sending the response again adds a second 42.jpg entry to the received list.
		assertTrue(app.run("menu sendRes").endsWith(RECEIVED + "42.jpg, 485 bytes\n" + RECEIVED + "42.jpg, 485 bytes\n"));
		// The second transaction goes without a LENGTH header. The rows must hold only tx7's Left
		// thumb, so the earlier rows are replaced, and the last service search must have found
		// exactly one record.
		app.vm.sendsLength = false;
		String second = app.run("vm examples/tx7.zip");
		assertEquals(1, app.vm.records);
		assertTrue(second, second.contains("Stop Server\nrow: Left thumb, 32x40\nVM") && second.endsWith("7.jpg, 485 bytes\n"));
	}

	@Test
	public void zipWithoutXmlIsAnsweredAsTransactionOne() throws Exception {
		app.run("tap button1");
		// A zip with no XML is still answered, as 1.jpg, with both of its images listed.
		assertTrue(app.run("vm examples/noxml.zip").endsWith(
				"row: Left index finger, 32x40\nrow: Right middle finger, 32x40\n" + RECEIVED + "1.jpg, 485 bytes\n"));
	}

	@Test
	public void cutTransactionIsRefused() throws Exception {
		app.run("tap button1");
		// Only the first 4000 bytes are pushed. A non-OK answer code or a dropped session both
		// surface from push as IOException.
		byte[] cut = Arrays.copyOf(Files.readAllBytes(Path.of("examples/tx42.zip")), 4000);
		assertThrows(IOException.class, () -> new VmDevice().push("tx42.zip", cut));
	}

	@Test
	public void bioBRefusesOtherFilesAndEvents() {
		BioB bioB = new BioB(app.activity);
		// A .gif output name is refused, and RegisterDeviceCallback accepts 4 but refuses 8.
		assertFalse(bioB.SetOutputData(new byte[1], "response.gif"));
		assertFalse(bioB.RegisterDeviceCallback(8, new Vector<byte[]>(), new MobileExtBioBData()));
		assertTrue(bioB.RegisterDeviceCallback(4, new Vector<byte[]>(), new MobileExtBioBData()));
	}

	@Test
	public void closingAServerThatFailedToOpen() throws Exception {
		// With the emulator server stopped first, Open's thread is joined before Close runs. The
		// test passes if nothing throws.
		EmulatorTestsHelper.stopInProcessServer();
		BioB bioB = new BioB(app.activity);
		bioB.Open();
		bioB.t.join();
		bioB.Close();
	}
}
