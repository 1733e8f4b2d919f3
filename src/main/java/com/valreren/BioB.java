/*
 * Runs an OBEX server that receives a zip of records over Bluetooth, and an OBEX client that
 * pushes one file back to a device whose name starts with "VM". The server thread in run() accepts
 * connections with this object as handler. onPut reads the whole upload, unzips it, parses XML
 * entries into extBioBData and appends other entries to vFir, raising events 2, 4 and 1 on the
 * BioBSdk only if they were registered. SetOutputData stores the outgoing bytes, then walks paired
 * devices, cached devices and finally an inquiry until servicesDiscovered starts an obClientInner
 * thread that does the push. getImages turns one received record into BMP images for display.
 */
package com.valreren;

import android.content.Context;
import android.util.Log;

import com.intel.bluetooth.BlueCoveImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Acts as three things at once: the OBEX request handler for incoming pushes, the Runnable for the
 * accept loop, and the listener for device and service discovery.
 */
class BioB extends ServerRequestHandler implements Runnable, DiscoveryListener {
	
	final private static String TAG = "VMw BioB SDK";

	/**
	 * Short Bluetooth UUID that the outgoing service search asks for.
	 */
	final static int obexuid = 0x1105;
	/**
	 * 128-bit UUID under which the local server record is published by run().
	 */
	final private static String obex_UUID = "bb886aeb36b54c858652c823d300997e";
    final static String serviceName = "MOBILE OBEX PUSH PROFILE";
	
    BioBSdk bioSdk;
    private MobileExtBioBData extBioBData;
    
    /**
     * Shared with the caller through RegisterDeviceCallback: onPut appends every non-XML zip entry
     * here and the caller empties it.
     */
    Vector<byte[]> vFir;
    
    Connection clientConn;
    SessionNotifier sessionNotifier;
	Thread t;
	/**
	 * Read by the server thread and written by Close on another thread, hence volatile; the accept
	 * loop checks it only between accepted connections.
	 */
	private volatile boolean execute;
	private volatile boolean serverStatus;
	
	/**
	 * Bit mask of events the caller registered: 1 receive terminated, 2 put started, 4 put ended.
	 */
	int BiobEventsCalled = 0;
	int BioEventsSupported = 0;
	
	/**
	 * Connection URL from the last servicesDiscovered call, read by the client thread when it
	 * opens its session.
	 */
	String cs = null;
	
	/**
	 * Outgoing file bytes and name, set by SetOutputData and read later on the client thread by
	 * PutMessage.
	 */
	byte[] sendbuffer;
	String fileName;
	
	// Discover
	RemoteDevice remDev = null;
	private int tryTimesStop = 0;
	Context context;
	
    public BioB(BioBSdk b){
    	this.bioSdk = b;
    	// The SDK object must also be an Android Context, or this cast throws ClassCastException.
    	this.context = (Context) bioSdk;
    	// events: 1 = receive terminated, 4 = put ended, 2 = put started
        BioEventsSupported = BioEventsSupported | 1 | 4 | 2;
        serverStatus = false;
        // BlueCove needs the Android context before any LocalDevice call, so it is set here, ahead
        // of Open or SetOutputData.
        BlueCoveImpl.setConfigObject("bluecove.android.context", this.context);
    }

    // Open Obex server
    public void Open() {
    	// A new thread per Open; execute is set before start so the loop in run() does not exit at
    	// once.
    	t = new Thread(this);
    	execute = true;
    	serverStatus = true;
    	t.start();
    }
    
    // Close Obex server
    public void Close() {
    	// Only a server started by Open is stopped; a second Close does nothing but reset the
    	// flag.
    	if (serverStatus == true) {
    		stopExecuting();
    		stopObexServer();
    	}
    	serverStatus = false;
    }
    
    // Close Obex Client
    public void CloseClient() {
		if (oc != null) {
			oc.CloseObexClient();
			oc = null;
		}
    }

    public boolean RegisterDeviceCallback(int ev, Vector<byte[]> vfir,
    		MobileExtBioBData extBioBData) {
    	// Accepted only if every bit of ev is supported, e.g. ev=3 passes since 3&7==3, while ev=8
    	// fails. Each accepted call replaces the shared vector and data object with the ones
    	// passed.
    	if ((BioEventsSupported & ev)==ev) {
    		BiobEventsCalled = BiobEventsCalled | ev;
    		this.vFir = vfir;
    		this.extBioBData = extBioBData;
    		return true;
    	} else {
    		return false;
    	}
    }

