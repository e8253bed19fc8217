/*
 * Wraps JSR-82 Bluetooth for a two-player game: it discovers nearby phones, searches one of them
 * for a single fixed serial-port service, and then either connects as a client or waits as a
 * server before exchanging length-prefixed packets. Each stage runs on the worker thread started
 * by startStage, and run() dispatches on the shared state field. Discovery callbacks arrive
 * through the DiscoveryListener methods and fill foundDevices, foundNames and serviceRecords.
 * Results go back to the game as numeric events or errors. Outgoing data is queued and written by
 * a separate sender thread, while waitForData keeps reading packets until the stream fails;
 * disconnect tears all of this down and fetches the local device again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Serves as its own discovery listener, so inquiry and service-search results are delivered to
 * this object, and as the Runnable for each stage's worker thread.
 */
public final class BluetoothManager implements 
        DiscoveryListener,
      Runnable {
   
  /**
   * Stage codes held in state; run() reads state to decide which stage to perform, and startStage
   * changes it only when no worker is set.
   */
  private static int STATE_IDLE = -1;
  private static int STATE_SEARCH = 1;
  private static int STATE_SERVICES = 2;
  private static int STATE_CONNECT = 3;
  private static int STATE_SERVER = 4;
  private static int STATE_WAIT_DATA = 5;
  private int state = STATE_IDLE;
  
  private DiscoveryAgent discoveryAgent = null;
  private LocalDevice localDevice = null;
  private boolean debugLog = true;

  /**
   * Devices accepted by deviceDiscovered, in discovery order; getDeviceName and connectToDevice
   * take indexes into this vector.
   */
  private Vector foundDevices = new Vector();
  /**
   * Records collected by servicesDiscovered; the connect stage tries them from last to first.
   */
  private Vector serviceRecords = new Vector();
  
	// Friendly names collected during discovery.
    private Vector foundNames = new Vector();
  
  /**
   * One-element UUID list passed to searchServices, which fills slot 0 with serviceUuid before
   * each search.
   */
  private UUID[] serviceUuids = new UUID[1];
  private static String serverUuidHex = "00112233445566778899AABBCCDDEEAA";
/**
 * The false argument makes this a 128-bit UUID built from the 32-digit hex string; the server
 * stage registers its service under the same hex string, so clients search for exactly what the
 * server offers.
 */
private static final UUID serviceUuid = new UUID(serverUuidHex,false);

  /**
   * Transaction ids from discoveryAgent.searchServices, indexed like foundDevices; cancelSearch
   * reads them to cancel pending searches.
   */
  private int[] searchIds;
  /**
   * Device chosen by connectToDevice for the services stage; -1 means none has been chosen, and
   * disconnect resets it to -1.
   */
  private int searchDeviceIndex = -1;
	/**
	 * When true, names are fetched once during discovery into foundNames, and getDeviceName
	 * returns the stored name instead of querying the device again.
	 */
	public boolean useNames = false;

  private BattleShips game;
  /**
   * Set while a stage is running; startStage refuses to start another stage until this is back to
   * null, and each stage clears it before reporting to the game.
   */
  public Thread worker;
  
  /**
   * Chooses which event the read loop reports when the stream fails; startServer sets it,
   * startSearch and disconnect clear it.
   */
  public boolean asServer = false;
  /**
   * startServer clears it. While it is false, server-stage failures go to handleBluetoothError and
   * a broken read loop reports 106 instead of 105. disconnect sets it back to true.
   */
  public boolean reportErrors = true;
  public StreamConnectionNotifier serverNotifier;
  public StreamConnection connection;
  public InputStream inputStream = null;
  public OutputStream outputStream = null;
	
  // Queuing structures.
  private SendQueue sendQueue = null;

  /**
   * Create a new Bluetooth manager.
   * 
   * @param parent reference to the parent object for callbacks.
   */
  public BluetoothManager(BattleShips parent) {
    this.game = parent;
    
    // No sender thread is started here; the queue starts one on the first send.
    sendQueue = new SendQueue();
  }
  
  /**
   * Switch on the Bluetooth hardware.
   */
  public final boolean enableBluetooth() {
    try {   
      // Any BluetoothStateException from these three steps makes the method return false, leaving
      // discoveryAgent unset so later searches only log an error.
      localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      discoveryAgent = localDevice.getDiscoveryAgent();
      
      return true;
      
    } catch (BluetoothStateException e) {
      return false;
    }
  }
  
  public final String getLocalName() {
  	
  	// Requires a prior successful enableBluetooth, because localDevice is null until then.
  	return localDevice.getFriendlyName(); 
  }
  
  /**
   * Moves the discovery process to the next stage.
   * 
   * @param stateId The next state to enter.
   */
  private void startStage(int stateId) {
    // Only one stage runs at a time. While worker is still set, the request is only logged and
    // dropped, so callers must wait until the previous stage has reported back.
    if (worker==null) {
      log("doStage("+stateId+")");
      
      // state is written before the thread starts so that run() sees the chosen stage.
      state = stateId;
      worker = new Thread(this);
      worker.start();
      
    } else {
      log("doStage("+stateId+") : thread running, aborting.");
    }
  }
  
  /**
   * Change discoverable mode for the local device.
   * 
   * @param active True to make the device discoverable, False for a hidden device.
   */
  private void setDiscoverableMode(boolean active) {
    // GIAC makes the device answer general inquiries. Failures are only logged, so callers carry
    // on in whatever mode the device was already in.
    if (active) {
      try {
        if (localDevice != null) {
          localDevice.setDiscoverable(DiscoveryAgent.GIAC);
          log("This device is now discoverable.");
        }
        
      } catch (BluetoothStateException e) {
          log("Error setting localDevice to discoverable");
          e.printStackTrace();
      }
      
    } else {
      try {
        if (localDevice != null) {
          localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
          log("This device is now hidden.");
        }
      }
      catch (BluetoothStateException e) {
          log("Error setting localDevice to hidden");
          e.printStackTrace();
      }
      
    }
  }
  
  /**
   * Split state machine - this method is only called from the worker thread.
   */
  public void run() {

	  // The wait-data stage keeps reading packets. An IOException from readPacket is the only way
	  // out of this loop.
	  if ( state == STATE_WAIT_DATA ) {
		  boolean waitingForData = true;
		  
		  while( waitingForData ) {
			  try { // Read from the InputStream
				  
				  byte data[] = readPacket();
				  
				  // A zero-length packet comes back as an empty array and is still passed to the
				  // game.
				  if ( data != null ) {
					  game.handleBluetoothData(data);
				  }
              
			  } catch(IOException e) {
				  log(e.toString());
				  waitingForData = false;
				  // worker is cleared before the event is reported, so the game's handler can
				  // start another stage straight away.
				  worker = null;
				  
				  // The server side reports 105, or 106 when reportErrors is false; the client
				  // side reports 103.
				  if (asServer) {
					  if (reportErrors) game.handleBluetoothEvent(105);
					  else game.handleBluetoothEvent(106);
				  } else {
					  game.handleBluetoothEvent(103);
				  }
			  }
		  }
		  
	  } else if (state == STATE_SEARCH) {
      log("Searching for devices ...");
      setDiscoverableMode(true);
      // startInquiry returns straight away. Results arrive later through deviceDiscovered and
      // inquiryCompleted, and this thread ends.
      startInquiry();
      
    } else if (state == STATE_SERVICES) {
      log("Searching for services for "+searchDeviceIndex+" ...");
      // This only starts the search. Records arrive through servicesDiscovered and completion
      // through serviceSearchCompleted.
      searchServices(searchDeviceIndex);
      
    } else if (state == STATE_CONNECT) {
      String connectionString = "";
      boolean connected = false;
      
      // Records are tried newest first. The loop stops at the first record whose connection opens
      // both streams; a failure closes any half-opened connection and moves on to the next record.
      for (int i=serviceRecords.size()-1;i>=0;i--) {
        try {
          ServiceRecord sr = (ServiceRecord) serviceRecords.elementAt(i);
          connectionString = sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
          if (connectionString==null) {
            // Build the URL from the service record when none is provided.
            try {
              
              // Get host device.
              RemoteDevice dev = sr.getHostDevice();
              
              // Get the RFCOMM channel from the protocol descriptor list.
              long port = 0;
              DataElement de = sr.getAttributeValue(0x0004);
              Enumeration d1 = (Enumeration)de.getValue();
              d1.nextElement();
              DataElement de2 = (DataElement)d1.nextElement();
              Enumeration d2 = (Enumeration)de2.getValue();
              d2.nextElement();
              DataElement de3 = (DataElement)d2.nextElement();
              port = de3.getLong();
              
              // Build the connection string.
              connectionString = "btspp://"
                  + dev.getBluetoothAddress()
                  + ":" + port
                  + ";authenticate="+false
                  +";encrypt="+false
                  +";master="+false;
            } catch (Exception e1) {
              // Fall back to channel zero.
              RemoteDevice dev = sr.getHostDevice();
              connectionString = "btspp://"
                  + dev.getBluetoothAddress()
                  + ":0"
                  + ";authenticate="+false
                  +";encrypt="+false
                  +";master="+false;
            }
          }
          log("Attempting to open connection to "+connectionString);
          // The third argument asks Connector to throw on timeouts, so a device that does not
          // answer fails this attempt and the next record is tried.
          connection = (StreamConnection) Connector.open(connectionString,Connector.READ_WRITE,true);
          
          // Once connected, the device stops answering inquiries from other phones.
          setDiscoverableMode(false);
          
          inputStream = connection.openInputStream();
          outputStream = connection.openOutputStream();

          connected = true;
          break;
          
        } catch (Exception e2) {
          try {if (connection!=null) connection.close();} catch (IOException e3) {}
          connection = null;
        }
      }
      
      // Outcome: 102 after a connection, SERVICE_SEARCH_NO_RECORDS when there was nothing to try,
      // and 107 when every record failed.
      if (connected) {
        worker = null;
        game.handleBluetoothEvent(102);
      } else {
        if (serviceRecords.size()==0) {
          worker = null;
          game.handleBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
        } else {
          worker = null;
          game.handleBluetoothEvent(107);
        }
      }
      
    } else if (state == STATE_SERVER) {
	    try {
	        // The notifier URL carries the same hex UUID that clients search for, so a client's
	        // service search finds this record.
	        setDiscoverableMode(true);
	    	
	        // Create a server connection notifier
	        serverNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + BluetoothManager.serverUuidHex + ";name=Glacierworks");
	        
	        if (serverNotifier == null) {
	          game.handleBluetoothError(
	              new Exception("Unable to start Bluetooth server."));          
	        }
	      
	        // Create connection from client.
	    	connection = serverNotifier.acceptAndOpen();        
	        // acceptAndOpen, just above, blocks this worker until a client connects or the
	        // notifier is closed, as disconnect does; closing it throws into the catch below.
	        if (connection != null) {
	          log("Client connection obtained... we have a client!");
	        }
	        
	        setDiscoverableMode(false);    	
	        
	          // Now open our communication streams.
	          inputStream = connection.openInputStream();
	          if (inputStream != null) {
	            log("Server obtained InputStream to client");
	          }
	          
	          outputStream = connection.openOutputStream();
	          if (outputStream != null) {
	            log("Server obtained OutputStream to client");
	          }
	        	          
	          worker = null;
	          // The streams are open before 104 is sent, so the game's handler can send data or
	          // call waitForData at once.
	          game.handleBluetoothEvent(104);
	        
	    } catch (Exception e) {
	      worker = null;
	      
	      // disconnect sets reportErrors back to true before it closes the notifier, so a server
	      // that is shut down on purpose reports nothing, while a failure during hosting reaches
	      // handleBluetoothError.
	      if (!reportErrors) {
	        game.handleBluetoothError(e);
	      }
	    }    
    }
    
    // Clears worker on every path, including the search and services stages, so the next
    // startStage is accepted.
    worker = null;
  }
  
  /**
   * Reads one frame: a 4-byte big-endian length, decoded by DataInputStream.readInt, followed by
   * exactly that many payload bytes. For example, prefix bytes 00 00 00 05 give a length of 5, and
   * the payload loop reads until five bytes have been collected.
   */
  private byte[] readPacket() throws IOException {
	  byte readBuffer[] = new byte[4];
	  DataInputStream dis = null;
	  int count = -1;
	  
	  // IS open?
	    if ( inputStream != null ) {
	      log("readData: Reading data...");
	        try {
	          // Read the 4-byte length prefix, retrying once on end of stream.
	    	 if ((count = inputStream.read(readBuffer)) == -1) {
	    		 // When the first read reports end of stream a second read is made, and the stream
	    		 // is treated as closed only if that read also returns -1.
	    		 count = inputStream.read(readBuffer);
	    	 }
	    	 // The prefix may arrive over several reads.
	    	 while (count > 0 && count < 4) {
	    		 // count is the number of prefix bytes already in readBuffer; each read fills the
	    		 // rest starting at offset count, so a prefix that arrives as 1 byte and then 3
	    		 // bytes is reassembled in place.
	    		 int n = inputStream.read(readBuffer, count, 4 - count);
	    		 if (n == -1) {
	    			 throw new IOException("EOF reached inside packet length");
	    		 }
	    		 count += n;
	    	 }
	          
	          if (count != -1) {
	            dis = new DataInputStream( new ByteArrayInputStream(readBuffer) );
	        
	            try {
	          
	            	int length = dis.readInt();
	            	// Negative lengths are rejected before any buffer is sized from them.
	            	if (length < 0) {
	            		throw new IOException("invalid packet length " + length);
	            	}
	            	
	            	// Collect the payload as it arrives rather than allocating it up front.
	            	ByteArrayOutputStream bytesIn = new ByteArrayOutputStream();
	            	// The chunk is at most 1024 bytes, so a large announced length does not
	            	// allocate a matching buffer up front; bytesIn grows only as bytes actually
	            	// arrive. For a length of 3000, the reads take at most 1024, 1024 and 952
	            	// bytes.
	            	byte[] chunk = new byte[Math.min(length, 1024)];
	            	int remaining = length;
	            	while (remaining > 0) {
	            		int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
	            		if (n == -1) {
	            			throw new IOException("EOF reached inside packet");
	            		}
	            		bytesIn.write(chunk, 0, n);
	            		remaining -= n;
	            	}
	            	
	            	return bytesIn.toByteArray();
	            	
	            } catch(Exception e) {
                // Any failure here, including end of stream inside the payload, is rethrown as an
                // IOException, so run() handles every read failure the same way.
                throw new IOException("readData: " + e.toString());
	            }
	          } else {
	            // We reached end of stream.
	            log("readData: EOF reached.");
	            throw new IOException("readData: EOF reached on InputStream");
	          }
	        } catch(IOException e) {
	          throw e;
	        }
	    } else {
          throw new IOException("readData: InputStream is not open, cannot read data.");
	    }
  }
  
  /**
   * Enqueue some data for sending.
   * 
   * @param data The byte array to send.
   */
  public final void send(byte[] data) {
	  // Returns at once. The bytes are copied into a Packet and written later by the sender
	  // thread, so the caller may reuse the array.
	  sendQueue.enqueue(data);
  }
  
  /**
   * Send data back to the outputStream.
   * 
   * @param data Array of bytes to send.
   */
  private void writeData(byte[] data) {
    // Frames the data exactly as readPacket expects: a 4-byte big-endian length followed by the
    // bytes, built in memory and written in one call. For example, the two bytes AB CD go out as
    // 00 00 00 02 AB CD. Failures are only logged, and the packet is not retried.
    if (outputStream!=null) {
          ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytesOut);
          
          try {
              out.writeInt(data.length);
              out.write(data);
            log("writeData: Writing "+data.length+" bytes...");
            outputStream.write(bytesOut.toByteArray());
            outputStream.flush();
            
          } catch (IOException e) {
            log("writeData: "+e.toString());
          }
          
    } else {
      log("writeData: OutputStream is not open, cannot write data.");
    }
  }
  
  /**
   * Search for nearby devices.
   */
  private void startInquiry() {
    // Clear vectors and start the inquiry.
    foundDevices = new Vector();
    // Each inquiry starts with fresh vectors, so device indexes from an earlier search are no
    // longer valid.
    serviceRecords = new Vector();
    foundNames = new Vector();
    
    if (discoveryAgent!=null) {
      try {
        // Returns without waiting; GIAC finds devices in general discoverable mode, and results
        // come back through this object's listener methods.
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC,this);
        
      } catch (BluetoothStateException e) {
        game.handleBluetoothError(e);
        }
      
    } else {
      log("searchDevices Error: discoveryAgent is null");
 
    }
  }
  
  /**
   * The indexOf check drops repeated reports of the same device. foundNames stays index-aligned
   * with foundDevices only if useNames is not changed during a search.
   */
  public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
	    // Only phones (major device class 0x200) are accepted.
	    if ((foundDevices.indexOf(remoteDevice)==-1) && (deviceClass.getMajorDeviceClass()==0x200)) {
	      log("deviceDiscovered: device found!");
	      foundDevices.addElement(remoteDevice);
	      
	      if ( this.useNames ) {
			  String name = null;
			  try {
				  // The false argument lets the stack return a name it already knows instead of
				  // always asking the remote device.
				  name = remoteDevice.getFriendlyName(false);
			  } catch (Exception e) {
				  name = "Unknown";
			  }
			  foundNames.addElement(name);
	      }
	    }
  }
  
  public final void inquiryCompleted(int discType) {
    // A normally completed inquiry with no accepted device becomes event 101; any other code,
    // including INQUIRY_COMPLETED when devices were found, is passed on unchanged.
    if (discType==DiscoveryListener.INQUIRY_COMPLETED && foundDevices.size()==0) {
      game.handleBluetoothEvent(101);
      
    } else {
      game.handleBluetoothEvent(discType);
    }
  }
  
  private void searchServices(int deviceIndex) {
    // Determine which UUID to search for.
    serviceUuids[0] = serviceUuid;
    // searchIds is rebuilt for every search, sized by the device count, and holds an id only at
    // the searched index.
    searchIds = new int[foundDevices.size()];
    
    // Start the service search on inquired device.
    if (foundDevices.size() > deviceIndex) {
      RemoteDevice remoteDevice = (RemoteDevice) foundDevices.elementAt(deviceIndex);
      try {
        // A null attribute set requests only the default attributes, which include the protocol
        // descriptor list that the connect stage parses.
        searchIds[deviceIndex] = discoveryAgent.searchServices(null,serviceUuids,remoteDevice,this);
        
      } catch (BluetoothStateException e) {
        game.handleBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_ERROR);
        searchIds[deviceIndex] = -1;
      }

    } else {
      log("searchServices: Invalid device index");
      game.handleBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_ERROR);
    }
  }
  
  /**
   * Records accumulate across calls, and across searches of different devices, until startInquiry
   * or disconnect replaces the vector.
   */
  public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
    log("servicesDiscovered: Service found... ("+transId+")");
    
    for (int i=0;i<servRecord.length;i++) {
      serviceRecords.addElement(servRecord[i]);
    }
  }
  
  public final void serviceSearchCompleted(int transId, int respCode) {
    // The raw response code, such as SERVICE_SEARCH_COMPLETED or SERVICE_SEARCH_NO_RECORDS, is
    // passed on unchanged.
    game.handleBluetoothEvent(respCode);
  }
  
  public final void startSearch() {
    asServer = false;
    startStage(STATE_SEARCH);
  }

  /**
   * Cancels whatever discovery the current state names. state is not reset here, so it still
   * reflects the last stage that was started.
   */
  private void cancelSearch() {
    synchronized(this) {
      if (state == STATE_SEARCH) {
        discoveryAgent.cancelInquiry(this);
      
      } else if (state == STATE_SERVICES && searchIds != null) {
        for (int i=0;i<searchIds.length;i++) {
          discoveryAgent.cancelServiceSearch(searchIds[i]);
        }
      }
    }
  }
  
  /**
   * Order matters. The queue and flags are reset first, then discovery is cancelled while
   * searchIds is still set, then the streams, connection and notifier are closed, which ends any
   * blocked read or acceptAndOpen on the worker thread. After that the local device is fetched
   * again and made discoverable, and the game is told 105 or 103 depending on the role held before
   * the reset.
   */
  public final void disconnect() {
    synchronized(this) {
    	boolean wasServer = asServer;
    	sendQueue.clear();
    	
      searchDeviceIndex = -1;
      worker = null;
      asServer = false;
      foundDevices = new Vector();
      serviceRecords = new Vector();
      reportErrors = true;
      

      // Must run before searchIds is cleared, because it reads the ids it cancels.
      cancelSearch();
      searchIds = null;
      setDiscoverableMode(false);
      
      try {if (inputStream!=null) inputStream.close(); inputStream=null;} catch (IOException e) {}
      try {if (outputStream!=null) outputStream.close(); outputStream=null;} catch (IOException e) {}
      try {if (connection!=null) connection.close(); connection=null;} catch (IOException e) {}
      try {if (serverNotifier!=null) serverNotifier.close(); serverNotifier=null;} catch (IOException e) {}

      try {
        localDevice = null;
        discoveryAgent = null;
        System.gc();
        
        localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        discoveryAgent = localDevice.getDiscoveryAgent();
          
      } catch (BluetoothStateException e2) {
        log("disconnect: " + e2.toString());
      }
      
      // The event is reported only when all three closes succeeded and nulled their fields; a
      // close that throws leaves its field set, and no event is sent.
      if ((inputStream==null) && (outputStream==null) && (connection==null)) {
        log("disconnect: Disconnected");
        
        if (game!=null) {
          if (wasServer) game.handleBluetoothEvent(105);
          else game.handleBluetoothEvent(103);
        }
      }
    }
  }
  
  public final void startServer() {
	  // Together these flags make server failures reach handleBluetoothError and make a broken
	  // read loop report 106.
	  asServer = true;
	  reportErrors = false;
	  startStage(STATE_SERVER);
  }
	
  /**
  * Enter receive-only data mode.
  */
  public final void waitForData() {
	  // Starts the read loop on the worker thread. It is refused if another stage's worker is
	  // still set, and it must follow a stage that opened inputStream, otherwise the first read
	  // throws and the loop ends at once.
	  log("waitForData()");
	  startStage(STATE_WAIT_DATA);
  }
  
  public final int getDeviceCount() {
    return foundDevices.size();
  }
  
  /**
   * Returns null for an out-of-range index or a failed name lookup instead of throwing.
   */
  public final String getDeviceName(int index) {
    try {
		if ( this.useNames ) {
			return (String) foundNames.elementAt(index);
					
		} else {
		    return ((RemoteDevice) foundDevices.elementAt(index)).getFriendlyName(false);
		}
    } catch (Exception e) {
      return null;
    }
  }
  
  public final void connectToDevice(int deviceIndex) {
    try {
      // The services stage reads searchDeviceIndex on the worker thread, so the index is set
      // before that thread starts.
      searchDeviceIndex = deviceIndex;
      startStage(STATE_SERVICES);
    } catch (Exception e) {
      
    }
  }
  
  public final void connect() {
    // Tries the service records collected so far; with none, it reports SERVICE_SEARCH_NO_RECORDS.
    startStage(STATE_CONNECT);
  }
  
  private void log(String message) {
    if (debugLog) System.out.println(message);
  }
  
  
  
  // ******************************************************************************
    
  private static final class Packet {  
    public byte data[] = null; 
    
  	/**
  	 * Copies the array, so later changes by the caller do not alter a queued packet.
  	 */
  	Packet(byte[] data) {
  		this.data = new byte[data.length];
  		
  		for(int i=0;i<data.length;i++) {
  			this.data[i] = data[i];
  		}
  	}
  }
  
  // ******************************************************************************
  
  private final class SendQueue implements Runnable {
	  /**
	   * The thread that owns this queue. run() keeps looping only while this field still refers to
	   * it, so clearing or replacing the field stops the loop after its current pass.
	   */
	  private Thread sender = null;
	
	  private Vector queue = new Vector();
	  
	  /**
	   * Begin sending messages.
	   */
	  private void startSender() {
	    if (sender==null) {
	      sender = new Thread(this);
	      sender.start();
	    }
	  }
	  
	  /**
	   * Clear the queue.
	   */
	  public final void clear() {
		  // Setting sender to null makes the running loop exit at its next check, and lets the
		  // next enqueue start a new thread.
		  sender = null;
		  queue.removeAllElements();
	  }
	  
	  /**
	   * Queue a message for sending.
	   * 
	   * @param data Message contents.
	   */
	  public final void enqueue(byte[] data) {
	    this.queue.addElement(new Packet(data));
	    // A sender thread is started only for the first packet after construction or after clear.
	    if (sender == null) this.startSender();
	  }
	  
	  /**
	   * Sender thread.
	   */
	  public final void run() {
	    try {
	      Thread currentThread = Thread.currentThread();
	      while (this.sender == currentThread) {
	        if (this.queue.size() > 0) {
	          // Packets are written first-in first-out, one per pass, with a 50 ms pause after
	          // each and a 100 ms poll while the queue is empty.
	          Packet packet = (Packet) this.queue.firstElement();
	          this.queue.removeElementAt(0);

	          // writeData belongs to the enclosing manager, so each packet goes to whatever
	          // outputStream is current at write time; with no stream open, the packet is logged
	          // and dropped.
	          writeData(packet.data);
	          
	          // Wait for a bit (50ms).
	            try {Thread.sleep(50);} catch (Exception e) {}
	        } else {
	          // Nothing to send right now, try again in a while.
	            try {Thread.sleep(100);} catch (Exception e) {}
	        }
	      }
	    } catch (Exception e) {}
	  }
	  
  }
  
  
}
