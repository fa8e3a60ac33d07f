/*
 * Manages one device link over TCP or UDP, or over the onboard CAN bus for type 94. It queues
 * outgoing commands, sends them with a minimum gap, and passes incoming data to feedback matchers.
 * The constructor parses the string settings and builds EvroToFeedBack entries from "fb" XML
 * elements. openSocket connects on a new thread, queues the initial command, then starts
 * registerForFeedback and runQueue. Reading runs as a chain of executor tasks: each task reads one
 * batch and then resubmits itself. Several threads share the flags connected, stopped, listening
 * and queueRunning, and the lastSuccess deadline that the keep-alive task watches.
 */
package com.alterel.android;

import android.content.Context;
import android.util.Log;

import com.evroto.can.CanBus;
import com.evroto.can.CanDataCallback;
import com.evroto.platform.Platform;
import com.evroto.platform.SystemTimeChangeCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EvroToDevice {
	
	/**
	 * Deadline in epoch seconds, pushed to now+20 by each received terminator, each TCP connect
	 * and each send while maintainConnection is 1. The keep-alive task reopens the socket once the
	 * clock passes it.
	 */
	public long lastSuccess = 0;
	/**
	 * Commands waiting to be sent. runQueue removes the head only after a "true" result or when
	 * the item is too old, so a failed command stays first in line.
	 */
	LinkedBlockingQueue<EvroToQueueItem> queue = new LinkedBlockingQueue<EvroToQueueItem>();
	/**
	 * True while a read pass is active, so a second registerForFeedback call does nothing until
	 * that pass clears it.
	 */
	boolean listening = false;
	boolean connected = false;
	boolean useEncryption = false;
	boolean useMac = false;
	String encryptionKey = "";
	boolean sendProcessorInitialCMD = false;
	int indirectserver  = -1;
	int indirectserverroutecommands  = -1;
	String indirectProcessorID = "0";
	/**
	 * Gap in seconds added to the send time to get nextCommandAllowed. For example, 0.5 gives 500
	 * ms. With 0, the next command is allowed at once.
	 */
	double minimumDelayBetweenCommands = 0;
	/**
	 * Reset to -1 when a type 99 TCP link is closed.
	 */
	int SEQNR;
	
	Thread thread = null;
	/**
	 * Set by closeSocket and cleared by a successful open. While it is set, read passes and the
	 * keep-alive task do not continue.
	 */
	boolean stopped = false;
	// Set when the keep-alive task ended because the device was stopped; a later connection starts
	// it again.
	boolean keepAliveEnded = false;
	/**
	 * True while a runQueue thread is draining the queue. addToQueue uses it to avoid starting a
	 * second runner.
	 */
	boolean queueRunning = false;
	/**
	 * Allows only one pending delayed retry at a time.
	 */
	boolean retryInProgress = false;
	
	
	String ID;
	LinkedList<EvroToFeedBack> feedback;
	String ip, port;
	GlobalVariables appState;
	/**
	 * 1 selects UDP. Any other udpEnabled value selects TCP.
	 */
	int udp = 0;
	int disconnect = 0;
	int maintainConnection = 0;
	String initialCMD = "";
	/**
	 * Earliest time the next command may go out. sendData returns "delay" before it.
	 */
	Calendar nextCommandAllowed;
	/**
	 * Holds escape text until the constructor replaces it with the converted characters. The
	 * reader compares only its first character.
	 */
	String lineTerminator = "\\x0D";
	char sentinel = (char)0xFFFF;
	/**
	 * Stays 10 unless the readDelay argument parses as an integer.
	 */
	int readCharDelay = 10;
	Socket socket;
	DataOutputStream outToServer;
    DatagramSocket datagramSocket;
	/**
	 * Reset to "-1" when a type 99 TCP link is closed.
	 */
	String processorSessionID = "-1";
	
	/**
	 * Stays -100 when rev is empty or not numeric. In that case no type-specific branch applies.
	 */
	int type = -100;
	
	/**
	 * One Timer thread that runs the keep-alive checks one after another.
	 */
	public ReschedulableTimer rescheduleTimer = new ReschedulableTimer();
	
	public Runnable keepAliveTask = new ScheduleTask();
	public class ScheduleTask implements Runnable {
		@Override
		public void run() {
	        // Whole seconds, the same unit as lastSuccess.
	        long currentTime = System.currentTimeMillis()/1000;
			
	        if (stopped){
	        	Log.d("EvroToDevice", "> task stopped!");
	        	keepAliveEnded = true;
	        	return; // This will not reschedule the task
	        }
	        
	        
	        // no response? reopen socket
	        if (lastSuccess < currentTime) {
	        	// Example: a reply at t=100 sets lastSuccess to 120. A check at t=120 does nothing
	        	// because 120 < 120 is false. The check at t=130 marks the link down and reopens
	        	// it.
	        	connected = false;
		        if (!stopped){
	        		openSocket("rescheduleTimer");
		        }
	        }
	        
	        // Reschedules even after a reopen, so the check repeats every 10 seconds until stopped
	        // is seen.
	        rescheduleTimer.schedule(keepAliveTask, 10000);
		}
	}
	
	/**
	 * Flag arguments count as set only when they equal "1". Numeric arguments that are empty or
	 * fail to parse keep their field defaults.
	 */
	public EvroToDevice (Context context, NodeList triggers, String id, String rev, String ipAddress, String tcpPort, String ipAddressRemote, String tcpPortRemote, String udpEnabled, String disconnectEnabled, String maintainConnectionEnabled, String initialCommand, String lineTerm, String readDelay, String indirectServer, String indirectserverrouteCommand, String idProcessor) {
		ID = id;
		initialCMD = initialCommand;
		indirectProcessorID = idProcessor;
		 
		String data;
		String usesPatternMatch, storeInLabel, storeInNumber;
		feedback = new LinkedList<EvroToFeedBack>();
		
		Log.d("EvroToDevice","> new EvroToDevice | ip: "+ipAddress+" | port: "+tcpPort);
		// The context must be the GlobalVariables application object, or this cast throws
		// ClassCastException.
		appState = (GlobalVariables) context;
		// Starting at now lets the first command go out without a wait.
		nextCommandAllowed = Calendar.getInstance();

		// remoteAccess picks the remote address and port pair instead of the local pair.
		if (appState.remoteAccess) {
			ip = ipAddressRemote;
			port = tcpPortRemote;
		}
		else {
			ip = ipAddress;
			port = tcpPort;
		}
		
		if (udpEnabled.equals("1")) {
			udp = 1;
		}
		else udp = 0;
		
		if (disconnectEnabled.equals("1")) {
			disconnect = 1;
		}
		
		// On a parse failure the stack trace is printed and readCharDelay keeps 10.
		if (!readDelay.equals("")) {
			try {
				readCharDelay = Integer.parseInt(readDelay);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// On a parse failure indirectserver keeps -1.
		if (!indirectServer.equals("")) {
			try {
				indirectserver = Integer.parseInt(indirectServer);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (!indirectserverrouteCommand.equals("")) {
			try {
				indirectserverroutecommands = Integer.parseInt(indirectserverrouteCommand);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		// An empty lineTerm falls back to the same escape text as the field's initial value.
		if (!lineTerm.equals("")) {
			lineTerminator = appState.convertCharData(lineTerm);
		}
		else {
			lineTerminator = appState.convertCharData("\\x0D");
		}
		Node node;
        // Only element children named "fb", in any letter case, become feedback entries. They keep
        // document order, which is the order checkFeedBack is called in.
        for (int i = 0; i < triggers.getLength(); i++) {
            node = triggers.item(i); //get item
            if (node.getNodeType() == Node.ELEMENT_NODE && "fb".equalsIgnoreCase(node.getNodeName())) {

                Element element = (Element) triggers.item(i);
                data = element.getAttribute("data");
                usesPatternMatch = element.getAttribute("ft");
                storeInLabel = element.getAttribute("fl");
                storeInNumber = element.getAttribute("fn");
                
                NodeList actionList = triggers.item(i).getChildNodes();

                // The "fn" attribute goes into the number argument and "fl" into the label
                // argument, matching the constructor's parameter order.
                EvroToFeedBack newFeedback = new EvroToFeedBack(context,id, rev, data,usesPatternMatch,storeInNumber, storeInLabel, lineTerminator);
                newFeedback.addActions(actionList);
                feedback.add(newFeedback);
            }
        }

		if (!rev.equals("")) {
				
				try {
	                type = Integer.parseInt(rev); //get device type
	                
	                // these device types get a catch-all feedback entry
					if (type == 14) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 3) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 2) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 99) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 13) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 21) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 94) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}
					else if (type == 98) {
						EvroToFeedBack newFeedback = new EvroToFeedBack(context, id, rev, "\ufffd%$^\ufffd%$", "", "", "", lineTerm);
						feedback.add(newFeedback);
					}					
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}
		
		// Keep-alive applies only to TCP. A UDP device with the flag set keeps maintainConnection
		// at 0, so it also gets no delayed retries.
		if (maintainConnectionEnabled.equals("1") && udp == 0) {
			maintainConnection = 1;
			rescheduleTimer.schedule(keepAliveTask, 10000); // first schedule in 10 sec
		}

		// notify us on CAN data if we are TSI1CAN
		if (type == 94) {
			Log.d("EvroToDevice", "> registering CAN data callback");
			// Each CAN data string goes to every feedback entry with index 0 and its UTF-8 bytes.
			// This does not depend on any socket being open.
			CanBus.registerDataCallback(new CanDataCallback() {
				@Override
				public void onData(String data) {
					for (int i = 0; i < feedback.size(); i++) {
						feedback.get(i).checkFeedBack(data, 0, data.getBytes(StandardCharsets.UTF_8));
					}
				}
			});
		}

		// reset nextCommandAllowed whenever the system time changes
		Platform.registerSystemTimeChangeCallback(new SystemTimeChangeCallback() {
			@Override
			public void onSystemTimeChange() {
				// Without this reset, moving the clock backwards would leave nextCommandAllowed
				// far in the future. sendData would then return "delay" until the clock caught up.
				nextCommandAllowed = Calendar.getInstance();
			}
		});
	}
	
	/**
	 * Submits one read pass and returns at once. The pass does nothing unless the link is
	 * connected, not stopped and no other pass is listening, so calling this before openSocket
	 * succeeds has no effect.
	 */
	public void registerForFeedback() {
		
		if (stopped){
			return;
		}
		
		
		// This Thread is never started itself. The executor calls its run method.
		thread = new Thread() {			
			@Override
			public void run() {
				
				try {
					if (!listening && connected && !stopped) {
						listening = true;
						if (udp != 1) {
							// ISO-8859-1 maps each byte to one char from 0 to 255, so raw byte
							// values reach the terminator compare and the feedback entries
							// unchanged.
							BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-1"));
							StringBuilder output = new StringBuilder();
				            int in;
				            char currentInputChar = 0;
				            while ((in = reader.read()) != -1) {
	
				                currentInputChar = (char)in;
				            	output.append(currentInputChar);

				            	if (lineTerminator.charAt(0) == currentInputChar) // always use first char only
				            	{
					            	// Any complete record proves the link is alive, so the
					            	// keep-alive deadline moves to 20 seconds ahead.
					            	lastSuccess = (System.currentTimeMillis()/1000)+20;

						            String outputData = output.toString();
						            // Each record keeps its terminator character at the end and
						            // starts a fresh buffer.
						            output = new StringBuilder();
				            		
				            		for (int i = 0; i < feedback.size(); i++) {
				            			if (!outputData.equals("") && feedback.get(i) != null) {
					                		feedback.get(i).checkFeedBack(outputData, i,null);
				            			}
				                	}
				            		
	                                // When nothing more is buffered, this pass ends and a new one
	                                // wraps the same socket stream. Because ready() is false, the
	                                // old reader holds no unread characters.
	                                if (!reader.ready()) {
	                                	 listening = false;
	                                	 registerForFeedback();
	                                	 return;
	                                }
				            	}
				            }
				            

				            // At end of stream, any text without a terminator is still delivered
				            // before the next pass is submitted.
				            String outputData = output.toString();
				            
				            for (int i = 0; i < feedback.size(); i++) {
			            			if (!outputData.equals("") && feedback.get(i) != null) {
				                		feedback.get(i).checkFeedBack(outputData, i,null);
			            			}
			                	}
				            
				            
	                        listening = false;
	                        registerForFeedback();
		                    
						}
	                    else {
	
	            			// receive truncates datagrams longer than 1500 bytes to the buffer
	            			// size.
	            			byte[] receiveData = new byte[1500];
	            			DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
	    					datagramSocket.receive(packet);
	    					String data = new String(receiveData, 0, packet.getLength());
	    					
	    					// The exact received bytes go to feedback next to the decoded string,
	    					// since the string uses the platform default charset.
	    					byte[] copyBuffer = Arrays.copyOf(receiveData, packet.getLength());
	
							if (!data.equals("null")) {

					            for (int i = 0; i < feedback.size(); i++) {
				            			if (!data.equals("") && feedback.get(i) != null) {
					                		feedback.get(i).checkFeedBack(data, i,copyBuffer);
				            			}
				                	}
					            
					            
		                        listening = false;
		                        registerForFeedback();
							}
							else 
							{
								 // A "null" payload ends the chain without resubmitting. No more
								 // UDP reads happen until registerForFeedback is called again, as
								 // openSocket does.
								 listening = false;
							}
						 
	                    }
				}
	            } catch (IOException e) {
	        		System.out.println("DPDBG IO Exception when reading feedback");
	        		e.printStackTrace();
	        		// The chain stops here. The link reopens only through the keep-alive check or
	        		// when a later send returns "false".
	        		listening = false;
	        		connected = false;	        		
	            } catch (Exception e) {
					e.printStackTrace();
	        		listening = false;
	        		connected = false;
				}
			}	
			
		};

		appState.executor.execute(thread);
		
		
	}
	
	public void closeSocket(){  
		// Set first so the keep-alive task and read passes stop instead of reopening or rereading.
		stopped = true;
		if (udp == 1) {
			// The UDP socket is closed only when isConnected() is false. The shown code binds it
			// to a local port and never calls connect on it.
			if (datagramSocket != null && !datagramSocket.isConnected()){  
				connected = false;
				try {                    
					datagramSocket.close();
					datagramSocket = null;
				} catch (Exception e) {
					e.printStackTrace();
				}                   
	        }
		}
		else {
			try {           
				
	            if (socket != null && outToServer != null){  
	            	if (type == 99) {
						processorSessionID = "-1";
						SEQNR = -1;
					}
	            	connected = false;
	            	// Closing the socket makes a read blocked in the feedback pass throw, and that
	            	// clears listening.
	            	socket.close();
	            	outToServer.close(); 

	            	outToServer = null;
	            	socket = null;
	            	  
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}    
		}
	}
	
	
	
	
	/**
	 * Each retry gets its own Timer and fires after 20 seconds. If the connect fails again, its
	 * handler calls back here after the flag was cleared, so retries repeat about every 20
	 * seconds.
	 */
	public void retrySocketWithDelay() {		
	       if (!retryInProgress && !appState.shuttingDown) {
	    	   retryInProgress = true;
	    	   (new Timer()).schedule(new TimerTask() {
	    		    @Override
	    		    public void run() {
	    		    	try {
							openSocket(" retrySocketWithDelay()");
							// openSocket only starts a thread, so the flag is cleared before that
							// connection attempt finishes.
							retryInProgress = false;
	    		    	} catch (Exception e) {
							e.printStackTrace();
						}

	    		    }
	    		}, 20000);
	       }
	}
	/**
	 * Always returns true because the work runs on a new thread. The outcome shows up only in
	 * connected and the follow-up calls.
	 */
	public boolean openSocket(String debugReason) {
		    	new Thread(new Runnable() {
		    		
		                @Override
		                public void run() {
		    	if (udp == 1) { //UDP
	        		try {
	        			if (datagramSocket == null) {

		        			// The socket binds a local port equal to the configured port and is
		        			// reused on later calls.
		        			datagramSocket = new DatagramSocket(Integer.parseInt(port));
	        			}
		        		
		        			// A socket kept from before is marked connected again, as after a
		        			// failed send.
		        			if (datagramSocket != null){
			        			connected = true;
			        			stopped = false;
			        	   
			        			if (initialCMD != null) {
			        				// Type 99 never has its initial command queued.
			        				if (type == 99 )
			        				{
			
			        				}
			        				else if (!initialCMD.equals("")) {
			        					// The item is stamped with the current second, so runQueue
			        					// sends it instead of discarding it as older than 10
			        					// seconds.
			        					queue.add(new EvroToQueueItem(new EvroToAction(1,initialCMD,"0",ID,"0","0","0","0",0,-1,"",0,0,0,0) , System.currentTimeMillis()/1000));
			        				}
			        			}

			        			
			        			// The reader starts before the queue is drained, so replies to the
			        			// initial command are caught.
			        			registerForFeedback();
			        			runQueue();
	        				}
	        		} catch (SocketException e) {
	        			connected = false;
	        			e.printStackTrace();
	        			System.out.println("DPDBG socket exception");
	        		}
	    		}
		    	else { //TCP
		    		try {

		    			// Closing the previous socket ends any read pass still blocked on it.
		    			if (socket != null) {
		    				socket.close(); 
		    				socket = null;
		    			}
		    			socket = new Socket(); 
	    				SocketAddress socketAddress;
	    				
	    				// A bad port is caught here and leaves the socket unconnected.
	    				// getOutputStream then throws, and the IOException branch below handles
	    				// it.
	    				try {
							socketAddress = new InetSocketAddress(ip, Integer.parseInt(port));
							// Waits at most 3 seconds for the connection. A timeout lands in the
							// SocketTimeoutException branch.
							socket.connect(socketAddress, 3000);
	    				} catch (NumberFormatException e) {
							e.printStackTrace();
						}
	        			
	        		
	        			if (socket != null){  
		    				outToServer = new DataOutputStream(socket.getOutputStream());
		        				connected = true;
		    	    			stopped = false;
		    	    			
							if (initialCMD != null) {
		        				if (type == 99)
		        				{
		
		        				}
		        				else if (!initialCMD.equals(""))
		        					queue.add(new EvroToQueueItem(new EvroToAction(1,initialCMD,"0",ID,"0","0","0","0",0,-1,"",0,0,0,0) , System.currentTimeMillis()/1000));
		        				
		        			}

		        			if (maintainConnection == 1) {
		        				lastSuccess = (System.currentTimeMillis()/1000)+20; // set lastSuccess to 20 seconds into the future
		        				// Restarts the keep-alive chain only if it ended on stopped. A
		        				// chain that is still running must not get a second one.
		        				if (keepAliveEnded) {
		        					keepAliveEnded = false;
		        					rescheduleTimer.schedule(keepAliveTask, 10000);
		        				}
		        			}
		        			registerForFeedback();
		        			runQueue();
		        		
	        			} 

	        		} catch (ConnectException e) {
						Log.w("EvroToDevice", "> [" + ID + "] " + e);
	        			connected = false;
	        			if (maintainConnection == 1) {
	        				retrySocketWithDelay();
	        			}
					} catch (NumberFormatException e) {
	        			Log.w("EvroToDevice", "> [" + ID + "] " + e);
						connected = false;
						if (maintainConnection == 1) {
	        				retrySocketWithDelay();
	        			}
					} catch (UnknownHostException e) {
	        			Log.w("EvroToDevice", "> [" + ID + "] " + e);
						connected = false;
						if (maintainConnection == 1) {
	        				retrySocketWithDelay();
	        			}
					} catch (SocketTimeoutException e) {
	        			Log.w("EvroToDevice", "> [" + ID + "] " + e);
						connected = false;
						if (maintainConnection == 1) {
	        				retrySocketWithDelay();
	        			}
	        		} catch (IOException e) {
	        			Log.w("EvroToDevice", "> [" + ID + "] " + e);
	        			connected = false;
	        			if (maintainConnection == 1) {
	        				retrySocketWithDelay();
	        			}
	        		}
		    	}
		}
	    }).start();
	    
	      	return true;
	    	
	}
	
	public void addToQueue(EvroToQueueItem queueItem) {

	   try {
		    queue.add(queueItem);
		    if (!queueRunning)
		    {
		    	// The flag is set before the runner thread starts, so two quick calls do not start
		    	// two runners.
		    	queueRunning = true;
		        runQueue();
		    }
       } catch (Exception e) {
			e.printStackTrace();
		}
	        
	}
	
	/**
	 * Sends queued items in order on the executor until the queue is empty or a send reports the
	 * device disconnected.
	 */
	public void runQueue() { 	
		Thread thread = new Thread() {			
			@Override
			public void run() 
			{
				queueRunning = true;
				boolean cancelled = false;
				while ((cancelled == false) && (queue.size() > 0)) {
					EvroToQueueItem queueItem = queue.peek();
					
					if (queueItem != null) {
						try {
							if (queueItem.action != null) {
					        	  
								// Items older than 10 seconds are dropped. With timestamp 1000,
								// now=1010 sends it (1000 >= 1000), while now=1011 removes it
								// (1000 >= 1001 is false).
								if ((queueItem.timestamp) >= (System.currentTimeMillis()/1000)-10) {
									String queueSendResult = sendData(queueItem.action);
									// On "delay" or "null" the item stays at the head, and the
									// loop tries it again right away.
									if (queueSendResult.equals("true")) // success
									{
										queue.poll();
									}
									else if (queueSendResult.equals("false")) // device disconnected
									{
										// The item stays queued. openSocket's thread calls
										// runQueue again after reconnecting.
										cancelled = true;
										openSocket("Returned = false");
									}
								}
								else // command timed out
								{
									queue.remove(queueItem);
								}
							}
			       	  	} catch (Exception e) {
			       	  		System.out.println("DPDBG runQueue exception");
							e.printStackTrace();
						}
					}
				}

				queueRunning = false;
			}	
		};

		appState.executor.execute(thread);
	}
    
	
	/**
	 * Returns a status string rather than throwing. The codes are listed before the final return.
	 */
	public String sendData(EvroToAction action){
		boolean useOnboardCanInterface = false;

		// The onboard CAN path is used only for type 94 when the hardware is present and the app
		// prefers it.
		if (type == 94 && Platform.hasCanInterface() && appState.preferOnboardCan) {
			useOnboardCanInterface = true;
		}

		if (useOnboardCanInterface) {
			// Marking the link connected lets the CAN path pass the later connection check without
			// any socket.
			connected = true;
		}

		// Clears the pause for any device type once a CAN interface exists, before the pause check
		// below.
		if (Platform.hasCanInterface()) {
			appState.paused = false;
		}

		Log.d("EvroToDevice", "> sending command: "+action.command+" | we are a TSI1CAN: "+(type == 94)+" | preferOnboardCan: "+appState.preferOnboardCan+" | useOnboardCanInterface: "+useOnboardCanInterface);

		// The rate limit is checked before everything else, so a waiting command returns "delay"
		// even when paused.
		if (nextCommandAllowed.after(Calendar.getInstance())){			
			Log.d("EvroToDevice", "> returning delay");
			return "delay";
		}
				
		if (appState != null && !appState.paused && appState.devices != null && appState.devices.size() != 0 && action != null && action.command != null) {
			String cmd = action.command;
			
			if (type == 99) {
				cmd = "{"+cmd+"}";
			}
			// Unescaping XML runs first, then variable substitution, then character conversion.
			// Escape text brought in by variables is therefore converted too.
			String actionData = StringEscapeUtils.unescapeXml(cmd);
    		actionData = appState.replaceVariables(actionData, action);
    		actionData = appState.convertCharData(actionData);
    	           
	    	if (!connected) {
	    		Log.w("EvroToDevice", "> device not connected");
	    		return "false";
	    	}

	    		Calendar nextCommand = Calendar.getInstance();	    		
	    		try {
	    			// Sets the next allowed time before the write. The UDP and TCP paths set it
	    			// again after writing, so the gap counts from the end of the send.
	    			nextCommand.setTimeInMillis(nextCommand.getTimeInMillis() + (long)(minimumDelayBetweenCommands * 1000));
	    			nextCommandAllowed = nextCommand;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    			
	    		if (useOnboardCanInterface) {
	    			// The CAN path sends action.command as given, without the unescape, variable
	    			// and conversion steps applied to actionData.
	    			CanBus.send(action.command);

	    			sendFollowupCanCommands(action.command);
	    		}
	    		else if (udp == 1)
	                {		
			    		   try {
			    				   if (!connected) {
			    				   		System.out.println("Returning false - not connected!");
			    				   		return "false";
			    				   }
								

								InetAddress address = InetAddress.getByName(ip);
								int number = actionData.length();

								byte[] byteArray = new byte[number];

								for (int i = 0; i < number; i++) {
									// The cast keeps the low 8 bits, so chars 0 to 255 become the
									// same byte values, as with the ISO-8859-1 reader. For
									// example, U+00E9 is sent as 0xE9.
									byteArray[i] = (byte) actionData.charAt(i);
								}
								

								// Initialize a datagram packet with data and address
								DatagramPacket packet = new DatagramPacket(byteArray, byteArray.length, address, Integer.parseInt(port));
								
								datagramSocket.send(packet);
								
								System.out.println("sending UDP data! to "+ip+" port "+port);
			        			
			        			nextCommand = Calendar.getInstance();
			    					try {
			    						nextCommand.setTimeInMillis(nextCommand.getTimeInMillis() + (long)(minimumDelayBetweenCommands * 1000));
			    						nextCommandAllowed = nextCommand;
			    					} catch (Exception e) {
			    						e.printStackTrace();
			    					}

							} catch (SocketException e) {
				                connected = false;
								e.printStackTrace();
								return "false";
				            } catch (IOException e) {
				                connected = false;
			                	e.printStackTrace();
			                	return "false";
				            }  catch (NullPointerException e) {
				            	connected = false;
			                	e.printStackTrace();
			                	return "false";
				            } catch (NumberFormatException e) {
				                connected = false;
			                	e.printStackTrace();
			                	return "false";
			                } catch (Exception e) {
			                	connected = false;
			                	return "false";
							}
	                }
	    		else //TCP
	    		{
	    			
		    		try {
		                if (!connected) {
		                	return "false";
		                }

						if (appState.devices != null && appState.devices.size() != 0) {
							if (type == 99) {
								String lastChar = actionData.substring(actionData.length()-1, actionData.length());
								lastChar.equals("\r");
								// Type 99 commands are wrapped by ProcessorSecurity using this
								// device's key and state before being written.
								actionData = ProcessorSecurity.generateMessage(this.encryptionKey, actionData,this);
							}
						}
						// writeBytes also sends only the low byte of each char.
						outToServer.writeBytes(actionData);
						outToServer.flush();	

		
	            			nextCommand = Calendar.getInstance();
	            			
	            			try {
	    						nextCommand.setTimeInMillis(nextCommand.getTimeInMillis() + (long)(minimumDelayBetweenCommands * 1000));
	    						nextCommandAllowed = nextCommand;
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
				
		                
	                } catch (NumberFormatException e) {
	                	connected = false;
	                	e.printStackTrace();
	                	return "false";
	            	} catch (IOException e) {
	                	connected = false;
	                	e.printStackTrace();
	                	return "false";
		            }  catch (NullPointerException e) {
		            	connected = false;
	                	e.printStackTrace();
	                	return "false";
		            } catch (Exception e) {
		                connected = false;
	                	return "false";
					}
	            			
	    		}
	    		
	    		if (disconnect==1) {
	    			
	            	// closeSocket sets stopped and marks the link down. Without
	            	// maintainConnection, the next send returns "false", and runQueue then calls
	            	// openSocket.
	            	closeSocket();
		        if (maintainConnection == 1) {    			
	    			openSocket("Maintain == 1");
		        }
	    			
	            }
	    		
	    		if (maintainConnection == 1) {
    				lastSuccess = (System.currentTimeMillis()/1000)+20; // every time we send data, set lastSuccess to 20 seconds into the future 
    			}
		
		//returns:
		//true = success
		//false = not connected
		//null = appState, device list or action missing
		//delay = next command not yet allowed
		
		return "true";
		}
		else
		{
			Log.w("EvroToDevice", "> aborting command due to one of: appState null: "+(appState == null)+" | appState.paused: "+appState.paused+" | no devices: "+ (appState.devices == null || appState.devices.size() == 0) +" | action null: " + (action == null)+" | command null: "+(action.command == null));
			// Clearing connected makes the next send after an abort return "false", which leads
			// runQueue to reopen the link.
			connected = false;
			return "null";
		}
	}

	/**
	 * Does nothing when a processor is present. Otherwise, after 50 ms, it asks for levels related
	 * to the area of a matching CAN command.
	 */
	private void sendFollowupCanCommands(String command) {
		// wait for 50ms, then send event 0x12 (request scene levels)
		if (appState.processorPresent) {
			return;
		}

		(new Timer()).schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("Device", "> sending followup commands");
				// Matches the prefix "3E8#", four hex digits of area, four of channel, then 02 or
				// 03. Example: "3E8#000A000502" gives area "000A" and channel "0005", and
				// "3E8#000A000512" is sent.
				Pattern pattern = Pattern.compile("^3E8#([\\dA-Fa-f]{4})([\\dA-Fa-f]{4})(?:02|03)(?:[\\dA-Fa-f]{0,4})");
				Matcher matcher = pattern.matcher(command);
				if (matcher.find()) {
					String area = matcher.group(1);
					String channel = matcher.group(2);

					// Channel "0000" targets the whole area. Scene channels are gathered from
					// gauges with function 5 and labels with functions 1, 3, 4, 5, 6 or 11 in that
					// area. The set keeps each scene once.
					if (channel.equals("0000")) {
						int areaInteger = Integer.parseInt(area, 16);
						Set<Integer> scenes = new HashSet<>();

						// gauges
						ArrayList<EvroToGaugeWrapper> gauges = appState.projectGauges;
						for (int i = 0; i < gauges.size(); i++) {
							EvroToGaugeWrapper gauge = gauges.get(i);
							if (Utils.getiLightArea(gauge) == areaInteger && gauge.iLightFunction == 5) {
								scenes.add(Utils.getiLightSceneChannel(gauge));
							}
						}

						// labels
						ArrayList<EvroToTextView> labels = appState.projectLabels;
						for (int i = 0; i < labels.size(); i++) {
							EvroToTextView label = labels.get(i);
							Integer[] functions = {1, 3, 4, 5, 6, 11};
							if (Utils.getiLightArea(label) == areaInteger && Arrays.asList(functions).contains(label.iLightFunction)) {
								scenes.add(Utils.getiLightSceneChannel(label));
							}
						}

						int[] sceneArray = scenes.stream().mapToInt(Integer::intValue).toArray();
						for (int i = 0; i < sceneArray.length; i++) {
							int scene = sceneArray[i];

							String sceneHex = Utils.toTwoHexBytes(scene);
							Log.d("Device", "> requesting levels for area " + area + " and channel " + sceneHex);
							CanBus.send("3E8#" + area + sceneHex + "12");

							try {
								// Spaces the per-scene requests 20 ms apart instead of sending
								// them in one burst.
								Thread.sleep(20);
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
						}
					} else {
						Log.d("Device", "> requesting levels for area "+area+" and channel " + channel);
						CanBus.send("3E8#" + area + channel + "12");
					}
				}
			}
		}, 50);
	}

	/**
	 * A TimerTask can be scheduled only once, so each schedule call wraps the runnable in a new
	 * task on the same timer thread. The task field is read when the task fires, so it runs the
	 * runnable from the most recent call.
	 */
	class ReschedulableTimer extends Timer {
		private Runnable task;    
		private TimerTask timerTask;
		public void schedule(Runnable runnable,long delay) {        
			this.task = runnable;
			this.timerTask = new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			};
			super.schedule(timerTask, delay);
		}
	}

}
