/*
 * Prints log lines and a text progress bar to standard output, with one mark per 2 percent: the
 * percentage number at multiples of 10 and a dot otherwise.
 */
package jalmera.io.esa;

public class ESAConsoleLoadListener implements ESALoadListener {

    private int minValue, maxValue;
    private int cursor;

    public void loadLog(String msg) {
        System.out.println(msg);
    }

    public void loadCopyStarted(int minimum, int maximum) {
        minValue = minimum;
        maxValue = maximum;

        cursor = 0;
    }

    public void loadCopyProgress(int value) {
        if ( value < minValue ) {
            value = minValue;
        }
        if ( value > maxValue ) {
            value = maxValue;
        }

        int percentage =
                (int)(100 * ((double)value-(double)minValue)/((double)maxValue-(double)minValue));

        // cursor survives between calls, so each mark is printed once; reaching 25% prints
        // 0....10....20.. in total.
        while( cursor <= percentage ) {
            if ( (cursor%10) == 0 ) {
                System.out.print(cursor);
            }
            else {
                System.out.print(".");
            }

            cursor += 2 /* steps */;
        }
    }

    public void loadCopyEnded() {
        System.out.println();
    }


} // class:ESAConsoleLoadListener
