/*
 * Talks to one target device over UDP, with one request datagram answered by one reply. open
 * creates a nonblocking DatagramChannel, binds it to a local address if one is given, connects it
 * to the target's ESA_PORT and registers it for reads with a Selector; close releases both. Every
 * public call builds a request chunk and passes it to exchange, which drains stale datagrams,
 * encodes into the shared buffer through ESAFactory, sends, waits and decodes the first reply. The
 * load methods send a write setup, then 1024-byte blocks, then a verify request, and report to an
 * ESALoadListener. open must come before any other call, and calls must not overlap because they
 * share one buffer and one selector.
 */
package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESAIconRspChunk;
import jalmera.io.esa.chunks.ESAIdentRspChunk;
import jalmera.io.esa.chunks.ESALabelRspChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;
import jalmera.io.esa.chunks.ESAPingReqChunk;
import jalmera.io.esa.chunks.ESAPingRspChunk;
import jalmera.io.esa.chunks.ESAPropertiesRspChunk;
import jalmera.io.esa.chunks.IPLDumpReqChunk;
import jalmera.io.esa.chunks.IPLDumpRspChunk;
import jalmera.io.esa.chunks.IPLRebootReqChunk;
import jalmera.io.esa.chunks.IPLVerifyDataReqChunk;
import jalmera.io.esa.chunks.IPLVerifyFileReqChunk;
import jalmera.io.esa.chunks.IPLWriteBlockReqChunk;
import jalmera.io.esa.chunks.IPLWriteSetupReqChunk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

//
//  A simple implementation of ESA and IPLoad using UDP datagrams.
//

public class ESAConnection implements ESAConstants {

    /**
     * Sends msg and returns the decoded reply. It throws ESAException when nothing arrives within
     * msTimeout milliseconds, when the reply fails to decode, or when the target answers with an
     * error message.
     */
    private ESAChunk exchange(ESAChunk msg, int msTimeout) throws IOException, ESAException {
        // Nonblocking poll before sending: a datagram already waiting, such as a late reply to an
        // earlier timed-out request, is read and discarded so it is not taken as the reply to msg.
        int i = nioSelector.selectNow();
        if ( i != 0 ) {
            Iterator<SelectionKey> iter = nioSelector.selectedKeys().iterator();
            while( iter.hasNext() ) {
                SelectionKey wk = iter.next();
                // Handled keys must leave the selected-key set. A key left there is not counted
                // again by the next select, which would then return 0 and report a timeout
                // although a datagram is waiting.
                iter.remove();

                // We flush a possibly badly queued datagram.
                if ( wk.channel() == datagramChannel ) {
                    datagramBuffer.clear();
                    datagramChannel.receive(datagramBuffer);
                }
            }
        }

        // writeDatagram clears the buffer and leaves its limit at the end of the encoded datagram.
        // rewind only resets the position to 0, so write sends exactly those bytes as one
        // datagram.
        ESAFactory.writeDatagram(datagramBuffer, msg);
        datagramBuffer.rewind();
        datagramChannel.write(datagramBuffer);

        // Blocks up to msTimeout milliseconds for a readable channel; a value of 0 would wait
        // without limit, as Selector.select(0) does.
        i = nioSelector.select(msTimeout);
        if ( i != 0 ) {
            Iterator<SelectionKey> iter = nioSelector.selectedKeys().iterator();
            while( iter.hasNext() ) {
                SelectionKey wk = iter.next();
                iter.remove();

                if ( wk.channel() == datagramChannel ) {
                    // receive stores one datagram and drops any bytes past the 1500-byte capacity;
                    // flip then sets the limit to the received length so readDatagram sees only
                    // this datagram.
                    datagramBuffer.clear();
                    datagramChannel.receive(datagramBuffer);
                    datagramBuffer.flip();
                    return ESAFactory.readDatagram(datagramBuffer);
                }
            }
        }

        // Reached when select returned 0 or no key belonged to the channel; code -1 makes the text
        // begin with API, following ESAException's formatting.
        throw new ESAException(-1, "Receive timeout ("+msg.getDecodedID()+
                ", timeout="+msTimeout+")");
    }

