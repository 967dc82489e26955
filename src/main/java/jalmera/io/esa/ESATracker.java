/*
 * Finds ESA devices on the local network by sending an IDENT request over UDP and collecting IDENT
 * responses. The no-argument enumHosts takes the up, non-loopback, broadcast-capable interface
 * addresses from getScanList and runs the private enumHosts once per address, with every run
 * appending to one shared list. The string variant resolves a name and runs it once against that
 * single address. Within a run, a reply on the bound scan channel either counts as reachable at
 * once or triggers a direct re-send from a second channel, and only an answer there marks the
 * device reachable. retrieveIdent is a separate blocking path that asks one address and returns
 * the first valid reply.
 */
package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESAIdentRspChunk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

// ESA device scan (network search / identification) API

public class ESATracker implements ESAConstants
{

    // tracker timeouts (in milliseconds)
    private static final int SCAN_TIMEOUT_MS = 250;                 // wait for responses to a scan
    /**
     * SCAN_TIMEOUT_MS bounds each selector wait in a scan, while this value is the socket timeout
     * for each single receive call in retrieveIdent.
     */
    private static final int PING_TIMEOUT_MS = 100;                 // wait for a single address IDENT response

    /**
     * Pairs an interface with one of its addresses, so an interface carrying two broadcast-capable
     * addresses yields two entries and two scans.
     */
    public static class ScanEntry
    {
        public ScanEntry(NetworkInterface netIface, InterfaceAddress intAddr)
        {
            networkInterface = netIface; interfaceAddress = intAddr;
        }
        public NetworkInterface networkInterface;
        public InterfaceAddress interfaceAddress;
    }

