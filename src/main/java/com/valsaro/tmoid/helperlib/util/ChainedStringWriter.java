package com.valsaro.tmoid.helperlib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Mechanism for writing to an underlying StringWriter using a chained/fluent style. 
 *
 */
public class ChainedStringWriter {
    StringWriter sw;
    PrintWriter writer;
    
    public ChainedStringWriter() {
        sw = new StringWriter();
        writer = new PrintWriter(sw);
    }

    /**
     * Each print and println returns this so calls can be chained; text collects in memory until
     * getString is called.
     */
    public ChainedStringWriter print(String str) {
        writer.print(str);
        return this;
    }
    
    public ChainedStringWriter println(String str) {
        writer.println(str);
        return this;
    }
    
    public ChainedStringWriter print(int i) {
        writer.print(i);
        return this;
    }
    
    public ChainedStringWriter println(int i) {
        writer.println(i);
        return this;
    }
    
    public ChainedStringWriter print(boolean b) {
        writer.print(b);
        return this;
    }
    
    public ChainedStringWriter println(boolean b) {
        writer.println(b);
        return this;
    }
    
    public ChainedStringWriter print(long l) {
        writer.print(l);
        return this;
    }
    
    public ChainedStringWriter println(long l) {
        writer.println(l);
        return this;
    }
    
    public String getString() {
        // Flush before reading so anything the PrintWriter still buffers reaches the StringWriter;
        // without it the returned text could lag behind the last writes.
        writer.flush();
        return sw.toString();
    }
    
    /**
     * Completely escape hatch for directly writing externally to the underlying PrintWriter.  
     * 
     * <p/><b>Also note:</b> Using the returned writer will NOT have the same result as the
     *                       methods on this class as the underlying <code>StringWriter</code>
     *                       will NOT be automatically flushed.
     *                       
     * @return The underlying PrintWriter we use to write.
     */
    public PrintWriter getWriter() {
        // Text written here only shows up in getString after that method flushes, so direct writes
        // and chained calls may interleave in call order.
        return writer;
    }
}