    /**
     * Requests size bytes at selector:address and prints them through ESATools.dump; a reply of
     * any other class gives an ESAException naming its ID.
     */
    private void dump(int selector, int address, int size) throws IOException, ESAException {
        final int timeout = 1000;

        ESAChunk rsv = exchange(new IPLDumpReqChunk(selector, address, size), timeout);
        if ( rsv instanceof IPLDumpRspChunk ) {
            IPLDumpRspChunk dmp = (IPLDumpRspChunk)rsv;
            byte[] data = dmp.getDumpBytes();
            ESATools.dump(data, 0, data.length);
            return;
        }

        throw new ESAException(-1, "[dump] Unexpected response 0x"+rsv.getHexMsgID());
    }


    /**
     * Writes data at selector:address as a setup message followed by blocks of at most 1024 bytes,
     * each acknowledged before the next is sent. For 2500 bytes the blocks hold 1024, 1024 and 452
     * bytes, at offsets 0, 1024 and 2048 and target addresses address, address+1024 and
     * address+2048. The listener sees progress 0, 1024, 2048 and 2500, and 3 packets are logged.
     * Empty data sends only the setup. The first failed exchange stops the load, and no block is
     * resent.
     */
    private void writeImage(byte[] data, int selector, int address, ESALoadListener listener) throws IOException {
        final int timeout = 1000;
        final int blockSize = 1024;

        final int size = data.length;

        int packets = 0;
        try {
            IPLWriteSetupReqChunk setup = new IPLWriteSetupReqChunk();
            setup.setSelector(selector);
            setup.setStartAddress(address);

            ESAChunk response = exchange(setup, timeout);
            // The target must acknowledge the setup before any block is sent; any other reply ID
            // aborts the load.
            if ( response.getMsgID() != IPLOAD_RSP_WRITE_SETUP )
            { throw new IOException("[writeImage] Unexpected response 0x" + response.getHexMsgID()); }

            // One chunk holds a reference to the whole image and is reused for every block; only
            // offset, address, count and the last flag change between sends. Count starts at 0 so
            // the first loop pass keeps offset 0 and the given address.
            IPLWriteBlockReqChunk block = new IPLWriteBlockReqChunk();
            block.setSelector(selector);
            block.setStartAddress(address);
            block.setImageBytes(data);
            block.setBlockOffset(0);
            block.setByteCount(0);

            int bcc = size;
            listener.loadCopyStarted(0, size);
            listener.loadCopyProgress(0);
            try {
                while ( bcc != 0 ) {
                    // Advances offset and target address by the previous block's count, so
                    // consecutive blocks are contiguous in the image and in target memory.
                    block.setBlockOffset(block.getBlockOffset()+block.getByteCount());
                    block.setStartAddress(block.getStartAddress()+block.getByteCount());
                    block.setByteCount( (bcc > blockSize) ? blockSize : bcc );

                    bcc -= block.getByteCount();

                    // Only the final block is flagged as last. bcc reaches exactly 0 because each
                    // count is at most the bytes still left.
                    if ( bcc == 0 )
                    { block.setLastBlockFlag(true); }

                    response = exchange(block, timeout);
                    if ( response.getMsgID() != IPLOAD_RSP_WRITE_BLOCK )
                    { throw new ESAException(-1, "[writeImage] Unexpected response 0x" + response.getHexMsgID()); }

                    listener.loadCopyProgress(size-bcc);
                    packets += 1;
                }
            }
            finally {
                // Runs even when a block fails, so a started progress display is always ended.
                listener.loadCopyEnded();
            }
        }
        catch(ESAException exc) {
            // ESAException becomes an IOException carrying its formatted text, while IOExceptions
            // from the channel pass through unchanged.
            throw new IOException(exc.getMessage());
        }

        String fmt = size + "(0x"+ ESATools.toIntHexString(size) +") bytes";
        listener.loadLog("Load finished, footprint "+fmt+", "+packets+" packets.");
    }


    // === ESA Connection Interface.

    private DatagramChannel datagramChannel;
    /**
     * One 1500-byte buffer serves every outgoing and incoming datagram, so each encoded request
     * must fit in it.
     */
    private ByteBuffer datagramBuffer;

    private Selector nioSelector;
    private SelectionKey nioSelectionKey;

    public ESAConnection() {
        datagramBuffer = ByteBuffer.allocate(1500);
    }

    public boolean isOpen() {
        // False before open and after close, since close sets the channel to null.
        return datagramChannel != null && datagramChannel.isOpen();
    }

