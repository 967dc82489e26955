/*
 * Fetches log lines from a device over an ESA link with two threads. A receive thread queues log
 * packets and receive errors. A command thread sends start, position and keepalive commands and
 * queues sync and link-state messages. Every thread hands items over through postLog into logList.
 * flushLog takes items off that queue in posting order: SyncMessage and LinkMessage update the
 * session and link fields, and each LogChunk goes to readLogChunk, which checks session, sequence
 * and line numbers before collecting lines for dumpLog to print. stop synchronizes on both thread
 * objects, so start must have run first.
 */
package jalmera.devlog;

import jalmera.io.esa.ESAConcurrentLink;
import jalmera.io.esa.ESAConstants;
import jalmera.io.esa.ESAException;
import jalmera.io.esa.chunks.ESAChunk;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class LogFetcher {
	/**
	 * Queued by the command thread; flushLog copies linkStatus into logLinkState and then calls
	 * stateChanged.
	 */
	private class LinkMessage {
		public int linkStatus;
		public LinkMessage(int status) { linkStatus = status; }
	};
	/**
	 * Carries the session ID just requested, or -1 after a failed command; flushLog stores it in
	 * logSessionID and resets logSequenceNum so the next matching chunk counts as the first.
	 */
	private class SyncMessage {
		public int sessionID;
		public SyncMessage(int newSessionID) { sessionID = newSessionID; }
	};
	private class LogChunk {
		public int msgID;
		public ByteBuffer byteBuffer;
		public LogChunk(int newMsgID, ByteBuffer newByteBuffer) {
			msgID = newMsgID;
			byteBuffer = newByteBuffer;
		}
	};
	
	
	private int logLinkState = LINKSTATE_DOWN;
	private boolean verboseMode = false;
	private boolean plainFlag = false;
	private ESAConcurrentLink esaLink;
	private Thread cmdThread;
	private Thread recvThread;
	private boolean cmdThreadStopRequest = false;
	private boolean recvThreadStopRequest = false;

	/**
	 * Holds String, LinkMessage, SyncMessage and LogChunk items; every add and remove locks the
	 * list itself.
	 */
	private LinkedList<Object> logList = new LinkedList<Object>();
	private int logSessionID =-1;
	private int logSequenceNum = -1;
	private boolean logLineValid = false;
	/**
	 * logLineNum and logLineText record the last accepted line; abortSession leaves them set, so a
	 * later start or position command can resume there and the repeated line can be recognised.
	 */
	private int logLineNum = -1;
	private String logLineText = null;

	
	/**
	 * The item is queued before logPosted runs, so an overriding logPosted that defers flushing
	 * still finds it.
	 */
	private void postLog(Object o) {
		synchronized (logList) {
			logList.add(o);
		}
		logPosted();
	}
	/**
	 * Received session IDs are 0..65535, so -1 makes readLogChunk drop every chunk until a new
	 * SyncMessage arrives. The interrupt cuts the command thread's sleep short; with logSessionID
	 * negative it sends POSITION next instead of a keepalive.
	 */
	private void abortSession() {
		logSessionID = -1;
		logSequenceNum = -1;
		logLineValid = false;
		cmdThread.interrupt();
	}
	/**
	 * A chunk holds a 16-bit session ID, a 16-bit sequence number, then entries made of a 16-bit
	 * line number, an 8-bit channel, an 8-bit length and that many bytes, each taken as one char.
	 */
	private void readLogChunk(ArrayList<LogLine> al, ByteBuffer bb) {
		int sessionID = bb.getShort() & 0x0ffff;
		int seqNumber = bb.getShort() & 0x0ffff;

		// Packet belongs to another session
		if (sessionID != logSessionID) {
			return;
		}
		
		// Packet arrived before sync
		if (logSequenceNum < 0) {
			logLineValid = false;
			if (verboseMode) {
				String txt = "[Fetcher] Start, sessionID=" + logSessionID;
				al.add(new LogLine(0, txt));
			}
		}
		
		// Otherwise: validate sequence number
		else if (seqNumber != ((logSequenceNum + 1) & 0x0ffff)) {
			String errorLine = "[Fetcher] Read: Sequence error, expected " + ((logSequenceNum + 1) & 0x0ffff) + ", got " + seqNumber;
			al.add(new LogLine(0, errorLine));
			abortSession();
			return;
		}

		logSequenceNum = seqNumber;
		
		// Read chunk payload
		while (bb.hasRemaining()) {
			int lineNumber = bb.getShort() & 0x0ffff;
			int channel = bb.get() & 0x0ff;
			int len = bb.get() & 0x0ff;
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<len; i++) {
				char c = (char) bb.get();
				sb.append(c);
			}
			String lineText = sb.toString();
			
			// First log line arrived
			if (!logLineValid) {
				logLineValid = true;
				
				// Resume logging
				if (logLineNum >= 0) {
					
					// Resume recognized, skip the already known line
					if ((lineNumber == logLineNum) && lineText.equals(logLineText)) {
						String txt = "[Fetcher] Read: Resume (successful position recovery)";
						al.add(new LogLine(0, txt));
						continue;
					}
					
					// Resume did not seem to work
					else {
						sb = new StringBuilder();
						for (int i=80; i>0; i--) {
							sb.append("-");
						}
						al.add(new LogLine(0, sb.toString()));
					}
				}
			}
			
			// Otherwise: validate line number
			else if (lineNumber != ((logLineNum + 1) & 0x0ffff)) {
				String errorLine = "[Fetcher] Read: Line error, expected " + ((logLineNum + 1) & 0x0ffff) + ", got " + lineNumber;
				al.add(new LogLine(0, errorLine));
				abortSession();
				return;
			}
			
			logLineNum = lineNumber;
			logLineText = lineText;
			
			al.add(new LogLine(channel, lineText));
		}
	}

	
	/**
	 * A fresh 1500-byte buffer is allocated for each message because it is queued and read later
	 * by flushLog. Only log-packet IDs are queued. Errors become text lines and the loop continues
	 * until the stop flag is seen.
	 */
	private class ReceiveThread extends Thread {
		public void run() {
			for (;;) {
				
				// Terminate thread on stop request
				synchronized (recvThread) {
					if (recvThreadStopRequest) {
						return;
					}
				}
				
				try {
					ByteBuffer bb = ByteBuffer.allocate(1500);
					int msgID = esaLink.receive(bb);
					if (msgID == ESAConstants.ESA_MSGID_LOG_PACKET) {
						postLog(new LogChunk(msgID, bb));
					}
				} catch (ESAException e) {
					postLog("[RX/ESA] " + e.getMessage());
				} catch (IOException e) {
					postLog("[RX/IO] " + e.getMessage());
				}
				
			}
		}
	}
	
	
	/**
	 * UNKNOWN follows an I/O error while the link was up; DOWN follows an ESA error or exit.
	 */
	static final int LINKSTATE_DOWN = 0;
	static final int LINKSTATE_UNKNOWN = 1;
	static final int LINKSTATE_UP = 2;

	
	/**
	 * sessionID counts up once per start or position command, so each new session gets an ID
	 * distinct from the last one.
	 */
	private class CommandThread extends Thread {
		int sessionID;

		// Sends a command packet (start=1, position=2, keepalive=8 or stop=9)
		private void sendCommand(int cmd) throws IOException, ESAException {
			int opt = 0;
			int commandSessionID = 0;
			int lineNumber = 0;
			
			// Position or start? => Set sessionID and line number field
			if (cmd == ESAConstants.ESA_LOGCMD_START || cmd == ESAConstants.ESA_LOGCMD_POSITION) {
				sessionID++;
				commandSessionID = sessionID;
				postLog(new SyncMessage(sessionID));
				
				// Lines already received: resume there, otherwise request history
				if (logLineNum >= 0) {
					lineNumber = logLineNum;
				} else {
					opt = ESAConstants.ESA_LOGOPT_HISTORY;
				}
			}
			
			if (verboseMode) {
				StringBuilder sb = new StringBuilder();
				sb.append("[CMD] Send cmd=").append(cmd);
				
				if (cmd == ESAConstants.ESA_LOGCMD_START) {
					sb.append("(start)");
				} else if (cmd == ESAConstants.ESA_LOGCMD_POSITION) {
					sb.append("(position)");
				} else if (cmd == ESAConstants.ESA_LOGCMD_KEEPALIVE) {
					sb.append("(keepAlive)");
				} else if (cmd == ESAConstants.ESA_LOGCMD_STOP) {
					sb.append("(stop)");
				}
				
				if (cmd == ESAConstants.ESA_LOGCMD_START || cmd == ESAConstants.ESA_LOGCMD_POSITION) {
					sb.append(", sessionID=").append(commandSessionID);
					if (opt == 0) {
						sb.append(", lineNum=").append(lineNumber);
					} else if (opt == ESAConstants.ESA_LOGOPT_JUMPIN) {
						sb.append(", jumpin");
					} else if (opt == ESAConstants.ESA_LOGOPT_HISTORY) {
						sb.append(", history");
					} else {
						sb.append(", opt=").append(opt);
					}
				}
				
				postLog(sb.toString());
			}
			
			// Initialize packet (command info block)
			ESAChunk cb = new ESAChunk(ESAConstants.ESA_REQ_DEVLOG) {
				private int cmdCode;
				private int cmdOpt;
				private int cmdSessionID;
				private int cmdLineNumber;
				
				@Override
				protected void writeBytes(ByteBuffer bb) throws ESAException {
					super.writeBytes(bb);
					bb.put((byte) cmdCode);
					bb.put((byte) cmdOpt);
					// Reserved
					bb.putShort((short) 0);
					bb.putShort((short) cmdSessionID);
					bb.putShort((short) cmdLineNumber);
				}
				
				public ESAChunk init(int newCmd, int newOpt, int newSessionID, int newLineNumber) {
					cmdCode = newCmd;
					cmdOpt = newOpt;
					cmdSessionID = newSessionID;
					cmdLineNumber = newLineNumber;
					return this;
				}
			}.init(cmd, opt, commandSessionID, lineNumber);
			
			// Send outgoing command packet and receive response
			ESAChunk out = esaLink.exchange(cb, 1000);
			
			// Unexpected response
			if (out.getMsgID() != ESAConstants.ESA_RSP_DEVLOG) {
				throw new ESAException(-1, "Unexpected response 0x" + out.getHexMsgID());
			}
		}
		
		public void run() {
			// Seeds the counter from the clock's low 8 bits, e.g. a reading ending in 0x34 gives
			// 52, so the first start uses 53.
			sessionID = ((int)System.currentTimeMillis()) & 255;
			int linkState = LINKSTATE_DOWN;
			
			for (;;) {
				
				synchronized (cmdThread) {
					if (cmdThreadStopRequest) {
						break;
					}
				}
				
				int cmd;
				
				// Link is down, send start command now.
				if (linkState == LINKSTATE_DOWN) {
					cmd = ESAConstants.ESA_LOGCMD_START;
					
				// Link is up, but we haven't synced on a sessionID,
				// set position on sessions sequence now.
				} else if (logSessionID < 0) {
					cmd = ESAConstants.ESA_LOGCMD_POSITION;
					
				// Link is up and synced, just send a keepalive
				} else {
					cmd = ESAConstants.ESA_LOGCMD_KEEPALIVE;
				}
				
				try {
					sendCommand(cmd);
					
					// Any successful exchange marks the link up, and only a change is posted.
					if (linkState != LINKSTATE_UP) {
						linkState = LINKSTATE_UP;
						postLog(new LinkMessage(linkState));
					}
					
				} catch (ESAException e) {
					// Link goes down
					if (logSessionID >= 0 && logSequenceNum >= 0 || verboseMode) {
						postLog("[CMD/ESA] " + e.getMessage());
					}
					postLog(new SyncMessage(-1));
					if (linkState != LINKSTATE_DOWN) {
						linkState = LINKSTATE_DOWN;
						postLog(new LinkMessage(linkState));
					}
				} catch (IOException e) {
					// Link state becomes unknown if it was up
					if (logSessionID >= 0 && logSequenceNum >= 0 || verboseMode) {
						postLog("[CMD/IO] " + e.getMessage());
					}
					postLog(new SyncMessage(-1));
					if (linkState == LINKSTATE_UP) {
						linkState = LINKSTATE_UNKNOWN;
						postLog(new LinkMessage(linkState));
					}
				}
				
				// Sleep a while before sending more commands
				try {
					// Polls every 5 s while up and 1 s otherwise. An interrupt from abortSession
					// or stop ends the sleep early, and the loop rechecks the stop flag.
					sleep((linkState == LINKSTATE_UP) ? 5000 : 1000);
				} catch (InterruptedException e) {
				}
			}
			
			// Send stop command at exit if we are connected
			if (linkState == LINKSTATE_UP) {
				try { sendCommand(ESAConstants.ESA_LOGCMD_STOP); }
				catch (IOException e) {}
				catch (ESAException e) {}
			}
			
			// Send a link-down message
			if (linkState != LINKSTATE_DOWN) {
				linkState = LINKSTATE_DOWN;
				postLog(new LinkMessage(linkState));
			}
		}
	}


	
	/**
	 * Uses ANSI prefixes: channel 0 gray, 1 green, 2 bold red, 3 bold yellow. Other channels and
	 * plain mode get no prefix and no reset code.
	 */
	void dumpLog(ArrayList<LogLine> logLines) {
		for (LogLine r : logLines) {
			String prefix = "";
			
			if (!plainFlag) {
				if (r.channel == 0) {
					prefix = "\u001b[90m";
				} else if (r.channel == 1) {
					prefix = "\u001b[32m";
				} else if (r.channel == 2) {
					prefix = "\u001b[1;31m";
				} else if (r.channel == 3) {
					prefix = "\u001b[1;33m";
				}
			}
			
			String suffix = (prefix.length() == 0) ? "" : "\u001b[0m";
			
			System.out.println(prefix + r.text + suffix);
		}
	}

	
	/**
	 * Synchronized, since both threads flush on their own when logPosted is not overridden; a
	 * second flush waits until the first has applied and printed all it took.
	 */
	synchronized void flushLog() {
		ArrayList<LogLine> logLines = new ArrayList<LogLine>();
		
		// Emptiness is checked outside the lock and only removal is locked. The lines are printed
		// once the whole queue is drained.
		while (!logList.isEmpty()) {
			Object r = null;
			synchronized (logList) {
				r = logList.removeFirst();
			}
			
			if (r instanceof String) {
				String s = (String) r;
				logLines.add(new LogLine(0, s));
			}
			
			else if (r instanceof LinkMessage) {
				LinkMessage lm = (LinkMessage) r;
				logLinkState = lm.linkStatus;
				stateChanged();
			}

			else if (r instanceof SyncMessage) {
				SyncMessage sm = (SyncMessage) r;
				logSessionID = sm.sessionID;
				logSequenceNum = -1;
			}
			
			else if (r instanceof LogChunk) {
				LogChunk lc = (LogChunk) r;
				readLogChunk(logLines, lc.byteBuffer);
			}
		}
		
		dumpLog(logLines);
	}
	
	
	/**
	 * Empty hook, called once per LinkMessage on whichever thread flushes.
	 */
	void stateChanged() {
	}
	
	
	/**
	 * Flushes right away on the posting thread; an override can defer flushing to another thread.
	 */
	void logPosted() {
		flushLog();
	}
	
	
	/**
	 * Opens the link immediately; no thread runs until start.
	 */
	public LogFetcher(InetAddress targetDevice, boolean verboseMode) throws IOException {
		this.verboseMode = verboseMode;
		
		esaLink = new ESAConcurrentLink();
		
		// Open a new concurrent link to the target device
		esaLink.open(targetDevice);
	}
	
	
	void startReceiveThread() {
		recvThread = new ReceiveThread();
		recvThread.start();
	}
	void startCommandThread() {
		cmdThread = new CommandThread();
		cmdThread.start();
	}
	
	ESAConcurrentLink getESALink() {
		return esaLink;
	}
	int getLinkState() {
		return logLinkState;
	}
	

	public void setPlainOutput() {
		plainFlag = true;
	}
	

	/**
	 * The receiver starts before the command sender, so it is already reading when the first START
	 * goes out.
	 */
	public void start() {
		// Start the receiver
		startReceiveThread();
		
		// Start the command sender
		startCommandThread();
	}
	

	/**
	 * The command thread stops first, so it can still send STOP and post link-down before the
	 * receiver stops and the link closes. An interrupted join only prints a stack trace and
	 * continues.
	 */
	public void stop() {
		// Stop command thread and wait for termination
		synchronized (cmdThread) {
			cmdThreadStopRequest = true;
		}
		cmdThread.interrupt();
		try {
			cmdThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Stop receive thread and wait for termination
		synchronized (recvThread) {
			recvThreadStopRequest = true;
		}
		recvThread.interrupt();
		try {
			recvThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Pull the plug
		try {
			esaLink.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
