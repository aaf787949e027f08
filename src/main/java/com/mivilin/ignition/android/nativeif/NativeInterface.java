/*
 * Bridges the app to a native library through JNI entry points, and before initializing the
 * library makes sure a certificate database file exists in the app's private files directory.
 * LMICleanupIfRequiredAndInit copies the bundled raw certificate resource to cacerts.db when the
 * stored app version differs from the current one. It then tries the path-based init, and falls
 * back to the iterator-based init if the copy or the path-based init fails. The other members are
 * native image, copy and fill routines plus a native allocator whose buffers are released through
 * freeDirect.
 */
package com.mivilin.ignition.android.nativeif;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.mivilin.ignition.android.util.CertIterator;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.controller.MainController;

import app.crash.CrashReporter;

public final class NativeInterface {
	private static FileLogger.TagLogger log = FileLogger.createTagLogger("NativeInterface");
	public static class NativeException extends Exception {
	}
	/**
	 * Logs a native-side failure and passes a fresh NativeException to the crash reporter; the
	 * exception has no message, so only its stack trace shows the Java caller.
	 */
	public static void nativeCrashed(){
		log.error("nativeCrashed", FileLogger.ZONE_T);
		CrashReporter.reportCrash(new NativeException());
	}
	public static native void LMICleanup();
	public static native boolean LMIInit(int major, int minor, int rev, int build, CertIterator certIter, String registryId, String backupRegistryId);
	public static native boolean LMIInitWithCertDBPath(int major, int minor, int rev, int build, String certDBPath, String registryId, String backupRegistryId);
	
