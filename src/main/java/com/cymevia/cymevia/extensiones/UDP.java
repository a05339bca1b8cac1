/*
 * Discovers devices on the local Wi-Fi by listening for UDP broadcasts on port 8002, and keeps a
 * list of them that ages out entries which stop sending. The constructor starts two workers. A
 * background AsyncTask waits for Wi-Fi, receives and validates frames, probes new senders over
 * HTTP and adds or refreshes entries. A thread calls loop() about once a second to count each
 * entry's timeout down and drop expired ones. Both workers and the public getters share
 * detectedDevices under the UDP instance's monitor and poll the running flag, so stop() ends both.
 */
package com.cymevia.cymevia.extensiones;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UDP 
{
	/**
	 * Shared by the background task, which creates, binds and closes it, and by stop(), whose
	 * close() makes a blocked receive() throw so the task can leave its loop.
	 */
	DatagramSocket socket = null;
	/**
	 * Acquired before each receive and released after it, whether the receive succeeded or threw;
	 * stop() releases it too.
	 */
	private WifiManager.MulticastLock lock;
	private WifiManager wifi;
	private Context mContext;
	/**
	 * One map per discovered device, with string keys address, ip, name and timeout. Guarded by
	 * the UDP instance monitor, which the getters, loop() and the packet handler's list updates
	 * take. Positions shift when loop() removes an entry.
	 */
	List<Map<String,String>> detectedDevices=new ArrayList<Map<String, String>>();
	private readUDP asyncReadUDP;
	/**
	 * Decremented toward zero on each loop() tick; reset to K_TIMEOUT_STARTUDP at construction,
	 * when the task ends and in stop().
	 */
	private int timer;
	
	
	private String deviceName="";
	
	
	
	/**
	 * Polled by the once-a-second loop thread and by the background receive loop; stop() clears it
	 * to end both, and only the constructor sets it true.
	 */
	boolean running=true;
	private NetworkInfo mWifi;
	/**
	 * Last callback registered by forceWifi() or forceMobile(), kept so that the next call can
	 * unregister it first.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;
	
	/**
	 * Becomes true once a datagram has been handled, or after the third failed receive since the
	 * task began; cleared at construction, when the task ends and in stop().
	 */
	boolean started=false;
	
	
	
    /**
     * Lifetime of a device entry in loop() ticks. With the one-second sleep, an entry refreshed to
     * 100 reaches 0 after 100 ticks and is removed on the 101st, about 101 seconds after its last
     * accepted frame.
     */
    public static final int K_TIMEOUT = 100;
    public static final int K_TIMEOUT_STARTUDP = 5;
	
	public UDP(Context context)
	{
		mContext = context;
		running=true;
		
		deviceName=getDeviceName();
		
    	 asyncReadUDP = new readUDP();
		// The task runs until stop(), so it goes on the thread pool; plain execute() on these
		// versions would occupy the serial executor shared by other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)asyncReadUDP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else asyncReadUDP.execute(new Void[0]);
		detectedDevices.clear();
		timer=K_TIMEOUT_STARTUDP;
		started=false;
		// Ticks loop() about once a second until stop() clears running; an interrupt only prints
		// the trace, and the loop carries on.
		new Thread()
		{
			public void run()
			{
				while(running)
				{
					loop();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
										
			}
		}.start();
		
	}
	
	
	public  void optionEthernetSelected(boolean state)
	{
	    
	    
	}
	
	
	/**
	 * Index-based getters return "" for an index at or past the end. An index taken from
	 * getNumberOfGGGDetected() can name a different device by the next call, because loop()
	 * removes expired entries and shifts the rest down.
	 */
	public synchronized String getGGGIP(int number)
	{
		if (number>=detectedDevices.size()) return "";	
		Map<String,String> m1 = detectedDevices.get(number);
		return m1.get("ip");
		
	}
	
	public synchronized String getGGGName(int number)
	{
		if (number>=detectedDevices.size()) return "";	
		Map<String,String> m1 = detectedDevices.get(number);
		return m1.get("name");
	}
	
	public synchronized String getGGGID(int number)
	{
		if (number>=detectedDevices.size()) return "";	
		Map<String,String> m1 = detectedDevices.get(number);
		return m1.get("address");
	}
	
	public synchronized int getNumberOfGGGDetected()
	{
		return detectedDevices.size();
	}
	
	
	public synchronized void clear()
	{
		detectedDevices.clear();
	}
	
    
    /**
     * Returns the ip of the first entry whose address equals id. Returns "" when Wi-Fi isn't
     * connected or no entry matches; a null id just fails the equals check.
     */
    public synchronized String findIPForThisID(String id)
    {
    	// Si estas conectado a WIFI y a las gogogatse
        if (iswifiConnected()){
           
            for (int i=0;i<detectedDevices.size();i++)
            {
            	Map<String,String> m1 = detectedDevices.get(i);
            	if (m1.get("address").equals(id))
            	return m1.get("ip");
            }
        }
        return "";
    }
    
    
    
    /**
     * Case-sensitive prefix test: manufacturer "maker" with model "M1" gives "Maker M1", while
     * model "maker M1" is returned alone as "Maker M1".
     */
    public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}


	/**
	 * Uppercases only the first character and leaves the rest as it is; null or empty input gives
	 * "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
	    } 
	
	private class readUDP extends AsyncTask<Void, Void, Void> 
	{
		private DatagramPacket lastPacket = null ;
		/**
		 * Counts failed receives, including each one-second socket timeout. It is never reset on
		 * success and stays at 3 once started has been forced true.
		 */
		private int contadorTramasTimeout=0;
		/**
		 * Validates one frame and, if it passes, adds or refreshes the sender's entry. Layout,
		 * with n = data[1]: name in bytes 2 to n-3, three ASCII serial digits at n-2 to n, and a
		 * 10-byte id at n+2 to n+11. For example, n = 20 in a 32-byte packet gives a 16-char name
		 * (bytes 2-17), a serial from bytes 18-20 and an id from bytes 22-31.
		 */
		void processPacket(byte data[], DatagramPacket packet)
		{
			
				{
					// Set before any validation, so any datagram that arrives, valid or not, marks
					// discovery as started.
					started = true;					
					boolean keepData = false;
					
					// Llega en primer byte AA -> Podemos considerarlos casos validos de momento.
					if (data[0] == (byte) 0xAA)
						keepData = true;
					// Por encima de 200 bytes descartamos el paquete
					if (packet.getLength() > 200)
						keepData = false;
					if (packet.getLength() < 16)
						keepData = false;
					// Comprobamos checksum, si no es 0 descartamos paquetes
					byte checksum = 0;
					// XOR runs over the received length only; a frame passes only if all of its
					// bytes XOR to 0.
					for (int i = 0; i < packet.getLength(); i++)
					{
						checksum = (byte) (checksum ^ data[i]); 
					}
					if (checksum != 0)
						keepData = false;
					// El campo de longitud debe quedar dentro del paquete recibido
					if ((data[1] < 2) || (data[1] + 12 > packet.getLength()))
						keepData = false;

					// data[1] is a signed byte, so a length byte of 0x80 or more reads as negative
					// and is rejected by the data[1] < 2 test.
					if (keepData)
						
						{
						
						
						// Character.getNumericValue gives -1 for a non-digit, so a malformed
						// serial lands below 200 and skips the reachability probe; digits
						// '2','1','5' give 215.
						int serial = Character.getNumericValue(data[(data[1]+3)-5])*100 +
									 Character.getNumericValue(data[(data[1]+3)-4])*10 +
									 Character.getNumericValue(data[(data[1]+3)-3]);
						
						String gggname= "";
						String gggid = "";
						// Each byte is cast straight to char, so a byte of 0x80 or above
						// sign-extends to a char from U+FF80 up.
						for (int i=0;i<(data[1]+3)-7;i++)
						{
							gggname=gggname+(char)data[i+2];
						}
						// The id starts at n+2, so byte n+1 between the serial and the id is
						// skipped.
						for (int i=0;i<10;i++)
						{
							gggid =gggid + (char)data[data[1]+2+i];
						}
	                    
	                    String gggip= packet.getAddress().getHostAddress();
	                    
	                    // A probe is needed unless this address is already listed with this same
	                    // ip, or the serial is below 200.
	                    boolean checkPending=true;
	                    
	                    if (detectedDevices.size()!=0)
						synchronized (UDP.this)
						{                          	
                           	for (int i=0;i<detectedDevices.size();i++)
                           	{
                           		Map<String,String> m1 = detectedDevices.get(i);
								if ((m1.get("address").equals(gggid)) && (m1.get("ip").equals(gggip)))							
								{										
									checkPending=false;
									}
							}	 
								
						}					
	            
	                    if (serial<200)
	                    	checkPending=false;
	                    boolean serverReachable=true;
						// Si Hay verificacion pendiente
						if (checkPending)
						{
	                   
	                    	//TODO Esto está bloqueando el thread.
							String checkURL = "http://"+gggip+"/blank.html";							
							serverReachable = isConnectedToServer(checkURL,4000);
	                    }
						
						// When the probe fails, the frame is dropped without touching the list, so
						// a listed device that shows up from a new ip keeps its old entry until it
						// times out.
						if (serverReachable)		
						
						synchronized (UDP.this)
						{	
							// Every accepted frame stores a fresh map with timeout reset to
							// K_TIMEOUT; m2 is used only when the list is empty.
							Map<String,String> m2  = new HashMap<String,String>();
							//Datos generales panel
							if (detectedDevices.size()==0)
                            {
								m2.put("address", gggid);
                                m2.put("ip",gggip);
                                m2.put("name", gggname);
                                m2.put("timeout", Integer.toString(K_TIMEOUT));
                                detectedDevices.add(0,m2);                                
                            }
							else
							{
								boolean found= false;
								// Replaces every entry with this address, not only the first, and
								// appends at the end when none matches.
								for (int i=0;i<detectedDevices.size();i++)
                                {
                                    Map<String,String> m3 = detectedDevices.get(i);
									if (m3.get("address").equals(gggid))
                                    {
                              		//actualizamos valores
                              		Map<String,String> m4 = new HashMap<String,String>();
                              		m4.put("address",gggid);
                              		m4.put("ip",gggip);
                              		m4.put("name", gggname);
                              		m4.put("timeout", Integer.toString(K_TIMEOUT));
                              		detectedDevices.set(i,m4);
                              		found= true;
										}
                                }
                                if (!found)
                                {
                               		//Panel no encontrado añadimos
                               		Map<String,String>  m4 = new HashMap<String,String>();
                               		m4.put("address",gggid);
                               		m4.put("ip",gggip);
                               		m4.put("name", gggname);
                               		m4.put("timeout", Integer.toString(K_TIMEOUT));
                               		detectedDevices.add(detectedDevices.size(),m4);
                               		Log.v("test","-------Añadimos iSmartgate deivce por UDP------------");
                                }
                            	started=true;
                                
							}
													
						
							
	
						}
													
													
						}
					
				}		
			
			
			

		}
		
		
		@Override
		protected void onPreExecute() 
		{
			
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			while (running)
			{
				
				// While wifi is down the socket is closed and dropped every second, so a new socket
				// is bound once wifi returns; stop() ends the wait.
				while(running && !iswifiConnected())
				{
					// Mientras el wifi no esté conectado dormimos el thread
					try {
                        Thread.sleep(1000);
                        if (socket != null) socket.close();
                        socket=null;
                        lastPacket=null;
                    } catch (InterruptedException e1) {
                        Thread.interrupted();
                    }
				}
				// Leaves without opening a socket when stop() ran during the Wi-Fi wait.
				if (!running) break;
				// Una vez que el wifi essta conectado sale del while y entra a analizar si existe iSG.
	            wifi=(WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	            // A new lock object is made on each pass; the one from the pass before was already
	            // released at its end.
	            lock=wifi.createMulticastLock(" "); 
	            lock.setReferenceCounted(true);
	            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);                    
                if ((lock!= null) && !lock.isHeld())
	            {
	            	lock.acquire();	            		
	            }
	            try
	            {
	            	// The socket persists across passes and is rebuilt only after the Wi-Fi wait
	            	// or stop() closed it. Reuse-address is set before bind, and the one-second
	            	// timeout makes receive() return so running and Wi-Fi get rechecked.
	            	if ((socket == null) || (socket.isClosed())){
                        Log.v("udp","---------------------------------------------------------------------------------------------------");
                        Log.v("udp","----------------------------------------------------Creamos socket---------------------------------");
                        Log.v("udp","---------------------------------------------------------------------------------------------------");
                        socket =new DatagramSocket(null);
                        socket.setReuseAddress(true); 
                        socket.setBroadcast(true);
                        socket.setSoTimeout(1000);
                        socket.bind(new InetSocketAddress( 8002));
					}
					// Each pass gets a fresh 100-byte buffer; receive() cuts any longer datagram
					// to 100 bytes.
					int len = 100;
		            byte[] data = new byte[len];
                   lastPacket = new DatagramPacket (data, len);


                   socket.receive( lastPacket);
		               				
		           processPacket(data, lastPacket);	
					
					if ((lock!= null)&&(lock.isHeld()))lock.release();

		        	}
					catch (Exception e) {
					
					if ((lock!= null)&&(lock.isHeld()))lock.release();					
					// Reached on the one-second receive timeout as well as on socket errors, so
					// three quiet seconds set started even when no device answers.
					contadorTramasTimeout++;
					if(contadorTramasTimeout>2)
					{
						contadorTramasTimeout=3;
						started=true;							
					}
					
				}
					// Short pause between passes; an interrupt is cleared and ignored.
					try {
		                    Thread.sleep(50);
		                } catch (InterruptedException e1) {
		                    Thread.interrupted();
		                }	            	    	
	            	}
				
			
			
			Log.v("udp","cerramos async udp");
			return (null);
		}
		
		
		@Override
		protected void onProgressUpdate(Void... values) 
		{
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// Runs only when the loop ends normally; after cancel(), AsyncTask calls onCancelled
			// instead, which is why stop() resets these fields itself.
			started=false;
			timer=K_TIMEOUT_STARTUDP;
			Log.v("udp","SALIENDO DE bakcgound");
			
			
		}

		
		
		
	}
	
	
	/**
	 * Strips the quotes Android puts around the SSID, and returns "" when Wi-Fi isn't connected.
	 */
	public String getSSID()
	{
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (iswifiConnected())
        	
        return wifiInfo.getSSID().replaceAll("\"", ""); 
        else
        	return "";
        
	}
	

    /**
     * Returns true once connect() completes within timeout ms; no response or status is read. Any
     * exception, including a malformed url, gives false.
     */
    public boolean isConnectedToServer(String url, int timeout) 
    {        
                
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public boolean isStarted()
    {
    	return started;
    	
    }
    
    
    /**
     * Queues a GET on OkHttp's dispatcher and returns at once; neither failures nor responses
     * reach the caller. A non-success status raises IOException inside the callback, after the
     * response is closed.
     */
    public void requestHttp(String url)
    {
    	 OkHttpClient client = new OkHttpClient();
         Request request = new Request.Builder().url(url).build();
         client.newCall(request).enqueue(new Callback()
         {
             @Override 
             public void onFailure(Call call, IOException e) 
             {
             }

             @Override public void onResponse(Call call, Response response) throws IOException 
             {
                 response.close();
                 if (!response.isSuccessful()) 
                 {
                     throw new IOException("Unexpected code " + response);
                 } 
             }
         });
    }
    
    /**
     * Reports Wi-Fi connectivity. On API 21 and 22 it also steers the process default network,
     * because each call there registers a fresh callback through forceWifi() or forceMobile().
     * loop() calls it every tick, so that steering is reapplied constantly. A null manager result,
     * or any exception while fetching it, gives false.
     */
    public boolean iswifiConnected()
    {
    	NetworkInfo mWifi;
    	WifiInfo wifiInfo;
    	try{
	    	ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	 mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	 WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	         wifiInfo = wifiMgr.getConnectionInfo();
	         if (mWifi==null || wifiInfo==null) return false;
	    }catch(Exception e)
    	{
    		return false;
    	}
	    	 
	    	 // On API 21 and 22, Wi-Fi counts as up only when the supplicant reports COMPLETED,
	    	 // the SSID is known and a BSSID exists; other versions go by
	    	 // NetworkInfo.isConnected().
	    	 if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP )|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1))
             {
               if ((wifiInfo.getSupplicantState().toString().equals("COMPLETED")) &&
                       !(wifiInfo.getSSID().equals("<unknown ssid>")) &&
                       (wifiInfo.getBSSID() != null)) {
                   forceWifi();
                   return true;
               } else {
                   forceMobile();
                   return false;
               }

             }
             else {
               // Old Style                 
                 if(mWifi.isConnected())
                 {  
                   return true;
                 }
                 else
                   return false;
             }  
         
    }
    
    @SuppressWarnings("unused")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
      public synchronized void forceMobile() {

          final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkRequest.Builder builder = new NetworkRequest.Builder();
          builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
          builder.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);

          // The callback unregisters itself after the first matching network becomes available, so
          // each call binds the process once. A call first drops the callback of the call before,
          // so at most one stays registered.
          if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
          connectivityManager.registerNetworkCallback(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
              @TargetApi(Build.VERSION_CODES.LOLLIPOP)
              @Override
              public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connectivityManager.unregisterNetworkCallback(this);

              }
            }
          );
        }

        @SuppressWarnings("unused")
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public synchronized void forceWifi()
        {
            final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
              @TargetApi(Build.VERSION_CODES.LOLLIPOP)
              @Override
              public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
                connectivityManager.unregisterNetworkCallback(this);

              }
            }
          );
        }
        
    
    
    /**
     * One aging tick, run about once a second by the constructor's thread. With Wi-Fi up and
     * running set, each entry's timeout drops by one, and an entry already at 0 is removed.
     * Without Wi-Fi, or after stop(), the list is emptied.
     */
    public synchronized void loop()
    {
    	
    	if (timer>0)timer--;
    	if ((iswifiConnected())&&(running))
    	{
    		int i=0;
    		for (i=0;i<detectedDevices.size();i++)
    		{
    			Map<String,String> m1 = detectedDevices.get(i);
                // Every writer stores timeout with Integer.toString, so parseInt always gets a
                // number here.
                int timeout=Integer.parseInt(m1.get("timeout"));
                String address = m1.get("address");
                String ip = m1.get("ip");
                String name = m1.get("name");
                //Hay timeout   
                if (timeout>0)
                {
                  	timeout=timeout-1;   
                  	
                  	m1.put("address", address);        
        			
        			m1.put("ip", ip);
        			
                  	m1.put("name",name);  
                  	
                  	// m1 is the map held in the list, so this put already updates the entry; set()
                  	// stores the same object back in place.
                  	m1.put("timeout", Integer.toString(timeout) );    
                  
                  	if (i<detectedDevices.size())detectedDevices.set(i, m1);
                	
                }
                else
                	//Salimos de la lista este panel
                {
                	
                	if (i<detectedDevices.size())detectedDevices.remove(i);
                	
                	
                }
    			
    			
    		}    		
    		
    	}
    	else
    		detectedDevices.clear();
    	
    }
    
    
	/**
	 * Ends both workers: clearing running stops the tick thread and the receive loop, and closing
	 * the socket breaks a blocked receive(). started and timer are reset here because a cancelled
	 * AsyncTask skips onPostExecute. Only the constructor starts the workers, so discovering again
	 * needs a new UDP.
	 */
	public synchronized void stop() 
	{
		running=false;
		if ((lock !=null) && (lock.isHeld()))lock.release();
		if (socket!=null)
		{socket.close();
		Log.v("udp","---------------------------------------------------------------------------------------------------");
		Log.v("udp","---------------------------------------------------Cerramos socket---------------------------------");
		Log.v("udp","---------------------------------------------------------------------------------------------------");
		
		}
		detectedDevices.clear();
				
		if (asyncReadUDP!=null)
		{
			asyncReadUDP.cancel(true);
			started=false;
			timer=K_TIMEOUT_STARTUDP;
			asyncReadUDP=null;
		}
		
	}
}