    /**
     * Returns an empty array rather than null when enumeration throws, because the IOException is
     * caught and the collected entries are still converted.
     */
    private static ScanEntry[] getScanList()
    {
        Vector <ScanEntry> scanList = new Vector<ScanEntry>();
        try
        {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements())
            {
                NetworkInterface iface = ifaces.nextElement();
                if( (iface == null) || iface.isLoopback() || !iface.isUp() ) continue;
                List<InterfaceAddress> addresses = iface.getInterfaceAddresses();
                for(InterfaceAddress address: addresses) // for each InterfaceAddress
                {
                    if(address == null) continue;
                    InetAddress addrIf = address.getAddress();
                    if(addrIf == null) continue;
                    // getBroadcast yields null for IPv6 addresses, so in practice only IPv4
                    // addresses reach the list.
                    InetAddress addrBc = address.getBroadcast();
                    // only addresses with a broadcast address can be scanned
                    if(addrBc == null) continue;
                    scanList.add(new ScanEntry(iface, address));
                }
            }
        }
        catch(IOException ex) { ex.printStackTrace(); }
        ScanEntry[] scanArray = new ScanEntry[scanList.size()];
        scanList.toArray(scanArray);
        return scanArray;
    }

    private static ESAUnitID createUnitID(InetAddress remoteAddress, ESAIdentRspChunk esaResp)
    {
        byte[] unitID = esaResp.getUnitID();
        if( (unitID == null) || (unitID.length == 0) )
        {
            // construct unique ID using network address
            byte[] addressBytes = remoteAddress.getAddress();
            unitID = new byte[1 + addressBytes.length];
            unitID[0] = 4;
            System.arraycopy(addressBytes, 0, unitID, 1, addressBytes.length);
        }
        // ESAUnitID compares by array content, so the same device answering on the scan and the
        // check channel yields equal keys for probeList.
        return new ESAUnitID(unitID);
    }

    private static void logIdent(ESAIdent esaIdent)
    {
        String msgSuffix = "";
        if(!esaIdent.reachable) msgSuffix = " (unreachable)";
        System.out.println(esaIdent.unitID.toString() + " at " + esaIdent.remoteAddress + msgSuffix);
    }

    /**
     * Uses scanEntry when it is non-null (broadcast from that interface address) and scanAddress
     * only when it is null. Every parsed IDENT reply is appended to identList, so a device that
     * answers twice appears twice; exceptions are printed and swallowed, keeping whatever arrived
     * before them.
     */
    private static void enumHosts(Vector<ESAIdent> identList, ScanEntry scanEntry, InetAddress scanAddress)
    {
        DatagramChannel scanChannel  = null;
        DatagramChannel checkChannel = null;
        Selector selector = null; // created later
        Hashtable<ESAUnitID, ESAIdent> probeList = new Hashtable<ESAUnitID, ESAIdent>();
        try
        {
            // 0 ----- open channels -----

            scanChannel  = DatagramChannel.open();
            scanChannel.socket().setBroadcast(true);
            scanChannel.configureBlocking(false);
            // Never bound explicitly; its first send binds it to an automatically assigned address
            // and port, so replies to the direct check arrive on a socket distinct from the scan
            // socket.
            checkChannel = DatagramChannel.open();
            checkChannel.configureBlocking(false);

            // 1 ----- select network interface address and scan (broadcast) address -----

            InetAddress scanSrcAddr  = null;
            InetSocketAddress scanDstAddr = null;
            if(scanEntry != null)
            {
                // scan on particular interface
                NetworkInterface iface = scanEntry.networkInterface;
                InterfaceAddress addr = scanEntry.interfaceAddress;
                System.out.println("Scan(interface, " + iface.getName() + "): " + addr);
                scanSrcAddr = addr.getAddress();
                // The subnet broadcast found by getScanList is not used; the destination is the
                // limited broadcast address, and the interface enters only through the source
                // address bound in step 2.
                byte[] bcastBytes = new byte[] { (byte)255, (byte)255, (byte)255, (byte)255 };
                scanDstAddr = new InetSocketAddress(InetAddress.getByAddress(bcastBytes), ESA_PORT);
            }
            else // (scanEntry == null)
            {
                // scan single address
                System.out.println("Scan(address): " + scanAddress);
                // A null address in InetSocketAddress means the wildcard address.
                scanSrcAddr = null; // autoselect source address
                scanDstAddr = new InetSocketAddress(scanAddress, ESA_PORT);
            }

            // 2 ----- bind scan socket to sender address obtained from interface list -----

            scanChannel.bind(new InetSocketAddress(scanSrcAddr, 0)); // (addr, autoselect port)

            // 3 ----- create selector and register scan and check sockets -----

            selector = Selector.open();
            // Both channels share one selector so a single loop serves scan replies and check
            // replies together.
            scanChannel.register(selector, SelectionKey.OP_READ);
            checkChannel.register(selector, SelectionKey.OP_READ);

            // 4 ----- send ESA IDENT over scan channel -----

            ESAChunk outChunk = new ESAChunk(ESA_REQ_IDENT);
            ByteBuffer outBuffer = ByteBuffer.allocate(1500);
            ESAFactory.writeDatagram(outBuffer, outChunk);
            // Moves position back to zero while keeping the limit writeDatagram left, so the whole
            // request is sent; the same buffer is rewound again for each check send and must stay
            // unchanged.
            outBuffer.rewind();
            // In non-blocking mode send returns 0 when the socket buffer has no room for the
            // datagram.
            int nBytes = scanChannel.send(outBuffer, scanDstAddr);
            if(nBytes <= 0) throw new IOException("Insufficient send buffer");

            // 5 ----- receive ESA responses -----

            ByteBuffer dataBuffer = ByteBuffer.allocate(1500);
            // The loop ends once 250 ms pass with no channel ready; each reply restarts the wait,
            // so a busy network lengthens the scan.
            while(selector.select(SCAN_TIMEOUT_MS) > 0)
            {
                Iterator<SelectionKey> keyIter = selector.selectedKeys().iterator();
                while(keyIter.hasNext())
                {
                    // get selection key
                    SelectionKey key = keyIter.next(); keyIter.remove();
                    SelectableChannel channel = key.channel();
                    if(channel == scanChannel)
                    {
                        dataBuffer.clear();
                        // Bytes of a datagram larger than the buffer's 1500 are silently
                        // discarded.
                        SocketAddress sourceSocket = scanChannel.receive(dataBuffer);
                        InetAddress remoteAddress = ((InetSocketAddress)sourceSocket).getAddress();
                        // Sets the limit to the received length and the position to zero so
                        // readDatagram sees only this datagram.
                        dataBuffer.flip();

                        // parse message
                        ESAChunk inChunk = null;
                        try { inChunk = ESAFactory.readDatagram(dataBuffer); }
                        catch(ESAException ex) { System.out.println(ex.getMessage()); continue; }
                        if( (inChunk == null) || !(inChunk instanceof ESAIdentRspChunk) ) continue;
                        ESAIdentRspChunk esaResp = (ESAIdentRspChunk)inChunk;

                        ESAUnitID unitID = createUnitID(remoteAddress, esaResp);
                        // a response from the scanned address itself counts as reachable without a check
                        boolean reachable = remoteAddress.equals(scanDstAddr.getAddress());

                        // create ESA identification object and supply basic properties
                        ESAIdent esaIdent = new ESAIdent();
                        esaIdent.unitID = unitID;
                        esaIdent.remoteAddress = remoteAddress;
                        // The interface address for a broadcast scan, or null for a single-address
                        // scan.
                        esaIdent.localAddress = scanSrcAddr;
                        esaIdent.reachable = reachable;
                        esaIdent.firmwareMode = esaResp.getFirmwareMode();
                        esaIdent.protocolVersion = esaResp.getProtocolVersion();
                        esaIdent.adminDialogID = esaResp.getAdminDialogID();
                        esaIdent.adminParam = esaResp.getAdminParam();
                        esaIdent.layoutDialogID = esaResp.getLayoutDialogID();
                        esaIdent.layoutParam = esaResp.getLayoutParam();

                        // add ESA identification to list
                        identList.add(esaIdent);

                        if(reachable)
                        {
                            // log confirmed reachable ESA
                            logIdent(esaIdent);
                        }
                        else
                        {
                            // ping remote ESA directly
                            probeList.put(unitID, esaIdent);
                            // (re-)send IDENT
                            outBuffer.rewind();
                            // Sent to the reply's source address and port from checkChannel, so
                            // the device's answer comes back through the checkChannel branch.
                            nBytes = checkChannel.send(outBuffer, sourceSocket);
                            // A failed send is only logged; the entry stays in probeList and is
                            // reported unreachable at the end.
                            if(nBytes <= 0) System.out.println("Error(check, " + unitID.toString() + "): Insufficient send buffer");
                        }

                    }
                    else if(channel == checkChannel)
                    {
                        dataBuffer.clear();
                        SocketAddress sourceSocket = checkChannel.receive(dataBuffer);
                        InetAddress remoteAddress = ((InetSocketAddress)sourceSocket).getAddress();
                        dataBuffer.flip();

                        // parse message
                        ESAChunk inChunk = null;
                        try { inChunk = ESAFactory.readDatagram(dataBuffer); }
                        catch(ESAException ex) { System.out.println(ex.getMessage()); continue; }
                        if( (inChunk == null) || !(inChunk instanceof ESAIdentRspChunk) ) continue;
                        ESAIdentRspChunk esaResp = (ESAIdentRspChunk)inChunk;

                        ESAUnitID unitID = createUnitID(remoteAddress, esaResp);
                        // Replies with no pending probe for their unit ID are ignored; a device
                        // without its own unit ID matches only when it answers from the same
                        // address, since its ID is derived from that address.
                        ESAIdent esaIdent = probeList.get(unitID);
                        if(esaIdent != null)
                        {
                            // if there was a pending probe with matching ESAUnitID, flag as reachable
                            esaIdent.reachable = true;
                            // remove from probeList
                            probeList.remove(unitID);
                            // log confirmed reachable ESA
                            logIdent(esaIdent);
                        }
                    }
                    else throw new IOException("Select returned invalid channel / selection key");
                }
            }
        }
        catch(IOException ex) { ex.printStackTrace(); }
        catch(ESAException ex) { ex.printStackTrace(); }
        finally
        {
            // This block also runs after an exception, so entries still waiting in probeList when
            // a scan is cut short are logged as unreachable after the selector and channels are
            // closed.
            if( (selector != null) && selector.isOpen() ) try { selector.close(); } catch(IOException ex) { ex.printStackTrace(); }
            if( (scanChannel  != null) && scanChannel.isOpen() ) try { scanChannel.close(); } catch(IOException ex) { ex.printStackTrace(); }
            if( (checkChannel != null) && checkChannel.isOpen() ) try { checkChannel.close(); } catch(IOException ex) { ex.printStackTrace(); }
            // all ESAs which did not reply to direct ping are unreachable
            Enumeration<ESAIdent> unreachables = probeList.elements();
            while(unreachables.hasMoreElements()) logIdent(unreachables.nextElement());
        }
    }

    // (broadcast) network scan with source addresses taken from local interface list
    public static ESAIdent[] enumHosts()
    {
        System.out.println("----- Network scan -----");
        ScanEntry[] scanList = getScanList();
        if(scanList == null) return new ESAIdent[0];
        Vector<ESAIdent> identList = new Vector<ESAIdent>();
        // Interfaces are scanned one after another, each lasting at least SCAN_TIMEOUT_MS, and a
        // device seen on two interfaces appears twice in the result.
        for(int i = 0; i < scanList.length; i++)
        {
            ScanEntry entry = scanList[i];
            enumHosts(identList, entry, null);
        }
        ESAIdent[] universe = new ESAIdent[identList.size()];
        identList.toArray(universe);
        return universe;
    }

    // scan single address
    public static ESAIdent[] enumHosts(String addrString)
    {
        System.out.println("----- Single address scan -----");
        Vector<ESAIdent> identList = new Vector<ESAIdent>();
        InetAddress scanAddr = null;
        // An unresolvable name yields null, whereas a resolved address with no replies yields an
        // empty array.
        try { scanAddr = InetAddress.getByName(addrString); }
        catch (UnknownHostException e) { return null; }
        ESAIdent[] universe = null;
        enumHosts(identList, null, scanAddr);
        universe = new ESAIdent[identList.size()];
        identList.toArray(universe);
        return universe;
    }

    // retrieve ESAIdent struct for single ESA without previous IDENT response
    public static ESAIdent retrieveIdent(InetAddress remoteAddress) 
    {
        DatagramSocket sock = null;
        try
        {
        	ByteBuffer dataBuffer = ByteBuffer.allocate(1500);
        	// Binds locally to ESA_PORT; if that port is already taken the constructor throws, the
        	// IOException handler prints it and the method returns null.
        	sock = new DatagramSocket(ESA_PORT);
        	
        	// send ESA IDENT
        	ESAFactory.writeDatagram(dataBuffer, new ESAChunk(ESA_REQ_IDENT));
        	// The packet length is the buffer's limit as writeDatagram left it.
        	DatagramPacket outPkt = new DatagramPacket(dataBuffer.array(), dataBuffer.limit());
        	outPkt.setAddress(remoteAddress);
        	outPkt.setPort(ESA_PORT);
        	// A failed send is only printed; the method still waits and then returns null on
        	// timeout.
        	try { sock.send(outPkt); } catch(IOException exc) { System.out.println(exc.getMessage()); }
        	// receive ESA responses
        	DatagramPacket inPkt = new DatagramPacket(dataBuffer.array(), dataBuffer.capacity());
        	// The timeout applies to each receive, so every invalid or non-IDENT datagram starts a
        	// fresh 100 ms wait and stray traffic can extend the total wait.
        	sock.setSoTimeout(PING_TIMEOUT_MS);
        	while(true)
        	{
        		// receive shrinks the packet length to the last datagram's size, so it is reset to
        		// let the next datagram use the whole array.
        		inPkt.setLength(dataBuffer.capacity()); // reset buffer length
        		try { sock.receive(inPkt); }
				catch (SocketTimeoutException e) { return null; } // network timeout
				catch (IOException exc) { System.out.println(exc.getMessage()); return null; }
        		// Limit plus rewind expose exactly the received bytes, which overwrote the request
        		// in the shared array after it was already sent.
        		dataBuffer.limit(inPkt.getLength());
        		dataBuffer.rewind();
        		// parse message
        		ESAChunk inChunk = null;
        		try { inChunk = ESAFactory.readDatagram(dataBuffer); }
        		catch(ESAException ex) { System.out.println(ex.getMessage()); continue; }
        		if( (inChunk == null) || !(inChunk instanceof ESAIdentRspChunk) ) continue;
        		ESAIdentRspChunk esaResp = (ESAIdentRspChunk)inChunk;
        		// create unique ESA ID
    			byte[] unitID = esaResp.getUnitID();
    			// Same address-based fallback as createUnitID, applied to the packet's sender
    			// address.
    			if( (unitID == null) || (unitID.length == 0) )
    			{
    				// construct unique ID using network address
    				byte[] addressBytes = inPkt.getAddress().getAddress();
    				unitID = new byte[1 + addressBytes.length];
    				unitID[0] = 4;
    				System.arraycopy(addressBytes, 0, unitID, 1, addressBytes.length);
    			}
    			ESAUnitID esaID = new ESAUnitID(unitID);
        		// create ESA identification object and supply basic properties
        		ESAIdent esaIdent = new ESAIdent();
        		esaIdent.unitID = esaID;
        		// The sender of the reply; any IDENT response arriving on the port is accepted, so
        		// it can differ from the requested address.
        		esaIdent.remoteAddress = inPkt.getAddress();
        		esaIdent.localAddress = null; // unbound socket
        		esaIdent.reachable = true; // we have a response
        		esaIdent.firmwareMode = esaResp.getFirmwareMode();
        		esaIdent.protocolVersion = esaResp.getProtocolVersion();
        		esaIdent.adminDialogID = esaResp.getAdminDialogID();
        		esaIdent.adminParam = esaResp.getAdminParam();
        		esaIdent.layoutDialogID = esaResp.getLayoutDialogID();
        		esaIdent.layoutParam = esaResp.getLayoutParam();
        		
        		// return ESA identification
        		return esaIdent;
        	}
	    }
	    catch(IOException ex) { ex.printStackTrace(); }
	    catch(ESAException ex) { ex.printStackTrace(); }
	    finally
	    {
	    	// Closing in finally releases ESA_PORT for the next call on every path.
	    	if(sock != null) sock.close();
	    }
        
	    // failed to retrieve ID
        return null;
    }
}
