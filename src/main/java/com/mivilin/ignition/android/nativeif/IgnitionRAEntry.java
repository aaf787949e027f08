/*
 * Declares static native methods only, with no Java bodies: creating and closing a context,
 * reading, writing, polling and flushing through long handles and a ByteBuffer, creating a pool
 * and a socket from host parameters, and a P2P attempt.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.model.FMHostParams;

import java.nio.ByteBuffer;

public class IgnitionRAEntry {

  native public static long nCreateRAContext();
  native public static void nClose(long h, long sc, long s);
  native public static int nRead(long buf, ByteBuffer h, int nLen);
  native public static int nWrite(long buf, ByteBuffer h, int nLen);
  native public static int nAvailable(long buf);
  native public static void nFlush(long buf);

  native public static long nCreateMMCidPool();
  native public static long nCreateRASocket(long mmContext, long cidPool,
      FMHostParams hparams);
  native public static void nTryP2P(long rawhandle);
}
