// Example for the jalmera.io.esa and jalmera.devlog library calls that NetView itself never
// makes. Run it against a device (or stubs/EsaDevice.java) with the built jar:
//
//   java -cp target/netview-0.5.1.jar examples/EsaConsole.java log [-plain] [-verbose] ADDRESS
//   java -cp target/netview-0.5.1.jar examples/EsaConsole.java window [-verbose] ADDRESS
//   java -cp target/netview-0.5.1.jar examples/EsaConsole.java load ADDRESS FILE SELECTOR HEXADDRESS [-data]
//   java -cp target/netview-0.5.1.jar examples/EsaConsole.java dump ADDRESS SELECTOR HEXADDRESS SIZE

import jalmera.devlog.LogFetcher;
import jalmera.devlog.WLogViewFrame;
import jalmera.io.esa.ESAConsoleLoadListener;
import jalmera.io.esa.ESADump;
import jalmera.io.esa.ESAFile;
import jalmera.io.esa.ESATarget;
import jalmera.io.esa.ESATools;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

public class EsaConsole {
    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        String command = args.length > 0 ? args[0] : "";
        boolean verbose = a.contains("-verbose");

        if ( command.equals("log") ) {
            LogFetcher fetcher = new LogFetcher(InetAddress.getByName(args[args.length-1]), verbose);
            if ( a.contains("-plain") ) {
                fetcher.setPlainOutput();
            }
            fetcher.start();
            System.in.read();  // until Enter
            fetcher.stop();
        }
        else if ( command.equals("window") ) {
            InetAddress address = InetAddress.getByName(args[args.length-1]);
            SwingUtilities.invokeLater(() -> {
                try {
                    WLogViewFrame frame = new WLogViewFrame(address, verbose);
                    frame.setExitOnClose();
                    frame.pack();
                    frame.setVisible(true);
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
        }
        else if ( command.equals("load") && args.length >= 5 ) {
            ESATarget target = new ESATarget();
            target.openConnection(InetAddress.getByName(args[1]));
            target.load(new ESAFile(args[2], Integer.parseInt(args[3]), Integer.parseUnsignedInt(args[4], 16),
                    a.contains("-data")), new ESAConsoleLoadListener());
            target.closeConnection();
        }
        else if ( command.equals("dump") && args.length == 5 ) {
            ESATarget target = new ESATarget();
            target.openConnection(InetAddress.getByName(args[1]));
            ESADump dump = target.dumpData(Integer.parseInt(args[2]), Integer.parseUnsignedInt(args[3], 16),
                    Integer.parseInt(args[4]));
            target.closeConnection();
            ESATools.dump(dump.getDataBytes(), 0, dump.getDataBytes().length);
        }
        else {
            System.err.println("usage: EsaConsole log [-plain] [-verbose] ADDRESS | window [-verbose] ADDRESS"
                    + " | load ADDRESS FILE SELECTOR HEXADDRESS [-data] | dump ADDRESS SELECTOR HEXADDRESS SIZE");
            System.exit(1);
        }
    }
}
