/*
 * Shows a log of UDP datagrams received on a chosen port, newest first, alongside the device's
 * WiFi SSID and IP address. The toggle drives listenerToggle, which either starts a background
 * thread bound to listenerPort or clears LISTEN so that thread's loop ends. The thread hands each
 * datagram's text to the main-thread handler, which prepends it to the log view. Menu items open
 * dialogs that change the port, clear the log, or write its text to a file under /sdcard. The
 * static SSID and IP views are also updated by WifiReceiver.
 */
package com.ralnoza.udploglite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class MainActivity extends Activity {
	
    /**
     * Static so that WifiReceiver can reach it; it stays null until onCreate has run.
     */
    static TextView ssidTxt;
    static TextView ipTxt;
    /**
     * filename is set by the export dialogs just before writeToFile reads it. toastMsg is likewise
     * set right before each toast() call, which shows whatever it holds at that moment.
     */
    String filename, packetData, TAG, toastMsg;
    TextView logTxt, portTxt, filenameTxt;
    ImageView openImg, closedImg;
    Spannable txtSpan;
    ToggleButton listenerTgl;
    /**
     * These defaults hold until changePort replaces the port. A datagram longer than bufferSize
     * keeps only its first 1024 bytes, because the receive buffer is fixed at that size.
     */
    int listenerPort = 1515, bufferSize = 1024;
    /**
     * Written by the UI thread and polled by the listener thread's loop. It is volatile so that a
     * false written by listenerToggle or onDestroy is seen by the worker.
     */
    volatile boolean LISTEN = false;
    String LOG = "UDP";

    /**
     * Created on the main thread, so handleMessage runs there. The listener thread posts each
     * datagram's text in a Message to get back onto the UI thread, since views must not be touched
     * from the worker.
     */
    @SuppressLint("HandlerLeak")
	final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) 
        {
            // The message carries its datagram's text, so datagrams that arrive before the UI
            // thread catches up are each shown once.
            packetData = (String) msg.obj;
            updateUI();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // Reference resources and set as appropriate
        logTxt = findViewById(R.id.txtLog);
        ssidTxt = findViewById(R.id.txtSSID);
        ipTxt = findViewById(R.id.txtIP);
        portTxt = findViewById(R.id.txtPort);
        openImg = findViewById(R.id.imgOpen);
        closedImg = findViewById(R.id.imgClosed);
        listenerTgl = findViewById(R.id.tglListener);
        
        // TAG is used only by writeToFile's error log; the listener thread logs under LOG instead.
        TAG = MainActivity.class.getName();
        logTxt.setMovementMethod(new ScrollingMovementMethod());
        
        // Determine WiFi details
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // getIpAddress returns the IPv4 address packed into an int, which formatIpAddress renders
        // in dotted decimal form.
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        ipTxt.setText(ip);
        ssidTxt.setText(ssid);
           
        // Start or stop the listener according to the toggle state
        listenerToggle();
        
        // Set listener toggle button to start/stop port listening
        listenerTgl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listenerToggle();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
        // Ends the listener thread, which closes the socket and lets go of this activity.
        LISTEN = false;
        super.onDestroy();
    }

    public void toast() {
        Toast toast = Toast.makeText(getBaseContext(), toastMsg, Toast.LENGTH_SHORT);
        // Centred horizontally and pushed 500 pixels down from the centre, so the toast sits below
        // the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 500);
        toast.show();
    }

    /**
     * Each call starts a new thread that binds its own socket to the current listenerPort. A
     * thread that is already running keeps its port until LISTEN goes false.
     */
    public void udpListener() {
    	LISTEN = true;
    	Thread listenThread = new Thread(new Runnable(){

    		public void run() {
                try {
                	Log.i(LOG, "Listener started!");
                	
                    // If binding fails with a SocketException, for example because the port is in
                    // use, the outer catch logs it and the thread ends without sending anything to
                    // the UI.
                    DatagramSocket socket = new DatagramSocket(listenerPort);
                    // The 1.5 s timeout makes receive throw even when no datagram arrives, so the
                    // loop keeps rechecking LISTEN. A stop therefore takes effect within about 1.6
                    // s, counting the 100 ms sleep.
                    socket.setSoTimeout(1500);
                    byte[] buffer = new byte[bufferSize];
                    // The same buffer and packet are reused for every datagram; only the received
                    // length is decoded below.
                    DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
                    
                    while (LISTEN) {                   
                        try {
                            Thread.sleep(100);
                            
                            Log.i(LOG,"Listening for packets");
                            socket.receive(packet);
                            // Decoded with the platform default charset. For example, a 5-byte
                            // ASCII datagram yields a 5-character string even though the buffer
                            // holds 1024 bytes.
                            String data = new String(buffer, 0, packet.getLength());
                            Log.i(LOG,"UDP packet received from " + packet.getAddress() +" packet contents: " + data);
                            
                            // A fresh Message is built for each datagram, because a sent Message
                            // belongs to the handler's queue until it is delivered.
                            Message msg = new Message();
                            msg.obj = data;
                            handler.sendMessage(msg);
                        } 
                        catch (IOException e){
                        	Log.e(LOG, "IOException in Listener " + e);
                        }
                        catch (InterruptedException e) {
							e.printStackTrace();
						}
                    }
                    Log.i(LOG,"Listener ending");
                    socket.disconnect();
                    socket.close();
                    
                } catch (SocketException e) {
                	Log.e(LOG,  "SocketException in Listener " + e);
                }
            }
        });
        listenThread.start();
    }

    public void updateUI() {
    	updateLog();
    }
    
    public void updateLog(){
    	// Prepends the newest datagram. On an empty log, packet "a" gives "a\n"; a later packet
    	// "b" then gives "b\na\n".
    	txtSpan = (Spannable) logTxt.getText();
    	logTxt.setText(packetData + "\n" + txtSpan);
    }
    
    /**
     * Reads the toggle's current state rather than flipping it, so it must run after the state has
     * changed: from the click listener, from onCreate, and from changePort after it unchecks the
     * toggle.
     */
    public void listenerToggle(){
    	if(listenerTgl.isChecked()){
    		udpListener();
    		listenerTgl.setText("Port Open");
    		openImg.setVisibility(View.VISIBLE);
    		closedImg.setVisibility(View.INVISIBLE);
    		toastMsg = "Port Open";
    		toast();
    	}
    	else if(!listenerTgl.isChecked()){
    		// Only signals the thread; its socket closes the next time its loop checks LISTEN.
    		LISTEN = false;
    		listenerTgl.setText("Port Closed");
    		openImg.setVisibility(View.INVISIBLE);
    		closedImg.setVisibility(View.VISIBLE);
    		toastMsg = "Port Closed";
    		toast();
    	}
    }
    
    /**
     * Writes the log view's text unchanged to /sdcard/<filename><fileType>, so "log" with ".csv"
     * becomes /sdcard/log.csv. The csv and txt exports therefore differ only in their extension.
     */
    @SuppressLint("SdCardPath")
	private void writeToFile(String fileType) {	

		if(filename.equals("") || filename.equals(null)){
				toastMsg = "Please enter a file name";
				toast();
		}
		else if(!filename.equals("")){
			
			File fileCheck = new File("/sdcard/"+filename+fileType);
			
			// An existing file is never overwritten; the user has to export again under another
			// name.
			if(fileCheck.exists()){
				toastMsg = "Export Error: File already exists";
				toast();
			}
			else if(!fileCheck.exists()){
				
				try {
					File myFile = new File("/sdcard/"+filename+fileType);
					myFile.createNewFile();
					FileOutputStream fOut = new FileOutputStream(myFile);
					try {
						OutputStreamWriter myOSW = new OutputStreamWriter(fOut);
						myOSW.append(logTxt.getText());
						
						myOSW.close();
					} finally {
						fOut.close();
					}
					toastMsg = "file created: " + myFile.toString();
					toast();
				} catch (IOException e) {
					// A write failure is only logged; the user sees no toast.
					Log.e(TAG, "File write failed: " + e.toString());
				} 
			}
		}
	}
    
    /**
     * Clears the view only after confirmation. The "Yes" choice sits on the negative button and
     * "No" on the positive one.
     */
    private void clearLog(){
        AlertDialog.Builder builder=new Builder(MainActivity.this);
        builder.setTitle("Are you sure you want to clear the data log?");
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener()
           {   
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	logTxt.setText("");
                }  
           }); 
 
           builder.setPositiveButton("No",new DialogInterface.OnClickListener()
           {   
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                }  
           });
           builder.show();
    }
    
    /**
     * The typed name is read only when Export is pressed. writeToFile appends the extension, so
     * the user enters the name without it.
     */
    private void exportCsv(){
 
        AlertDialog.Builder builder=new Builder(MainActivity.this);
        builder.setTitle("Filename:");
        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
       
        builder.setNegativeButton("Export", new DialogInterface.OnClickListener()
           {   

			public void onClick(DialogInterface dialog, int which)

                {
					
					String fileType = ".csv";
					filename = input.getText().toString();
                	writeToFile(fileType);
                }  
           }); 
 
           builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener()
           {   
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                }  
           });
           builder.show();
    }
    
    /**
     * Follows the same flow as exportCsv, passing .txt as the extension instead.
     */
    private void exportTxt(){

        AlertDialog.Builder builder=new Builder(MainActivity.this);
        builder.setTitle("Filename:");
        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
       
        builder.setNegativeButton("Export", new DialogInterface.OnClickListener()
           {   

			public void onClick(DialogInterface dialog, int which)

                {
					String fileType = ".txt";
					filename = input.getText().toString();
                	writeToFile(fileType);
                }  
           }); 
 
           builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener()
           {   
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                }  
           });
           builder.show();
    }
    
    private void changePort(){
    	
        AlertDialog.Builder builder=new Builder(MainActivity.this);
        builder.setTitle("Change Port to:");
        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
       
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
           {
			public void onClick(DialogInterface dialog, int which)
                {
					try{
						// Non-numeric text, or a port outside 0-65535, throws NumberFormatException
						// and keeps the previous port and label.
						int port = Integer.parseInt(input.getText().toString());
						// Port 0 passes this check; binding to it asks the system for any free
						// port.
						if (port < 0 || port > 65535) {
							throw new NumberFormatException("Port out of range: " + port);
						}
						// A new port affects only listeners started later. So the toggle is
						// unchecked and listenerToggle stops the current thread, and the user must
						// switch it back on to listen on the new port.
						listenerPort = port;
						// Shows the text exactly as typed, so entering "01515" displays 01515
						// while 1515 is the port used.
						portTxt.setText(input.getText().toString());
						listenerTgl.setChecked(false);
						listenerToggle();
					}
					catch(NumberFormatException e){
						toastMsg = "Invalid value entered for port";
						toast();
					}
                }  
           }); 
 
           builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener()
           {   
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                }  
           });
           builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unmatched ids fall through the switch and are still reported as handled, because the
        // method returns true.
        switch (item.getItemId()) {
            
        case R.id.action_export_csv:
    		exportCsv();
            break;
            
        case R.id.action_export_txt:
    		exportTxt();
            break;
            
        case R.id.action_clear:
    		clearLog();
            break;
            
        case R.id.action_port:
        	changePort();
            break;
        }
        return true;
     }
}