	/**
	 * Cleans up the native library if requested and initializes it.
	 */
	public static void LMICleanupIfRequiredAndInit(boolean performCleanup, boolean initSslContexts) {
		// cleanup
		if (performCleanup) {
			LMICleanup();
			log.debug("LMI Runtime library has just been cleaned.", FileLogger.ZONE_T);
		}

		// The preference is unboxed directly, so it must be stored as a Boolean, because a missing
		// value throws here, before the try block; when it is false the logger's own default flag
		// decides.
		if((Boolean)MainController.getInstance().getPreference("DebugLogEnabled")){
			FileLogger.setDebugLogging(true);
		}else{
			FileLogger.setDebugLogging(FileLogger.debugEnabled);
		}

		log.debug("Loading SSL ROOT CA certificates.", FileLogger.ZONE_T);
		
		String ver = MainController.getInstance().getVersion();
		// The version needs at least three dot-separated numeric parts: for "2.5.31" major is 2,
		// minor 5 and build 31, and revision is always passed as 0. Fewer parts or non-digit parts
		// throw later, outside the try.
		String vers[] = ver.split("\\.");
		
		boolean useCertIterator = false;
        String registryId;
        String backupRegistryId;
		
		File nssPath=null;
		InputStream in = null;
		try {
			boolean regenerateRegistryFile = false;
			
			String nssPathStr = MainController.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
			nssPathStr = nssPathStr + (nssPathStr.endsWith("/") ? "" : "/")+"cacerts.db";
			nssPath = new File(nssPathStr);
			
			// Clear the cert DB file if it was written out by another version
			regenerateRegistryFile = true;
			if (nssPath.exists()) {
				String lastTimeStamp = (String)MainController.getInstance().getPreference("versionWhenSslCertsWereWrittenOut");
				// An existing file is kept only if this exact version wrote it; otherwise it is
				// deleted and rewritten.
				regenerateRegistryFile = lastTimeStamp == null || !lastTimeStamp.equals(ver);
				
				if (regenerateRegistryFile) {
					nssPath.delete();
				}
			}
			
			// Even when the version matches, a missing or empty file forces a rewrite.
			if (!regenerateRegistryFile && (!nssPath.exists() || nssPath.length() <= 0)) {
				regenerateRegistryFile = true;
			}
			
			if(regenerateRegistryFile){
				Activity activity = MainController.getInstance().getAppCompatActivity();
				// Without an activity nothing is written and nothing is thrown, so the path-based
				// init below runs on whatever file exists and falls back if it returns false.
				if(activity != null){
					FileOutputStream fosTarget = null;
					try{
						fosTarget = MainController.getInstance().getApplicationContext().openFileOutput("cacerts.db", Context.MODE_PRIVATE);
						Resources res = activity.getResources();
						in = res.openRawResource(R.raw.cacerts);
				        int read = 0 ;
				        byte[] bytes = new byte[1024*64];
				        // Copies in 64 KiB chunks until read returns -1; a zero-length read just
				        // loops again.
				        do {
				        	read = in.read(bytes, 0, bytes.length);
				        	if (read > 0) {
				        		fosTarget.write(bytes, 0, read);
				        	}
				        } while (read > -1);
				        
				        // Recorded only after the whole copy succeeds, so an interrupted copy is
				        // redone on the next start.
				        MainController.getInstance().setPreference("versionWhenSslCertsWereWrittenOut", ver);
					}catch(Exception e){
						// Removes the partial file before rethrowing, so the outer catch switches
						// to the iterator fallback.
						nssPath.delete();
						throw e;
					}finally{
						if(in != null)
							try{in.close();}
						catch(Exception e){}
						if(fosTarget != null)
							try{fosTarget.close();}
						catch(Exception e){}
					}
				}
			}
		}catch(Exception e){
			log.error(e.toString(), FileLogger.ZONE_T);
			useCertIterator = true;
		}

        String localFilesDir = MainController.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        registryId = localFilesDir + (localFilesDir.endsWith(File.pathSeparator) ? "" : "/") + "registry.xml";
        backupRegistryId = localFilesDir + (localFilesDir.endsWith(File.pathSeparator) ? "" : "/") + "registry.bak";

        if (!useCertIterator && nssPath!=null) {
        	// A false return from the fast path switches to the iterator path; the pause and
        	// LMICleanup reset native state before LMIInit is called.
        	useCertIterator = !LMIInitWithCertDBPath(Integer.parseInt(vers[0]),Integer.parseInt(vers[1]), 0, Integer.parseInt(vers[2]), nssPath.getAbsolutePath(), registryId, backupRegistryId);
        	if (useCertIterator) {
    			log.warning("Fast cert loading method failed.", FileLogger.ZONE_T+FileLogger.ZONE_U);
                try{Thread.sleep(1000);} catch (Exception e) {log.error(e.toString(), FileLogger.ZONE_T + FileLogger.ZONE_U);}
        		LMICleanup();
        	}
        }
		// nssPath stays null only when an exception came before it was set, and then the catch has
		// already set useCertIterator.
		if (useCertIterator || nssPath == null) {
	        CertIterator iter = new CertIterator(R.raw.cacerts);
	        LMIInit(Integer.parseInt(vers[0]),Integer.parseInt(vers[1]), 0, Integer.parseInt(vers[2]), iter, registryId, backupRegistryId);
		}
		
		log.debug("Loading SSL ROOT CA finished.", FileLogger.ZONE_T);
      
		// SSL contexts are set up only after the certificates have been loaded by one of the two
		// init paths.
		if (initSslContexts) {
			MainController.getIgnitionLib().fmInitSSL();
		}
        log.debug("LMI Runtime (and FM) library has just been inited.", FileLogger.ZONE_T);
	}
	public static native void setDibHeader(ByteBuffer dibHeader);
	public static native int unJpeg2dib(ByteBuffer image, ByteBuffer[] rect, int cRect,  int xy2, boolean invert, ByteBuffer dest,  int xy, int y2);
	public static native int yuv2dib(ByteBuffer yuv, ByteBuffer[] rect, int cRect, int xy, ByteBuffer dest,  int xy2, boolean invert, int left, int top, int right, int bottom, int qual, int cType, int hinting, int t, int all, int t2, int info1, int info2, int info3);
	public static native int newPartialDeltaUncompress( byte[] image, ByteBuffer dest, int y, int x, int y2, int x2, int y3, int x3, int y4, int x4);
	
	public static native String getAbi();
	public static native boolean copy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int length);
	
	public static native boolean copyarray2buffer(byte[] src, int srcOffset, ByteBuffer dst, int dstOffset, int length);
	public static native boolean copybuffer2array(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int length);

	public static native boolean fillByteBufferWithByte(ByteBuffer buf, int offset, int length, byte value);
	public static native boolean fillByteBufferWithInt(ByteBuffer buf, int offset, int length, int value);
	public static native boolean convertRect(ByteBuffer buf, ByteBuffer[] planarInput, int b, int i, ByteBuffer packedOutput,  int o, int l, int t, int r, int ro, int linesize, int height);
	
	private static native ByteBuffer malloc(int bytes); 
	
    private static native void free(ByteBuffer mem); 

    /**
     * Buffers from here come from the native malloc and are released with freeDirect.
     */
    public static ByteBuffer allocateDirect(int bytes) { return malloc(bytes); } 

    /**
     * Freeing sets the limit to 0, and a limit of 0 makes later calls return early; locking on the
     * buffer means two concurrent calls free it only once.
     */
    public static void freeDirect(ByteBuffer mem) { 
        if (mem == null) { return; } 

        synchronized(mem) { 
            if (mem.limit() == 0) { return; } 

            free(mem); 
            ((Buffer) mem).limit(0); 
        } 
    }

	public static void log(String line) {
		log.debug(line, FileLogger.ZONE_T);
	}
	
}
