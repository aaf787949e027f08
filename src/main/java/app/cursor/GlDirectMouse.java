/*
 * Draws a touch-driven mouse widget with OpenGL ES and turns touches on it into mouse actions for
 * a MouseController. init must run on the GL thread before draw: it binds the controller and
 * uploads four 128×128 textures, one per visual state. Each draw places the widget relative to the
 * scrolled viewport and recomputes the drag and button hit rectangles in touch coordinates, which
 * onTouchEvent then tests. A touch on a button half clicks at once. A short tap on the body is
 * counted and resolved 750 ms later by the handler into a single or double click, and a body press
 * that follows a still-pending tap is sent as a held button for dragging.
 */
package app.cursor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import app.controller.MainController;
import app.crash.CrashReporter;
import app.flow.RemoteController;

import com.mivilin.ignition.android.rc.ui.ScreenRendererImpl;
import com.mivilin.ignition.android.util.MiscUtil;
import com.mivilin.ignitionpro.android.R;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GlDirectMouse {

	/**
	 * Set by init and null until then; the click paths and the handler call into it.
	 */
	private MouseController controller;

    private Context context;

    /**
     * Touch area dimensions
     */
    private Rect dragArea = new Rect(),
            leftButtonArea = new Rect(),
            rightButtonArea = new Rect();

    /**
     * Overall width and height of the cursor widget plus margins
     */
    private final int width, height;
    /**
     * Derived in the constructor from the widget size.
     */
    private final int barHeight, buttonHeight;

    /**
     * Vertical spacing between host image and cursor
     */
    private final int bottomMargin;

    /**
     * Does the device support the glDrawTex OpenGL extension?
     */
    private final boolean hasGlExtension;
    /**
     * Fixed-point texture coordinates, built once by loadTexture on the non-extension path from
     * the first bitmap's size.
     */
    private IntBuffer cropCoords;
    private final IntBuffer vertexCoords = null;
    private ScreenRendererImpl host;
    /**
     * GL texture names, one per visual state; textureIndex picks 0 rest, 1 body pressed, 2 left
     * pressed and 3 right pressed, matching loadTexture's asset switch.
     */
    private int[] textures = new int[4];

    private int textureIndex = 0;

    /**
     * Current visual state
     */
    private boolean pressed = false;

    /**
     * Variables used for touch-event handling
     */
    private float offsetX, offsetY;
    private long downTime;
    /**
     * 1 left button, 2 right button, 3 body tap; for a body tap it travels as msg.what into the
     * handler.
     */
    private int pendingAction;
    private boolean dragging;
    /**
     * Set when a press was sent on touch-down, so the matching release is sent on touch-up.
     */
    private boolean sendPending;
    /**
     * Current mouse x/y
     */
    private float cursorX, cursorY;

    /**
     * Bottom toolbar height read in init and added by getHeight.
     */
    private int extraHeight;

    public GlDirectMouse(Context context, ScreenRendererImpl host) {
        this.context = context;
        this.host = host;
        this.hasGlExtension = true;
        Integer dpi = MainController.getInstance().getDpi();
        if(dpi == null) dpi = 120;
        // Sizes scale a 78-unit base by dpi/160: at 160 dpi width and height are 78 px, barHeight
        // is int(78·13/32) = 31 and buttonHeight int(78·8/30) = 20; with no dpi, taken as 120,
        // they are 58, 23 and 15.
        width = (int) ((38f + 40f)*(dpi / 160f));
        height = (int) ((38f + 40f)*(dpi / 160f));
        barHeight = (int) (height * (13f / 32f));
        buttonHeight = (int) (width * (8f / 30f));
        // The widget is drawn one full widget height below the anchor point computed in draw.
        this.bottomMargin = height;

        // Texture-Crop Coordinates
        this.cropCoords = null;
    }

    
    

    /**
     * Uploads one drawable into textures[which]: it first allocates a blank scaledSize square
     * texture from transferBuffer, then copies the bitmap into its corner, so the bitmap must fit
     * within scaledSize. Any which outside 0–3 throws.
     */
    private void loadTexture(GL10 gl, int which, ByteBuffer transferBuffer, int scaledSize) {
        int asset;
        switch (which) {
            case 0:
                asset = R.drawable.directmouse_rest;
                break;
            case 1:
                asset = R.drawable.directmouse_active;
                break;
            case 2:
                asset = R.drawable.directmouse_activeleft;
                break;
            case 3:
                asset = R.drawable.directmouse_activeright;
                break;
            default:
                throw new IllegalArgumentException();
        }

        Bitmap b = BitmapFactory.decodeResource(context.getResources(), asset);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[which]);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D,
                0, // level
                GL10.GL_RGBA, // internalformat
                scaledSize, // width
                scaledSize, // height
                0, // border
                GL10.GL_RGBA, // format
                GL10.GL_UNSIGNED_BYTE, // type
                transferBuffer); // pixels
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D,
                0, // level
                0, 0, // x, y
                b, // bitmap
                GL10.GL_RGBA, // format
                GL10.GL_UNSIGNED_BYTE); // type

        // compute texture crop coordinates
        if (hasGlExtension) {
            // The crop rectangle starts at the bitmap height with a negative height, flipping rows
            // so the bitmap, stored top row first, draws upright with glDrawTexiOES.
            GL11 gl11 = (GL11) gl;
            gl11.glTexParameteriv(
                    GL10.GL_TEXTURE_2D,
                    GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[]{
                            0, b.getHeight(),
                            b.getWidth(), -b.getHeight()
                    },
                    0);
        } else {
            if (cropCoords == null) {
                // 16.16 fixed-point texture coordinates
                int widthFixed = b.getWidth() * 65536 / scaledSize;
                int heightFixed = b.getHeight() * 65536 / scaledSize;
                this.cropCoords = MiscUtil.toIntBuffer(new int[]{
                        0, heightFixed,
                        widthFixed, heightFixed,
                        widthFixed, 0,
                        0, 0
                });
            }
        }

        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        // The pixels were already copied into the GL texture, so the bitmap is released right
        // away.
        b.recycle();
    }

    /**
     * Alloc-free rect copy operation
     *
     * @param source Source
     * @param dest   Destination
     */
    private static void copyRect(Rect source, Rect dest) {
        dest.bottom = source.bottom;
        dest.left = source.left;
        dest.top = source.top;
        dest.right = source.right;
    }

    /**
     * Truncates the floats to ints; Rect.contains treats right and bottom as exclusive.
     */
    private static boolean contains(float x, float y, Rect area) {
        return area.contains((int) x, (int) y);
    }

    /**
     * Counts a body tap and schedules its resolution 750 ms later; taps within that window
     * accumulate in clickCount.
     */
    private void scheduleDoubleClick() {
        clickCount++;
        scheduleMessage(pendingAction);
    }

    private void scheduleMessage(int what) {
        Message message = Message.obtain();
        message.setTarget(handler);
        message.what = what;
        handler.sendMessageDelayed(message, 750);
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this object
     * must be created on a thread that has one; the click messages run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Two taps 300 ms apart schedule messages A and B and leave clickCount 2; A sends a
            // double click and drops the count to 0, so B does nothing. With three taps A
            // double-clicks, leaves 1 and reschedules, B single-clicks, and the rescheduled
            // message finds 0. msg.what becomes the button through setRightButton.
            try {
                if (clickCount >= 2) {
                    controller.setRightButton(msg.what);
                    controller.doubleClickCurrent();
                    clickCount -= 2;
                } else if (clickCount == 1) {
                    controller.setRightButton(msg.what);
                    controller.singleClickCurrent();
                    clickCount = 0;
                }
                if (clickCount > 0) {
                    // There is another click lurking in the wings
                    // Schedule a pending click event
                    scheduleMessage(msg.what);
                }
            }catch (Exception e){
                CrashReporter.reportCrash( e );
            }
        }
    };

    private int clickCount;

    private void clickLeft() {
        controller.singleClick(1);
    }

    private void clickRight() {
        controller.singleClick(2);
    }

    /**
     * Anchors the widget at the screen centre, shifted by the negative scroll scaled by
     * scaleFactor·scale, with bottomSpace added upward; x and y are GL coordinates with y growing
     * up. Scroll (10,0), scaleFactor 1, scale 2 on an 800×600 screen with bottomSpace 0 gives x =
     * -20+400 = 380 and y = 300.
     */
    public void draw(GL10 gl,
                     float scrollX, float scrollY,
                     float scaleFactor, float scale,
                     int screenWidth, int screenHeight,
                     int bottomSpace) {

        // adjust for viewport scroll
        int x = Math.round(-scrollX * scaleFactor * scale) + screenWidth / 2;

        // adjust for viewport scroll
        int y = Math.round(-scrollY * scaleFactor * scale) + screenHeight / 2 + bottomSpace;

        // Alpha blending lets transparent texture pixels show the screen image underneath.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureIndex]);

        gl.glMatrixMode(GL10.GL_MODELVIEW);

        gl.glLoadIdentity();
        // glDrawTexiOES takes window coordinates with a bottom-left origin, so the quad spans from
        // y - bottomMargin - height up to y - bottomMargin, placing the widget bottomMargin below
        // the anchor.
        if (hasGlExtension) {
            ((GL11Ext) gl).glDrawTexiOES(
                    x - width / 2, y - bottomMargin - height, 0, width, height
            );
        } else {
            gl.glLoadIdentity();
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, cropCoords);
            gl.glVertexPointer(2, GL10.GL_FIXED, 0, vertexCoords);
            // vertex positions are relative to the screen center, in 16.16 fixed point
            gl.glTranslatex(
                    (x - width / 2 - screenWidth / 2) * 65536,
                    (y - bottomMargin - height - screenHeight / 2) * 65536,
                    0);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        }
        // The anchor is stored in touch coordinates, with y flipped to a top-left origin, so
        // onTouchEvent can measure the finger's offset from it.
        cursorX = x;
        cursorY = screenHeight - y;

        // Hit box in touch coordinates matching the drawn quad: width centred on x, starting
        // bottomMargin below the anchor and extending down by height.
        dragArea.left = x - width / 2;
        dragArea.right = x + width / 2;
        dragArea.top = screenHeight - (y - bottomMargin);
        dragArea.bottom = dragArea.top + height;

        // left and right buttons
        copyRect(dragArea, leftButtonArea);
        copyRect(dragArea, rightButtonArea);

        // Each button box runs from buttonHeight above the widget's top edge to barHeight inside
        // it, split at the centre line; at 160 dpi that is a band 20 px above and 31 px into the
        // widget. onTouchEvent tests buttons first, so this band takes precedence over the drag
        // area.
        leftButtonArea.bottom = dragArea.top + barHeight;
        rightButtonArea.bottom = dragArea.top + barHeight;
        leftButtonArea.top -= buttonHeight;
        rightButtonArea.top -= buttonHeight;
        leftButtonArea.right -= width / 2;
        rightButtonArea.left += width / 2;

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Vertical space the widget needs below the anchor: widget, margin and toolbar; extraHeight is
     * 0 before init.
     */
    public int getHeight() {
        return height + bottomMargin + extraHeight;
    }

    /**
     * Must run on the GL thread with a current context, before draw. One 128·128·4 = 65536-byte
     * buffer is reused for all four uploads; ByteBuffer.allocate zero-fills it, so each texture
     * starts transparent.
     */
    public void init(GL10 gl, MouseController controller) {
        this.controller = controller;
        gl.glGenTextures(4, textures, 0);
        ByteBuffer transferBuffer = ByteBuffer.allocate(128 * 128 * 4);
        for (int i = 0; i < 4; i++) {
            loadTexture(gl, i, transferBuffer, 128);
        }
        extraHeight = RemoteController.getOrCreate(false).getBottomToolBarHeight();
    }

    /**
     * Returns false when the touch misses the widget or is not consumed, leaving it to other
     * handlers; every consumed event requests a redraw.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // store offset and time
                offsetX = event.getX() - cursorX;
                offsetY = event.getY() - cursorY;
                downTime = System.currentTimeMillis();
                pendingAction = 0;

                if (contains(event.getX(), event.getY(), rightButtonArea)) {
                    textureIndex = 3;
                    dragging = false;
                    pendingAction = 2;
                    pressed = true;
                    break;
                }

                if (contains(event.getX(), event.getY(), leftButtonArea)) {
                    textureIndex = 2;
                    dragging = false;
                    pendingAction = 1;
                    pressed = true;
                    break;
                }

                if (contains(event.getX(), event.getY(), dragArea)) {
                    textureIndex = 1;
                    dragging = true;
                    pressed = true;
                    pendingAction = 3;
                    // A body press while an earlier tap still waits in the handler cancels that
                    // tap and sends a button press instead, so tap-then-drag becomes a held-button
                    // drag released on ACTION_UP.
                    if(clickCount > 0){
                        clickCount = 0;
                        sendPending = true;
                        controller.sendButtonEvent(true);
                    }
                    break;
                }
                return false;

            case MotionEvent.ACTION_UP:
                textureIndex = 0;
                boolean wasPressed = pressed;
                boolean wasDragging = dragging;
                pressed = false;
                dragging = false;

                // Sends the release matching that press; this touch generates no click.
                if(sendPending){
                    controller.sendButtonEvent(false);
                    sendPending = false;
                    return true;
                }

                if (!wasPressed)
                    return false;

                // Button presses never set dragging, so they always click; a body touch counts as
                // a tap only if released under 500 ms after going down, even if it moved.
                if (!wasDragging ||
                        System.currentTimeMillis() - downTime < 500) {
                    switch (pendingAction) {
                        case 1:
                            clickLeft();
                            break;
                        case 2:
                            clickRight();
                            break;
                        case 3:
                            scheduleDoubleClick();
                            break;
                        default:
                            return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside a body drag are not consumed; host.pan receives the finger
                // position minus the offset stored on ACTION_DOWN.
                if(pressed && dragging){
                    host.pan(event.getX() - offsetX, event.getY() - offsetY);
                }else{
                    return false;
                }
                break;
            default:
                break;
        }

        // request a surface render
        host.remoteData.requestSurfaceRender("GLDirectMouse");
        return true;
    }
}
