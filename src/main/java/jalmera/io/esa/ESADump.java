/*
 * Holds a dump's selector, start address and bytes; the array is stored and returned as given,
 * without copying.
 */
package jalmera.io.esa;

public class ESADump {

    private int selector;
    private int address;
    private byte[] dataBytes;

    public ESADump(int selector, int address, byte[] dataBytes) {
        this.selector = selector;
        this.address = address;
        this.dataBytes = dataBytes;
    }

    public int getSelector() {
        return selector;
    }

    public int getAddress() {
        return address;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

} // class:ESADump
