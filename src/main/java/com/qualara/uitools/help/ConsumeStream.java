package com.qualara.uitools.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies an input stream, such as the output of a child process, into a print stream until the
 * input stream ends, so that the child process never blocks on a full pipe.
 */
public class ConsumeStream extends Thread {

    private final InputStream mInputStream;
    private final PrintStream mPrintStream;

    /**
     * Creates the thread that drains the stream.
     * 
     * @param inputStream The stream to be read
     * @param printStream The stream that receives what is read
     */
    public ConsumeStream(InputStream inputStream, PrintStream printStream) {
        mInputStream = inputStream;
        mPrintStream = printStream;
    }

    /**
     * Copies the input stream into the print stream until the input stream ends.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            int count = mInputStream.read(buffer);
            while (count != -1) {
                mPrintStream.write(buffer, 0, count);
                count = mInputStream.read(buffer);
            }
            mInputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        mPrintStream.flush();
    }
}