    // obex client
    obClientInner oc;
    
    /**
     * Only names ending in JPG, BMP, PNG or TXT in any case are sent; "scan.Png" passes,
     * "scan.gif" returns false before any Bluetooth work. A null filename throws here.
     */
    public boolean SetOutputData(byte[] buffer, String filename) {
    	
    	if (!filename.toUpperCase(Locale.getDefault()).endsWith("JPG") && 
        !filename.toUpperCase(Locale.getDefault()).endsWith("BMP") && 
        !filename.toUpperCase(Locale.getDefault()).endsWith("PNG") &&
        !filename.toUpperCase(Locale.getDefault()).endsWith("TXT"))
		{
        	return false;
		}
        else
        {
        	sendbuffer = buffer;
        	fileName = filename;
    		// Dropping the old client reference lets servicesDiscovered start a fresh client
    		// thread for this send.
    		if (oc != null) {
    			oc = null;
    		}
        	try {    				
    			startDiscoverService();    			
        	} catch (IOException e) {
        		Log.e(TAG, "Exception on startDiscoverService " + e);
        		return false;
        	}
        	return true;
		}
    }
   	/**
   	 * Starts discovery asynchronously and returns at once; the push happens later from
   	 * servicesDiscovered on a discovery callback. Paired devices are tried first, then cached
   	 * ones, then a general inquiry.
   	 */
   	private void startDiscoverService() throws BluetoothStateException, BluetoothConnectionException {
 	   
   		// uuid for obex push profile
   		UUID[] uuidSet = new UUID[1];
   		uuidSet[0] = new UUID(obexuid); 
   		
   		LocalDevice ld = LocalDevice.getLocalDevice();
   		DiscoveryAgent agent = ld.getDiscoveryAgent();

		try {
			int[] attrSet = null;
			// paired devices
			RemoteDevice[] rd = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
			
			// The loop keeps going after a match, so if several names start with "VM" the last one
			// in the array is the device used.
			for (int i = 0; rd != null && i < rd.length; i++) {
				String tname = rd[i].getFriendlyName(false);
				if (tname == null) {
					Log.i(TAG, "Retrieve Devices- no friendly name");
					continue;
				} else if (tname.startsWith("VM")) {
					remDev = rd[i];
					Log.i(TAG, "Remote device: " + tname);
				} else 
					continue;
			}
			if (remDev != null) {
				// A null attribute set asks only for the default service attributes.
				agent.searchServices(attrSet, uuidSet, remDev, this);
			} else {
				// all devices
				rd = agent.retrieveDevices(DiscoveryAgent.CACHED);

				for (int i = 0; rd != null && i < rd.length; i++) {
					String tname = rd[i].getFriendlyName(false);
					if (tname == null) {
						Log.i(TAG, "Retrieve Devices- no friendly name");
						continue;
					} else if (tname.startsWith("VM")) {
						remDev = rd[i];
						Log.i(TAG, "Remote device: " + tname);
					} else 
						continue;
				}
				if (remDev != null) {
					agent.searchServices(attrSet, uuidSet, remDev, this);
				}
			}
				
		} catch (Exception e) 
		{
			Log.e(TAG, "Exception on SendData : " + e);
		}

		if (remDev == null) {
			Log.i(TAG, "start device Inquiry ");
			// Runs outside the inner try, so a failure to start the inquiry reaches the caller as
			// an exception, and SetOutputData returns false.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
   	}
 		
    /**
     * One-shot client thread: it connects to cs, pushes sendbuffer under fileName, then
     * disconnects and closes.
     */
    private class obClientInner extends Thread {
    	    private ClientSession obexsession;

    	    /**
    	     * The finally block closes the session whether the connect or the put failed or
    	     * succeeded.
    	     */
    	    @Override
    	    public void run() {
    	    	try {
   					obexsession = (ClientSession) Connector.open(cs);
   					obexsession.connect(null);
   					PutMessage();
    			} catch (IOException e) {
	    			Log.e(TAG, "Exception Services Discovered : " + e);
    			} finally {
    				CloseObexClient();
    			}
    	    }

    	    /**
    	     * Disconnect and close are tried separately so a failed disconnect still lets the
    	     * session close.
    	     */
    	    public void CloseObexClient() {
    	    	if (obexsession != null) {
    	    		HeaderSet header = obexsession.createHeaderSet();
    	    		try {
    	    			obexsession.disconnect(header);
       	    		} catch (IOException e) {
       	    			Log.e(TAG, "Exception CloseObexClient : " + e);
       	    		}
    	    		try {
    	    			obexsession.close();
       	    		} catch (IOException e) {
       	    			Log.e(TAG, "Exception CloseObexClient : " + e);
       	    		}
    	    	}
     	    }
    	
    	    public void PutMessage() {
    	    	Operation op; 
			
    	    	if (obexsession != null) {
	    	    	Log.i(TAG, "obex transaction: start");

	    	    	Log.i(TAG, "obex transaction: " + cs);
	    	    	HeaderSet headerset = obexsession.createHeaderSet();
	    	    	try {
	    	    		// LENGTH carries the byte count so the receiver knows how much to read;
	    	    		// the length is cast to long as the header requires.
	    	    		headerset.setHeader(HeaderSet.NAME, fileName);
	    	    		headerset.setHeader(HeaderSet.LENGTH, (long) sendbuffer.length);
	    	    	} catch (IllegalArgumentException iae) { 
	    	    		Log.e(TAG, "obex transaction: headerset error " + iae);
	    	    		return;	    	    		
	    	    	}

	    	    	try {
	    	    		// put opens the operation with the headers; they are sent before any body
	    	    		// data is written.
	    	    		op = obexsession.put(headerset);
	    	    		op.sendHeaders(headerset); 
	    	    	} catch (IOException e) {
	    	    		Log.e(TAG, "obex transaction: put error " + e);
	    	    		return;
	    	    	}

	    	    	try {
	    	    		// Closing the data stream ends the body; op.close in finally then ends the
	    	    		// operation even if writing failed.
	    	    		DataOutputStream outPutStream = op.openDataOutputStream();
	    	    		outPutStream.write(sendbuffer);
	    	    		outPutStream.flush();
	    	    		outPutStream.close();	    	    		

	    	    	} catch (Exception e) {
	    	    		Log.e(TAG, "obex transaction: " + e);
	    	    	} finally {
	    	    		try {
	    	    			op.close();
	    	    		} catch (IOException e) {
	    	    			Log.e(TAG, "obex transaction: close error " + e);
	    	    		}
	    	    	}    	    	
    	    	}
    		}
    }
    

	/**
	 * Returns OBEX_HTTP_OK after the zip is fully processed, or OBEX_HTTP_INTERNAL_ERROR if any
	 * step throws, including the event callbacks, which run on this server thread.
	 */
	@SuppressWarnings("null")
	@Override
	public int onPut(Operation op) {
		// this gets called when any device sends a file to the server
		try {
			// put started event
			if ((BiobEventsCalled & 2) == 2) {
				// Event 2 is raised before any data is read, so the caller can clear old results
				// first.
				bioSdk.eventCallBack(2);
			}
			HeaderSet headers = op.getReceivedHeaders();
			String fileNameRec = (String) headers.getHeader(HeaderSet.NAME);
			Log.i(TAG, "received file: " + fileNameRec);
			InputStream istream = op.openInputStream();
			ByteArrayOutputStream recContent = new ByteArrayOutputStream();
			Long length = (Long) headers.getHeader(HeaderSet.LENGTH);
			// the length header is optional: without it, read to the end of the stream
			int datalength = length == null ? Integer.MAX_VALUE : (int) Math.min(length, Integer.MAX_VALUE);
			// Reads one byte at a time up to datalength; with LENGTH 5000 it stops after 5000
			// bytes, or sooner if the stream ends.
			int readvalue;
			for (int n = 1; n <= datalength; n++) {
				readvalue = istream.read();
				if (readvalue == -1) break;
				recContent.write(readvalue);
			}
			istream.close();
			byte[] object = recContent.toByteArray();
			recContent.close();
			// Ending the OBEX operation before unzipping frees the sender; the rest works only on
			// the in-memory copy.
			op.close();
			// put ended event
			if ((BiobEventsCalled & 4) == 4) {
				bioSdk.eventCallBack(4);
			}
			ByteArrayInputStream infile = new ByteArrayInputStream(object);
			ZipInputStream inZip = new ZipInputStream(infile);
			ZipEntry curEntry;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream outZip;
			int nrBytesRead;
			String curName;
			XMLReader xr;
			// Tell XMLReaderFactory which underlying parser we are using
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			// Create XMLReader from XMLReaderFactory
			xr = XMLReaderFactory.createXMLReader();
			
			// Create XML handler
			BioBXML xmlHandler = new BioBXML(extBioBData);
			// Tell XML Reader about the handler
			xr.setContentHandler(xmlHandler);
			// The same reader and handler serve every XML entry in the zip, so a later XML entry
			// overwrites what an earlier one set.
			xr.setErrorHandler(xmlHandler);
			
			// getNextEntry returns null after the last entry, ending the loop; an upload that is
			// not a zip yields no entries and no records.
			while ((curEntry = inZip.getNextEntry()) != null) {
				//log name of zipped file
				curName = curEntry.getName();
				Log.i(TAG, "ZipEntry: " + curName);
				outZip = new ByteArrayOutputStream();
				// read returns -1 at the end of the current entry, which stops the inner loop
				// before moving to the next entry.
				while ((nrBytesRead = inZip.read(buffer)) > 0) {
					outZip.write(buffer,0,nrBytesRead);
				}
				// Entries are told apart only by name: those ending in XML in any case are parsed,
				// every other entry is kept raw as a record.
				if (curName.toUpperCase(Locale.getDefault()).endsWith("XML")) {
					ByteArrayInputStream XML_inputstream = new ByteArrayInputStream(outZip.toByteArray());
					
					InputSource xmlFile = new InputSource();
					// Read as UTF-8
					xmlFile.setEncoding("UTF-8");
					// Set XML file as stream
					xmlFile.setByteStream(XML_inputstream);
					// Parse XML and handle events through "xmlHandler"
					xr.parse(xmlFile);
			
					// The field is replaced by whatever the handler returns.
					extBioBData = xmlHandler.getBioBData();
				} else {
					Log.i(TAG, "Fir Record: " + outZip.toByteArray().length);
					// Records are appended, not replacing earlier ones, so the caller must empty
					// the vector once it has processed them.
					vFir.addElement(outZip.toByteArray());
				}
				outZip.close();
			}
			// receive terminated event
			if (buffer != null && (BiobEventsCalled & 1) == 1) { 
				// Event 1 fires only after every entry is stored, so the caller sees the complete
				// set of records.
				bioSdk.eventCallBack(1);
			}
			inZip.close();
		} catch (Exception e) {
			Log.e(TAG, "exception receiving file");
			// Any exception, from reading, unzipping, parsing or a callback, becomes an
			// internal-error response to the sender.
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
		return ResponseCodes.OBEX_HTTP_OK;
	}

	@Override
	public int onGet(Operation op) {
		return 0;
	}

	@Override
	public int onConnect(HeaderSet request, HeaderSet reply) {
		return ResponseCodes.OBEX_HTTP_OK;
	}

	@Override
	public void onDisconnect(HeaderSet request, HeaderSet reply) {
		
	}

	/**
	 * Accept loop: each pass publishes a fresh notifier and blocks in acceptAndOpen until a client
	 * connects, and this handler serves that session.
	 */
	@Override
	public void run() {
		UUID obexUUID = new UUID(obex_UUID, false);
		// The local address marks a server URL; the record is advertised under obex_UUID with
		// serviceName.
		String url = "btgoep://localhost:" + obexUUID.toString() + ";name=" + serviceName + ";";

		try {
			while (execute) {
				//Get the local Bluetooth device
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				// the last accepted client has its own connection: close that notifier before opening the next
				if (sessionNotifier != null) sessionNotifier.close();
				//Open a server connection; "localhost" is required to create a server connection
				sessionNotifier = (SessionNotifier)Connector.open(url);
				// getRecord fetches the service record for this notifier.
				localDevice.getRecord(sessionNotifier);
				// Server is running
				serverStatus = true;
				// Blocks here; a stop request is only noticed after this returns or throws.
				clientConn = sessionNotifier.acceptAndOpen(this);
				Log.i(TAG, "BioB run() done ");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception on BioB run():" + e);
		}
	}

	private void stopExecuting()
	{
		//Set global var to false to kill the server
		execute = false;
	}

	/**
	 * Returns 0 when the notifier was closed or absent, 1 when close threw.
	 */
	private int stopObexServer() {
		try {
			Log.i(TAG, "stopObexServer ");
			if (sessionNotifier != null) sessionNotifier.close();
			sessionNotifier = null;
			return 0;
		} catch(IOException e) {
			;
		}
		return 1;		
	}
	
	/**
	 * Swaps the four bytes of i, e.g. 0x00000436 becomes 0x36040000, so DataOutputStream's
	 * big-endian writeInt puts them on disk in little-endian order as BMP requires.
	 */
	private int littleE(int i) {
	    return
	        ((i >>> 24)) |
	        ((i <<  8) & 0x00FF0000) |
	        ((i >>  8) & 0x0000FF00) |
	        ((i << 24));
	}
	/**
	 * Swaps the low two bytes for writeShort, which keeps only the low 16 bits: 8 becomes 0x0800
	 * and is written as 08 00.
	 */
	private int littleES(int i) {
	    return
	        ((i >>  8) & 0xFF) |
	        ((i <<  8));
	}
	/**
	 * Reverses the row order after offset, since BMP stores rows bottom-up. With w=2, h=2, offset
	 * 0, source rows r0 and r1 come out as r1 then r0. The first offset bytes of the result stay
	 * zero for addBmpHeader to fill.
	 */
	private byte[] flipImage(byte[] img, int offset, int w, int h) {
		byte[] flipimage = new byte[offset + w * h];

		int destIndex = offset;
		// Starts one past the last pixel; each pass steps back one row before copying it.
		int srcIndex = offset + w * h;

		for (int destY = 0; destY < h; destY++) {
			srcIndex -= w;
			System.arraycopy(img, srcIndex, flipimage, destIndex, w);
			destIndex += w;
		}

		return flipimage;		
	}
	/**
	 * Writes a 1078-byte header into the start of img in place: 14-byte file header, 40-byte info
	 * header and 256 four-byte palette entries.
	 */
	private byte[] addBmpHeader(byte[] img, int w, int h) {
        try {
            int B = 0x42;
            int M = 0x4D;
            int dipHeader = 0x28;
            int bitmapWidth = w;
            int bitmapHeight = h;
            int colorPlanes = 1; 
            int noOfbitPerPixel = 8;
            int compression = 0;  
            // One byte per pixel, so the pixel data size is w*h; for 300 by 400 that is 120000 and
            // the file size field becomes 121078.
            int bitmapsize = bitmapWidth * bitmapHeight*((noOfbitPerPixel*colorPlanes)/8);
            int horRes = 19685; 
            int verRes = 19685;
            int colorPalette = 0;
            int colorUsed = 0;

            int grayScale = 256;
            // 14 + 40 + 256*4 = 1078, which is also where the pixel data begins.
            int bmpHeaderSize = 1078;
            ByteArrayOutputStream tempBmpFile = new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(tempBmpFile);	    
            out.writeByte(B);
            out.writeByte(M);
            out.writeInt(littleE(bitmapsize+bmpHeaderSize));		
            out.writeShort(0);		
            out.writeShort(0);
            out.writeInt(littleE(bmpHeaderSize));                  
            out.writeInt(littleE(dipHeader));                  
            out.writeInt(littleE(bitmapWidth));                    
            out.writeInt(littleE(bitmapHeight));
            out.writeShort(littleES(colorPlanes));				    
            out.writeShort(littleES(noOfbitPerPixel)); 		    
            out.writeInt(littleE(compression));               
            out.writeInt(littleE(bitmapsize));
            out.writeInt(littleE(horRes));	                                
            out.writeInt(littleE(verRes));	                        
            out.writeInt(littleE(colorPalette));	                
            out.writeInt(littleE(colorUsed));

            // Palette entry i holds blue, green and red all equal to i plus a zero byte, so pixel
            // value i shows as that shade of gray.
            for (int i = 0; i < grayScale; i++ )
            {
            	out.writeByte((byte) i);
            	out.writeByte((byte) i);
            	out.writeByte((byte) i);
            	out.writeByte(0);
            }
            byte[] bmpData = tempBmpFile.toByteArray();
            // img must already reserve 1078 bytes in front of the pixels, as getImages and
            // flipImage arrange.
            System.arraycopy(bmpData,0,img,0,bmpHeaderSize);
            out.close();
            tempBmpFile.close();
		return img;  
        } catch(IOException e) {
        	return img;
        }
	}
	
	/**
	 * Parses one record and appends one fingerImg per view to images. Any exception ends parsing
	 * silently, keeping the images added so far.
	 */
	public void getImages(byte[] data, Vector<fingerImg> images) {
		try {
			ByteArrayInputStream inFir = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(inFir);
			// 18 bytes skipped, a count byte, then 13 more: the views start at byte 32.
			in.skipBytes(18);		
			int nf = in.readByte();		
			in.skipBytes(13);
             
			// Each view has 4 skipped bytes, a position byte, 4 more skipped, width and height as
			// big-endian shorts, 1 skipped byte, then w*h pixel bytes.
			for (int i = 1; i <= nf; i++) {
				in.skipBytes(4);
				int fp = in.readByte();		
				in.skipBytes(4);		
				int w = in.readShort();		
				int h = in.readShort();		
				in.skipBytes(1);		
				// Pixels are read past the 1078-byte gap so the BMP header can later be written in
				// front without copying.
				byte[] img = new byte[1078 + w * h];		
				in.read(img, 1078, w * h);		
				// Rows are flipped first, then the header is written into the gap, giving a
				// complete bottom-up 8-bit BMP.
				img = flipImage(img, 1078, w, h);		
				img = addBmpHeader(img, w, h);

				fingerImg f = new fingerImg(fp,img);
				images.addElement(f);		
			}
			in.close();
			inFir.close();
		} catch (Exception e) {
		}
	}
		
	@Override
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {
		try {
			Log.i(TAG, "device discovered ");
			String tname = btDevice.getFriendlyName(false);
			if (tname == null) {
				Log.i(TAG, "deviceDiscovered-no friendly name");
				return; 
			}else if (tname.startsWith("VM")) {
				// A later discovered device whose name starts with "VM" replaces an earlier one;
				// inquiryCompleted searches the last match.
				remDev = btDevice;
			} else {
				Log.i(TAG, "deviceDiscovered- " + tname);
			}
		} catch(IOException e) {
			Log.e(TAG, "Exception device discovered: " + e);
		}

	}

	@Override
	public void inquiryCompleted(int inquirystatus) {
		if (inquirystatus == DiscoveryListener.INQUIRY_COMPLETED) {
			try {
				Log.i(TAG, "inquiryCompleted ");
				// uuid for obex push profile
				UUID[] uuidSet = new UUID[1];
				uuidSet[0] = new UUID(obexuid); 
				
				LocalDevice ld = LocalDevice.getLocalDevice();
				DiscoveryAgent agent = ld.getDiscoveryAgent();
				// Only a completed inquiry that found a matching device leads on to a service
				// search and the push.
				if (remDev != null) {
					Log.i(TAG, "inquiryCompleted -remDev");
					agent.searchServices(null, uuidSet, remDev, this);
				}

			} catch (Exception  e) {
				Log.e(TAG, "Exception inquiry comleted: " + e);	
			}
		}
	}

	@Override
	public void serviceSearchCompleted(int transID, int respCode) {
		if (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED)
			Log.i(TAG, "serviceSearchCompleted: " + respCode);
		else if (respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
			// Counts not-reachable results; after the sixth one it returns to 0.
			if (tryTimesStop++ >= 5){
				tryTimesStop = 0;
			}
		} else {
			Log.e(TAG, "serviceSearchCompleted: error " + respCode);	
		}
		
	}

	@Override
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		Log.i(TAG, "servicesDiscovered ");
		// Uses the first record found and asks for an authenticated, encrypted link for the client
		// session.
		cs = servRecord[0].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
		// A client is started only if none is referenced, so repeated discoveries for one send
		// start a single push.
		if (oc == null)
		{
			oc = new obClientInner();
			oc.start();
		}
	}
	
	}