    /**
     * With local null the channel is not bound explicitly and the system picks the local address
     * and port on connect; otherwise it binds to local with an ephemeral port, 0.
     */
    public void open(InetAddress remote, InetAddress local) throws IOException {
        datagramChannel = DatagramChannel.open();
        if ( local != null ) {
            datagramChannel.bind(new InetSocketAddress(local, 0));
        }

        // A channel must be nonblocking before it can register with a Selector.
        datagramChannel.configureBlocking(false);
        // Connecting fixes the peer, so write can be used and only datagrams from the remote
        // address and ESA_PORT are received.
        datagramChannel.connect(new InetSocketAddress(remote, ESA_PORT));

        nioSelector = Selector.open();
        nioSelectionKey = datagramChannel.register(nioSelector, SelectionKey.OP_READ);
    }

    public void open(InetAddress addr) throws IOException {
        open(addr, null);
    }

    public void close() throws IOException {
        // The nested finally blocks close the selector and then the channel, nulling both fields
        // even if a close throws. Calling close on a connection that was never opened, or is
        // already closed, does nothing.
        try {
            if ( nioSelector != null && nioSelector.isOpen() )
            { nioSelector.close(); }
        }
        finally {
            nioSelector = null;

            try {
                if ( datagramChannel != null && datagramChannel.isOpen() )
                { datagramChannel.close(); }
            }
            finally {
                datagramChannel = null;
            }
        }
    }

