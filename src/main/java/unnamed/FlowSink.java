/*
 * Buffers outgoing bytes for one stream of a multiplexed connection and sends them in pieces
 * limited by the stream's write window. write and flush fill the SegmentBuffer and call emitData.
 * That method waits on the stream monitor for window room, reserves bytes by raising
 * writeBytesTotal, then passes them to the session outside the lock. close drains the buffer with
 * the end-of-stream flag, marks the sink closed under the stream lock, and flushes the session.
 * Waits and writes run under the stream's writeTimeout.
 */
package unnamed;

import java.io.InterruptedIOException;

public final class FlowSink implements OutputSink {
   public final MultiplexedStream connection;
   public final boolean finished;
   public final SegmentBuffer buffer;
   public boolean closed;

   public FlowSink(MultiplexedStream connection, boolean finished) {
      this.connection = connection;
      this.finished = finished;
      this.buffer = new SegmentBuffer();
   }

   // Waits until the stream's write window has room, then sends as much buffered data as it allows.
   public final void emitData(boolean outFinished) {
      try {
         MultiplexedStream stream = this.connection;
         long toWrite;
         synchronized (stream) {
            stream.writeTimeout.enter();
            try {
               // Waiting ends when the window has room or the sink is finished, closed or the
               // stream reports an error; an interrupt restores the thread's flag and surfaces as
               // InterruptedIOException.
               while (stream.writeBytesTotal >= stream.writeBytesMaximum && !this.finished && !this.closed && stream.errorCode() == 0) {
                  try {
                     stream.wait();
                  } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                     throw new InterruptedIOException();
                  }
               }
            } finally {
               stream.writeTimeout.exitAndThrowIfTimedOut();
            }

            stream.checkOutNotClosed();
            // Example: maximum 65535, total 60000, buffer 10000 gives toWrite 5535. outFinished
            // then becomes false, so the end flag is sent only with the write that empties the
            // buffer.
            toWrite = Math.min(stream.writeBytesMaximum - stream.writeBytesTotal, this.buffer.size);
            stream.writeBytesTotal += toWrite;
            outFinished &= toWrite == this.buffer.size;
         }

         this.connection.writeTimeout.enter();

         try {
            MultiplexedStream current = this.connection;
            current.session.writeData(current.id, outFinished, this.buffer, toWrite);
         } finally {
            this.connection.writeTimeout.exitAndThrowIfTimedOut();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public StreamTimeout timeout() {
      return this.connection.writeTimeout;
   }

   @Override
   public void write(long byteCount, SegmentBuffer source) {
      this.buffer.write(byteCount, source);

      // Only while 16384 or more bytes are buffered does write push data; a smaller remainder
      // waits for flush or close.
      while(this.buffer.size >= 16384L) {
         this.emitData(false);
      }

   }

   @Override
   public void flush() {
      MultiplexedStream stream = this.connection;
      synchronized(stream) {
         stream.checkOutNotClosed();
      }

      while(this.buffer.size > 0L) {
         this.emitData(false);
         this.connection.session.flush();
      }

   }

   @Override
   public void close() {
      MultiplexedStream stream = this.connection;
      boolean noError;
      synchronized(stream) {
         if(this.closed) {
            return;
         }

         noError = stream.errorCode() == 0;
      }

      // With data left, the loop sends it with the end flag set. With nothing buffered and no
      // stream error, an empty write carries the end flag instead.
      if(!this.connection.sink.finished) {
         if(this.buffer.size > 0L) {
            while(this.buffer.size > 0L) {
               this.emitData(true);
            }
         } else if(noError) {
            stream = this.connection;
            stream.session.writeData(stream.id, true, (SegmentBuffer)null, 0L);
         }
      }

      synchronized(this.connection) {
         this.closed = true;
      }

      this.connection.session.flush();
      this.connection.cancelStreamIfNecessary();
   }

   /**
    * Rethrows any Throwable, checked ones included, without wrapping; the declared return type
    * lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
