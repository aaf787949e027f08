/*
 * Draws the remote screen with OpenGL ES on the GLSurfaceView thread and keeps its zoom range.
 * Calls from the UI side only record state: adjustResizeNeeded2 stores a size, addDrag accumulates
 * pan deltas, post queues runnables, and queueInitTextures2 sets a flag. Each onDrawFrame first
 * runs the queued runnables, then handles exactly one of three things: a pending resize, a texture
 * init or a normal draw. Scale is clamped between minScale (the fit the model computes for the
 * view) and maxScale 3.0. Each change goes to both the model and the remote controller.
 */
package com.mivilin.ignition.android.rc.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.cursor.GlDirectMouse;
import app.flow.RemoteController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.MiscUtil;
import worker.RenderingTimer;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ScreenRendererImpl implements ZoomableRenderer, GLSurfaceView.Renderer {

    private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("ScreenRenderer");
    /**
     * Static switches read on each drawn frame: clearEveryFrame clears before every draw, and
     * clearOnce clears once and is then reset.
     */
    public static boolean clearEveryFrame = true;
    public static boolean clearOnce = false;
    /**
     * Volatile because queueInitTextures2 may set it off the GL thread while onDrawFrame consumes
     * it.
     */
    private volatile boolean texturesPending;
    /**
     * Concurrent, so any thread may post while the GL thread polls it.
     */
    private ConcurrentLinkedQueue<Runnable> renderQueue;
    private BaseTextureUpdater baseUpdater;
    public final RemoteController remoteData;
    private ScreenSurfaceView surfaceHost;
    private ScreenModelImpl screenModel;
    private int viewWidth;
    private int viewHeight;
    /**
     * Frames still to skip; while above 0, a frame only clears and decrements it.
     */
    private int skipFrames;

    private boolean resizeNeeded;
    private int resizeWidth;
    private int resizeHeight;

    private float pendingDx;
    private float pendingDy;

    private final float minStep = 0.1f;
    private final float maxScale = 3.0f;
    /**
     * Lower zoom bound; it stays 1.0 until updateFitToScreen2 replaces it with the model's fit
     * scale.
     */
    private float minScale;
    /** A fit asked for before the view had a size: taken when adjustResizeNeeded2 records one. */
    private boolean fitPending;

    private boolean paused;

    public ScreenRendererImpl(Context context, RemoteController remoteController, ScreenSurfaceView screenSurfaceView) {
        this.minScale = 1.0f;
        this.paused = false;
        this.texturesPending = false;
        this.renderQueue = new ConcurrentLinkedQueue<>();
        this.baseUpdater = new BaseTextureUpdater();
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.skipFrames = 0;
        this.remoteData = remoteController;
        this.surfaceHost = screenSurfaceView;
        this.screenModel = new ScreenModelImpl(this.remoteData);
    }

    @Override
    public float getMinScale() {
        return this.minScale;
    }

    @Override
    public float getScale() {
        return this.screenModel.getCurrentScale();
    }

    /**
     * Steps down by diff * 0.1. If that step is not below the scale, it steps 0.1 instead, and
     * only when the scale exceeds 0.1. Example: 1.5 with diff 2 gives 1.3, and 0.15 with diff 2
     * gives 0.05. Either result is then raised to minScale if it is below it.
     */
    @Override
    public void zoomOut(int diff) {
        float scale = getScale();
        float step = ((float) diff) * 0.1f;
        if (scale > step) {
            scale -= step;
        } else if (scale > 0.1f) {
            scale -= 0.1f;
        }
        if (scale < this.minScale) {
            scale = this.minScale;
        }
        setScale(scale);
    }

    @Override
    public float getFitScale() {
        return this.screenModel.getFitScale();
    }

    @Override
    public float getMaxScale() {
        return this.maxScale;
    }

    @Override
    public ScreenModelImpl getModel() {
        return this.screenModel;
    }

    @Override
    public void setScale(float desiredScale) {
        if (desiredScale > this.maxScale) {
            desiredScale = this.maxScale;
        } else if (desiredScale < this.minScale) {
            desiredScale = this.minScale;
        }
        this.screenModel.setZoom(desiredScale);
        this.remoteData.applyZoom(desiredScale);
    }

    @Override
    public void zoomIn(int diff) {
        float scale = getScale() + (((float) diff) * 0.1f);
        if (scale >= this.maxScale) {
            scale = this.maxScale;
        }
        setScale(scale);
    }

    /**
     * Records the size; the GL thread applies it in the next onDrawFrame. The fit scale is
     * recomputed only once the remote screen exists; until then minScale keeps its old value. A
     * fit asked for before the view had a size is taken here.
     */
    public synchronized void adjustResizeNeeded2(int width, int height) {
        LOG.trace("MMM adjustResizeNeeded()", 0);
        this.resizeNeeded = true;
        this.resizeWidth = width;
        this.resizeHeight = height;
        if (this.remoteData.getScreen() != null) {
            updateFitToScreen2();
            this.screenModel.resetView();
            if (this.fitPending) {
                resetScale();
            }
        } else {
            LOG.warning("MMM remoteScreenData hasn't arrived yet.", 0);
        }
        this.remoteData.setRenderingNeeded(true);
        this.remoteData.applyZoom(getScale());
    }

    /**
     * Resets to the fit when the current zoom is below minScale, for example after a resize raised
     * the fit.
     */
    public void ensureMinScale() {
        if (getScale() < this.minScale) {
            resetScale();
        }
    }

    public void pan(float dx, float dy) {
        this.screenModel.panBy(dx, dy);
    }

    public void restoreState(Bundle state) {
        this.screenModel.restoreState(state);
    }

    public Bundle saveState() {
        return this.screenModel.saveState();
    }

    /**
     * Synchronized with the swap in onDrawFrame, so no delta is lost between accumulating and
     * consuming.
     */
    public synchronized void addDrag(float dx, float dy) {
        this.pendingDx += dx;
        this.pendingDy += dy;
    }

    /**
     * The runnable runs on the GL thread at the start of the next onDrawFrame, before any resize
     * or draw.
     */
    void post(Runnable renderCommand) {
        renderQueue.add(renderCommand);
    }

    /**
     * Init happens in the next frame with no pending resize. That frame marks the remote screen
     * inited and starts its rendering.
     */
    public void queueInitTextures2() {
        LOG.trace("queueInitTextures() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_Q);
        this.texturesPending = true;
    }

    /**
     * The fit is recomputed first so that setScale clamps against the current minScale. Without a
     * view size yet, the fit is kept pending until adjustResizeNeeded2 records one.
     */
    public void resetScale() {
        // Example: before any size arrives, resizeWidth is 0, so fitPending becomes true and the
        // fit is retried from adjustResizeNeeded2.
        this.fitPending = this.resizeWidth < 1 || this.resizeHeight < 1;
        updateFitToScreen2();
        setScale(this.minScale);
    }

    public void setListener(GlDirectMouse mouseDelegate) {
        this.screenModel.setMouse(mouseDelegate);
    }


    public void startRendering() {
        LOG.trace("startRenderingNotifyScreenSurface() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_Q);
        this.paused = false;
    }

    public void stopRendering() {
        LOG.trace("stopRenderingNotifyScreenSurfaceAndClearWorkers() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_Q);
        this.paused = true;
    }

    public void updateFitToScreen2() {
        // Dereferences getScreen() without a null check, so callers must know the remote screen
        // exists.
        int displayWidth = this.remoteData.getScreen().getWidth();
        int displayHeight = this.remoteData.getScreen().getHeight();
        LOG.trace("MMM updateFitToScreen(), minScale=" + this.minScale, FileLogger.ZONE_S + FileLogger.ZONE_Q);
        // The remote size is only validated here; the fit itself uses the view size stored by
        // adjustResizeNeeded2, together with maxScale.
        if (displayWidth < 1 || displayHeight < 1) {
            LOG.error("MMM Invalid state! displayWidth:" + displayWidth + "displayHeight:" + displayHeight, FileLogger.ZONE_S + FileLogger.ZONE_Q);
            return;
        }
        this.screenModel.fitTo(this.resizeWidth, this.resizeHeight, this.maxScale);
        this.minScale = this.screenModel.computeFitScale();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            Thread.currentThread().setName("ScreenRenderer");
            // Loops only to drain renderQueue. Every other branch returns, so at most one resize,
            // texture init or draw happens per frame.
            while (true) {
                Runnable renderCommand = this.renderQueue.poll();
                if (renderCommand != null) {
                    renderCommand.run();
                } else if (this.resizeNeeded) {
                    this.resizeNeeded = false;
                    // Applies the recorded size through the same path the system calls, then ends
                    // the frame and marks rendering as needed so a later frame draws.
                    onSurfaceChanged(gl, this.resizeWidth, this.resizeHeight);
                    gl.glFlush();
                    this.screenModel.finishFrame(gl);
                    this.remoteData.setRenderingNeeded(true);
                    return;
                } else {
                    boolean rendered = false;
                    gl.glViewport(0, 0, this.resizeWidth, this.resizeHeight);
                    if (this.texturesPending) {
                        LOG.trace("initTextures == true (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_Q);
                        this.texturesPending = false;
                        this.screenModel.initTextures(gl);
                        this.remoteData.setRemoteScreenInited(true);
                        this.remoteData.startRendering();
                        gl.glFlush();
                        this.screenModel.finishFrame(gl);
                        this.remoteData.setRenderingNeeded(true);
                        return;
                    }
                    if (this.remoteData.isRemoteScreenInited() && !this.paused) {
                        this.baseUpdater.setGl(gl);
                        // queueEvent runs the shared updater later on the GL thread, after this
                        // frame returns, using the gl captured just above.
                        this.surfaceHost.queueEvent(this.baseUpdater);
                        if (this.skipFrames <= 0) {
                            if (clearEveryFrame || clearOnce) {
                                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                                gl.glClear(16640);
                                clearOnce = false;
                            }
                            float dx;
                            float dy;
                            // Takes and zeroes the accumulated drag under the lock addDrag uses,
                            // so a drag arriving mid-frame is kept for the next frame.
                            synchronized (this) {
                                dx = this.pendingDx;
                                this.pendingDx = 0.0f;
                                dy = this.pendingDy;
                                this.pendingDy = 0.0f;
                            }
                            long start = System.currentTimeMillis();
                            this.screenModel.drawScene(gl, getScale(), dx, dy);
                            // The draw time in milliseconds is passed to both the frame-time
                            // average and onPingTimeout.
                            this.remoteData.updateAverageFrameTime(System.currentTimeMillis() - start);
                            this.remoteData.onPingTimeout(System.currentTimeMillis() - start);
                            rendered = true;
                        } else {
                            this.skipFrames--;
                            gl.glClear(16384);
                        }
                    } else {
                        gl.glClear(16384);
                    }
                    this.screenModel.finishFrame(gl);
                    // An inited screen that did not draw, because it is paused or skipping frames,
                    // asks the timer for another frame so it is not left stale.
                    if (!rendered && this.remoteData.isRemoteScreenInited()) {
                        RenderingTimer.getInstance().requestRender("Frame wasn't drawn.", false);
                        return;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            LOG.debug("SURFACE CHANGED width:" + width + " height:" + height, FileLogger.ZONE_S + FileLogger.ZONE_Q);
            // A zero height is ignored, leaving the previous projection in place.
            if (height != 0) {
                int oldWidth = this.viewWidth;
                this.viewWidth = width;
                this.viewHeight = height;
                gl.glViewport(0, 0, 200, 200);
                gl.glMatrixMode(5889);
                gl.glLoadIdentity();
                // Centres the origin: width 1080 gives -540..540, and with integer division an odd
                // 1081 also gives -540..540.
                GLU.gluOrtho2D(gl, -width / 2, width / 2, -height / 2, height / 2);
                gl.glMatrixMode(5888);
                gl.glLoadIdentity();
                this.screenModel.finishFrame(gl);
                gl.glClear(16384);
                // The model gets the new size after the matrices are reset; a refresh is then
                // scheduled with a 300 delay.
                this.screenModel.onViewportChanged(gl, width, height);
                this.remoteData.scheduleRefresh(300L);
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig egl_config) {
        LOG.trace("onSurfaceCreated() (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_Q);
        try {
            EGL10 gl_egl = (EGL10) EGLContext.getEGL();
            EGLDisplay egl_display = gl_egl.eglGetCurrentDisplay();
            LOG.debug("SURFACE CREATED", FileLogger.ZONE_S + FileLogger.ZONE_Q);
            MiscUtil.logEglConfig(gl_egl, egl_display, egl_config);
            LOG.info("OpenGL Vendor:     " + gl.glGetString(7936), FileLogger.ZONE_S + FileLogger.ZONE_Q);
            LOG.info("OpenGL Renderer:   " + gl.glGetString(7937), FileLogger.ZONE_S + FileLogger.ZONE_Q);
            LOG.info("OpenGL Version:    " + gl.glGetString(7938), FileLogger.ZONE_S + FileLogger.ZONE_Q);
            LOG.info("OpenGL Extensions: " + gl.glGetString(7939), FileLogger.ZONE_S + FileLogger.ZONE_Q);
            int[] value = new int[1];
            // The queried config attribute is raised to at least 16 and handed to the screen's
            // setLayer, but only if the screen already exists.
            if (gl_egl.eglGetConfigAttrib(egl_display, egl_config, 12320, value)) {
                int max = value[0];
                if (max < 16) {
                    max = 16;
                }
                if (this.remoteData.getScreen() != null) {
                    this.remoteData.getScreen().setLayer(max);
                }
            } else {
                LOG.error("Buffer size can not be determined!", FileLogger.ZONE_S + FileLogger.ZONE_Q);
            }
            // A renderer string containing either of these names switches the main controller to
            // busy.
            if (gl.glGetString(7937) != null && (gl.glGetString(7937).contains("PixelFlinger") || gl.glGetString(7937).contains("FIMG"))) {
                MainController.getInstance().setBusy(true);
            }
            gl.glDisable(3024);
            gl.glDisable(2929);
            gl.glDisable(2884);
            gl.glDisable(2912);
            gl.glDisable(2896);
            gl.glHint(3152, 4353);
            gl.glShadeModel(7424);
            gl.glEnable(3553);
            gl.glEnableClientState(32884);
            gl.glEnableClientState(32888);
            // This fixed state belongs to the GL context, so it is set again each time a new
            // surface is created.
            this.screenModel.setupGl(gl);
            this.screenModel.finishFrame(gl);
        } catch (Exception e) {
            CrashReporter.reportCrash(e);
        }
    }

    /**
     * One instance is reused, with setGl called each frame before it is queued. It rechecks inited
     * and paused when it runs, since either can change in between. It asks for another render when
     * updateBaseTextures reports unfinished work.
     */
    private class BaseTextureUpdater implements Runnable {

        private GL10 gl;

        public void setGl(GL10 gl) {
            this.gl = gl;
        }

        @Override
        public void run() {
            if (ScreenRendererImpl.this.remoteData.isRemoteScreenInited() && !ScreenRendererImpl.this.paused) {
                RenderingTimer renderTimer = RenderingTimer.getInstance();
                if (!ScreenRendererImpl.this.screenModel.updateBaseTextures(this.gl)) {
                    renderTimer.requestRender("Updating base textures involves more work in next rendering round.", true);
                }
                renderTimer.flushPending();
            }
        }
    }
}