    /**
     * Shares its pattern with the other retrieve methods: one exchange with a 1000 ms timeout,
     * then the reply is returned cast to the expected class. Any other class raises an IOException
     * naming the ID. A timeout, error reply or decode failure raises an IOException prefixed
     * Exchange error.
     */
    public IPLDumpRspChunk retrieveDump(int selector, int address, int size) throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new IPLDumpReqChunk(selector, address, size), timeout);
            if ( rsv instanceof IPLDumpRspChunk ) {
                return (IPLDumpRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveDump] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveDump] Exchange error "+exc.getMessage());
        }
    }

    public ESAIdentRspChunk retrieveIdent() throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new ESAChunk(ESA_REQ_IDENT), timeout);
            if ( rsv instanceof ESAIdentRspChunk ) {
                return (ESAIdentRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveIdent] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveIdent] Exchange error "+exc.getMessage());
        }
    }

    public ESAPropertiesRspChunk retrieveProperties() throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new ESAChunk(ESA_REQ_PROPERTIES), timeout);
            if ( rsv instanceof ESAPropertiesRspChunk ) {
                return (ESAPropertiesRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveProperties] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveProperties] Exchange error "+exc.getMessage());
        }
    }

    public ESALabelRspChunk retrieveLabel() throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new ESAChunk(ESA_REQ_LABEL), timeout);
            if ( rsv instanceof ESALabelRspChunk ) {
                return (ESALabelRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveLabel] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveLabel] Exchange error "+exc.getMessage());
        }
    }

    public ESANameRspChunk retrieveName() throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new ESAChunk(ESA_REQ_NAME), timeout);
            if ( rsv instanceof ESANameRspChunk ) {
                return (ESANameRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveName] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveName] Exchange error "+exc.getMessage());
        }
    }

    public ESAIconRspChunk retrieveIcon() throws IOException {
        final int timeout = 1000;

        try {
            ESAChunk rsv = exchange(new ESAChunk(ESA_REQ_ICON), timeout);
            if ( rsv instanceof ESAIconRspChunk ) {
                return (ESAIconRspChunk)rsv;
            }
            else {
                throw new IOException("[retrieveIcon] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            throw new IOException("[retrieveIcon] Exchange error "+exc.getMessage());
        }
    }

    /**
     * Returns true on a ping reply and false on any ESAException, so a timeout and an error reply
     * from the target both read as false. A reply of another class still throws IOException.
     * timeout is in milliseconds.
     */
    public boolean execPing(int timeout) throws IOException {
        try {
            ESAChunk rsv = exchange(new ESAPingReqChunk(), timeout);
            if ( rsv instanceof ESAPingRspChunk ) {
                return true;
            }
            else {
                throw new IOException("[ping] Unexpected response 0x"+rsv.getHexMsgID());
            }
        }
        catch(ESAException exc) {
            return false;
        }
    }

    /**
     * Area and mode are checked before anything is sent: IPLOAD_BOOTAREA_DEFAULT is the only
     * accepted area, and IPLOAD_BOOTMODE_APPLICATION and IPLOAD_BOOTMODE_UPDATE are the accepted
     * modes. The log line goes to the listener before the request, so listener must not be null.
     * Any reply with ID IPLOAD_RSP_REBOOT counts as success.
     */
    public void execReboot(int area, int mode, ESALoadListener listener) throws IOException {
        final int timeout = 1000;

        String areaName = null;
        if ( area == IPLOAD_BOOTAREA_DEFAULT )
        { areaName = "default"; }

        if ( areaName == null )
        { throw new IOException("[rebootTarget] Invalid area " + area); }

        String modeName = null;
        if ( mode == IPLOAD_BOOTMODE_APPLICATION )
        { modeName = "regular boot"; }
        else if ( mode == IPLOAD_BOOTMODE_UPDATE )
        { modeName = "update mode"; }

        if ( modeName == null )
        { throw new IOException("[rebootTarget] Invalid mode " + mode); }

        listener.loadLog("Reboot from area '"+areaName+"' ("+modeName+").");

        try {
            ESAChunk rsv = exchange(new IPLRebootReqChunk(area, mode), timeout);
            if ( rsv.getMsgID() != IPLOAD_RSP_REBOOT )
            { throw new IOException("[rebootTarget] Unexpected response 0x"+rsv.getHexMsgID()); }
        }
        catch(ESAException exc) {
            throw new IOException(exc.getMessage());
        }
    }

    /**
     * Writes a file image and asks the target to verify it in place; the verify request carries
     * only selector and address. The size at byte offset 4 and the text field at offset 16, length
     * 32, are read only for the log line, and the whole array is written.
     */
    public void loadFileImage(byte[] data, int selector, int address, ESALoadListener listener) throws IOException {
        final int timeout = 1000;

        try {
            int fileSize = ESATools.readInt(data, 4);

            listener.loadLog("Loading file image, "+
                    ESATools.readStringField(data, 16, 32)+", "+fileSize+" bytes.");

            writeImage(data, selector, address, listener);

            listener.loadLog("Verifying memory region.");

            IPLVerifyFileReqChunk cfm = new IPLVerifyFileReqChunk();
            cfm.setSelector(selector);
            cfm.setStartAddress(address);

            // The verify timeout grows by 1 ms per 20 image bytes, so a 100000-byte image waits
            // 1000 + 5000 = 6000 ms.
            ESAChunk response = exchange(cfm, timeout + (data.length/20));
            if ( response.getMsgID() != IPLOAD_RSP_VERIFY_FILE )
            { throw new IOException("[verifyFile] Unexpected response 0x" + response.getHexMsgID()); }
        }
        catch(ESAException exc) {
            throw new IOException(exc.getMessage());
        }

        String where = selector+":"+ESATools.toIntHexString(address);

        listener.loadLog("File image copy to "+where+" successful.");
    }


    /**
     * Writes data, then sends its length and the CRC32 computed here over the whole array for the
     * target to check. It uses the same verify timeout rule as loadFileImage.
     */
    public void loadDataImage(byte[] data, int selector, int address, ESALoadListener listener) throws IOException {
        final int timeout = 1000;

        try {
            int size = data.length;

            listener.loadLog("Loading data image, "+size+" bytes.");
            writeImage(data, selector, address, listener);
            listener.loadLog("Verifying memory region.");

            IPLVerifyDataReqChunk cfm = new IPLVerifyDataReqChunk();
            cfm.setSelector(selector);
            cfm.setStartAddress(address);
            cfm.setImageLength(size);
            cfm.setImageCRC(ESATools.crc32(data, 0, size));

            ESAChunk response = exchange(cfm, timeout + (data.length/20));
            if ( response.getMsgID() != IPLOAD_RSP_VERIFY_DATA )
            { throw new IOException("[verifyData] Unexpected response 0x" + response.getHexMsgID()); }
        }
        catch(ESAException exc) {
            throw new IOException(exc.getMessage());
        }

        String where = selector+":"+ESATools.toIntHexString(address);

        listener.loadLog("Data image copy to "+where+" successful.");
    }


} // class:ESAConnection
