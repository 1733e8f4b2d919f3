/*
 * Hosts the Bluetooth server and shows received images in a list under a status header. Start or
 * stop comes from the button or the menu; starting creates a BioB, opens it and registers events
 * 1, 2 and 4 with shared vFir and extBioBData. eventCallBack runs on the server's receiving
 * thread, so every screen change goes through the handler as a posted Runnable. On event 1 the
 * stored records become images in the list, and a JPG resource is sent back through the server's
 * client.
 */
package com.valreren;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Implements BioBSdk so BioB can call back, and as an Activity it is the Context BioB requires.
 */
public class MobileVMwActivity extends Activity implements BioBSdk {
	private ListView listView1;
	private List<fingerImg> rowImages;
	private fingerImgAdapter adapter;
	private TextView headerText;
	private View header;
	private Button startButton;
	private String headerMessage;
	private fingerImg dataRec;
	/**
	 * Records the server appends in onPut; emptied here after conversion on event 1.
	 */
	private Vector<byte[]> vFir;
	private Vector<fingerImg> fimgs;
	
	/**
	 * Passed to the server at registration; its TransactionID sets the name of the response file.
	 */
	private MobileExtBioBData extBioBData;
	
	// obex server
	BioB obexServer;
	boolean _ServerOpen = false;
	
    boolean _readySend = false;
	
	private static final String TAG = "VMw Sample SDK";
	
	LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mobile_vmw);
		rowImages = new ArrayList<fingerImg>();
		listView1 = (ListView) findViewById(R.id.listView1);

		// load image list data
		adapter = new fingerImgAdapter(MobileVMwActivity.this,
				R.layout.listview_item_row, rowImages);

		header = getLayoutInflater().inflate(R.layout.listview_header_row, null);
		headerText = (TextView) header.findViewById(R.id.txtHeader);

		listView1.addHeaderView(header);
		listView1.setAdapter(adapter);

		startButton = (Button) findViewById(R.id.button1);
		startButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	             startStopObex();
	           }
		});
	}

	@Override
	protected void onDestroy() {
		// The server is closed only when the activity is really finishing, not when it is rebuilt
		// after a configuration change.
		if (isFinishing())
		{
			if(obexServer != null) {
				if (_ServerOpen) obexServer.Close();
			}
			_ServerOpen = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_mobile_vmw, menu);
		return true;
	}
	
	/**
	 * Keeps the menu item and the button showing the same label, based on _ServerOpen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
	    MenuItem item1 = menu.findItem(R.id.startObex);
	    if (_ServerOpen) {
		    item1.setTitle("Stop Server");
		    startButton.setText("Stop Server");
	    } else {
		    item1.setTitle("Start Server");
		    startButton.setText("Start Server");		    	
	    }
	    return super.onPrepareOptionsMenu(menu);
	    
	}

	
   /**
    * Made during construction on the main thread, so posted Runnables run on the UI thread.
    */
   final Handler handler = new Handler();
   
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         case R.id.startObex:
        	 startStopObex();
         	 break;
         case R.id.sendRes:
        	 sendTakeGetImageFile();
             break;
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }
   
   private fingerImg getObexMess() {
	  return dataRec;
   }
   private String getObexText() {
	  return headerMessage;
   }
   
   /**
    * Each start builds a new server and new shared containers, so nothing received by a previous
    * server carries over.
    */
   private boolean startStopObex() {
      if (!_ServerOpen) {
	      obexServer = new BioB(this);
	      vFir = new Vector<byte[]>();
	      fimgs = new Vector<fingerImg>();
	      extBioBData = new MobileExtBioBData();
	      obexServer.Open();
	      // receive terminated
	      obexServer.RegisterDeviceCallback(1, 
		      				vFir, extBioBData);
	      // put started
	      obexServer.RegisterDeviceCallback(2, 
	    		  				vFir, extBioBData);
	      // put ended
	      obexServer.RegisterDeviceCallback(4, 
	    		  				vFir, extBioBData);
	      // Set whether or not the server thread has opened its notifier yet.
	      _ServerOpen = true;
	      headerMessage = "Waiting for Client...";
	      handler.post(updateTextUI);
      } else {
	      obexServer.Close();
	      obexServer = null;
	      _ServerOpen = false;
	      headerMessage = "Server closed. Start server.";
	      handler.post(updateTextUI);
      }
      invalidateOptionsMenu();
      return true;
   }

  /**
   * Adds every image from fimgs to the list through dataRec; existing rows stay until clearUI
   * runs.
   */
  final Runnable updateUI = new Runnable() {
      public void run(){
    	  for (int j=0; j< fimgs.size(); j++) {
    		  dataRec = fimgs.elementAt(j);
    		  adapter.add(getObexMess());
    	  }
      }
  };

  final Runnable updateTextUI = new Runnable() {
      public void run(){
         headerText.setText(getObexText());
      }
  };

  final Runnable sendResponse = new Runnable() {
      public void run(){
    	  sendTakeGetImageFile();
      }
  };
  /**
   * Reached from onPut on the server thread: 2 when a put starts, 4 when it is fully read, 1 after
   * its zip is processed. Exceptions are logged so they do not fail the transfer.
   */
  public void eventCallBack(int BioBEvent) {
	  try {

		  Log.i(TAG, "call back " + BioBEvent);
		  // receive terminated
		  if (BioBEvent == 1) {
    	  
			  // Images from the previous upload are dropped before the new records are converted.
			  fimgs.removeAllElements();
			  for (int i = 0; i<vFir.size(); i++) {
				  byte [] firBytes = vFir.elementAt(i);
				  obexServer.getImages(firBytes, fimgs);
			  }
			  if (fimgs.size()>0) {
				  handler.post(updateUI);
			  }
			   // Cleared after conversion; otherwise the next upload would show these records
			   // again.
			   vFir.removeAllElements();
			  // The reply is sent from the UI thread, after the list update posted above.
			  handler.post(sendResponse);
			  
			  headerMessage = "Sent Response. Waiting for Client...";
			  handler.post(updateTextUI);
		  } else if (BioBEvent == 2) {
    	   	  // put started: clear data 
			  handler.post(clearUI);
			  headerMessage = "File Transfer Started...";
			  handler.post(updateTextUI);
		  } else if (BioBEvent == 4) {
			  // put ended
			  headerMessage = "File Transfer Completed...";
			  handler.post(updateTextUI);
		  }
	  } catch (Exception e) {
		  Log.i(TAG, "exception on call back");						
	  }
  }
  
  final Runnable clearUI = new Runnable() {
      public void run(){
    	  adapter.clear();
      }
  };
  
  /**
   * Reads a bundled JPG and passes it to SetOutputData, which starts discovery and pushes it in
   * the background.
   */
  private void sendTakeGetImageFile() {
	  // the response goes out through the server's client: none before the server starts
	  if (obexServer == null) return;
	  try {
			// Upper bound on bytes read; a larger resource is cut off at this size.
			int buffersize = 44189;
			String filename = "sendtest.jpg";
			
			StringBuffer tmpStrBuff = new StringBuffer(filename);
			// Inserting at 8 puts the marker before ".jpg": "sendtest~.jpg". The next insert at 9
			// adds the ID, e.g. 42 gives "sendtest~42.jpg", and an ID of 0 or less gives
			// "sendtest~1.jpg".
			tmpStrBuff.insert(8, "~");
			
			if (extBioBData.TransactionID > 0) 
				tmpStrBuff.insert(9, extBioBData.TransactionID);
			else
				tmpStrBuff.insert(9, "1");
			byte [] b = new byte[buffersize];

			InputStream imageStream;
			imageStream = getClass().getResourceAsStream("/res/drawable-mdpi/" + filename);
			int size = 0;
			// read can return fewer bytes than asked, so it loops until the buffer is full or read
			// returns -1 or 0.
			for (int n; size < buffersize && (n = imageStream.read(b, size, buffersize - size)) > 0; size += n);
			imageStream.close();
           // The copy holds only the bytes actually read, so the LENGTH header matches the file.
           obexServer.SetOutputData(Arrays.copyOf(b, size), tmpStrBuff.toString());
	  } catch (IOException e1) {
		}
	  
  }

  }
