/*
 * Shared numeric constants for the ESA protocol, inherited by the classes that implement this
 * interface: the UDP port, 16-bit message IDs, ID ranges, and mode and command codes. Each request
 * ID is its response ID plus 1. ESA_RSP_ERROR has no request; it is the reply that ESAFactory
 * turns into ESAException.
 */
package jalmera.io.esa;

public interface ESAConstants {

    // General Constants.

    public static final int ESA_PORT                            = 62018;

    // Messages.

    public static final int ESA_RSP_ERROR                       = 0x0010;

    /**
     * Ping and the ident, properties, label, name and icon responses are decoded into their own
     * chunk classes by ESAFactory.readMessage.
     */
    public static final int ESA_RSP_PING                        = 0x0020;
    public static final int ESA_REQ_PING                        = 0x0021;

    public static final int ESA_RSP_IDENT                       = 0x0100;
    public static final int ESA_REQ_IDENT                       = 0x0101;

    public static final int ESA_RSP_PROPERTIES                  = 0x0110;
    public static final int ESA_REQ_PROPERTIES                  = 0x0111;

    public static final int ESA_RSP_LABEL                       = 0x0120;
    public static final int ESA_REQ_LABEL                       = 0x0121;
    public static final int ESA_RSP_NAME                        = 0x0124;
    public static final int ESA_REQ_NAME                        = 0x0125;
    public static final int ESA_RSP_ICON                        = 0x0128;
    public static final int ESA_REQ_ICON                        = 0x0129;

    public static final int ESA_RSP_DEVLOG                      = 0x0400;
    public static final int ESA_REQ_DEVLOG                      = 0x0401;

    /**
     * ESAConnection checks these IPLoad response IDs after each reboot, dump or load request.
     */
    public static final int IPLOAD_RSP_REBOOT                   = 0x1000;
    public static final int IPLOAD_REQ_REBOOT                   = 0x1001;

    public static final int IPLOAD_RSP_DUMP                     = 0x1100;
    public static final int IPLOAD_REQ_DUMP                     = 0x1101;

    /**
     * A load is one WRITE_SETUP, then WRITE_BLOCK messages, then one VERIFY_DATA or VERIFY_FILE.
     */
    public static final int IPLOAD_RSP_WRITE_SETUP              = 0x1200;
    public static final int IPLOAD_REQ_WRITE_SETUP              = 0x1201;
    public static final int IPLOAD_RSP_WRITE_BLOCK              = 0x1210;
    public static final int IPLOAD_REQ_WRITE_BLOCK              = 0x1211;
    public static final int IPLOAD_RSP_VERIFY_DATA              = 0x1220;
    public static final int IPLOAD_REQ_VERIFY_DATA              = 0x1221;
    public static final int IPLOAD_RSP_VERIFY_FILE              = 0x1228;
    public static final int IPLOAD_REQ_VERIFY_FILE              = 0x1229;

    // Streaming Messages.

    public static final int ESA_MSGID_STREAMING_FIRST           = 0x2000;
    /**
     * Inclusive range. readMessage has no branch for these IDs, so they decode as a plain ESAChunk
     * after an Undecoded message line is printed.
     */
    public static final int ESA_MSGID_STREAMING_LAST            = 0x2FFF;

    /**
     * Has the same value as ESA_MSGID_STREAMING_FIRST, the first ID of the streaming range.
     */
    public static final int ESA_MSGID_LOG_PACKET                = 0x2000;

    // Private Messages.

    public static final int ESA_MSGID_PRIVATE_FIRST             = 0x4000;
    public static final int ESA_MSGID_PRIVATE_LAST              = 0x4FFF;

    // Firmware Modes.

    public static final int ESA_FIRMWARE_MODE_UPDATE            = 0x0000;
    /**
     * Firmware modes use UPDATE 0 and APPLICATION 1, while the IPLoad boot modes below use the
     * opposite values.
     */
    public static final int ESA_FIRMWARE_MODE_APPLICATION       = 0x0001;

    // IPLoad Boot Modes.

    public static final int IPLOAD_BOOTAREA_DEFAULT             = 0x0000;

    /**
     * These are the two modes execReboot accepts.
     */
    public static final int IPLOAD_BOOTMODE_APPLICATION         = 0x0000;
    public static final int IPLOAD_BOOTMODE_UPDATE              = 0x0001;

    // ESA log commands.

    public static final int ESA_LOGCMD_START                    = 1;
    public static final int ESA_LOGCMD_POSITION                 = 2;
    public static final int ESA_LOGCMD_KEEPALIVE                = 8;
    public static final int ESA_LOGCMD_STOP                     = 9;

    // ESA log options

    public static final int ESA_LOGOPT_JUMPIN                   = 0x0001;
    public static final int ESA_LOGOPT_HISTORY                  = 0x0002;




} // interface:ESAConstants
