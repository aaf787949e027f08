/*
 * Translates Android key input into integer key codes plus modifier flags. The constructor sorts
 * one KeyEvent into one of fifteen handled keys or a catch-all, and stores a code and flags that
 * the getters read back. isSpecialKey accepts exactly the keys the constructor has a branch for,
 * so callers can test an event before building a KeyMapper from it. Printable characters go
 * through findMapping instead, which looks the character up in two static tables built when the
 * class loads. isControlChar classifies a code point by the C0 and C1 control ranges.
 */
package input;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance holds the result of classifying one event; every field is set in the constructor
 * and only read afterwards.
 */
public class KeyMapper
{
    private int keyCode = 0;
    /**
     * Value reported by getKeyCode; it stays 0 for the MENU key and for any key outside the
     * handled set.
     */
    private int menuKey = 0;
    /**
     * True only for the Alt and Shift keys; reported by isAltKey.
     */
    private boolean altKey = false;
    /**
     * Set only for the MENU key and reported by isMenuKey.
     */
    private boolean textInput = false;

    /**
     * Starts true and is cleared only for the Alt, Shift and MENU keys; isTextInput returns it, so
     * every other key, handled or not, reports true.
     */
    private boolean pending = true;


    public KeyMapper(KeyEvent event)
    {
        // The if-chain is tried top to bottom and exactly one branch runs; the final else covers
        // every key that isSpecialKey rejects.
        int ec = event.getKeyCode();

        if(ec == KeyEvent.KEYCODE_ENTER) // 66
        {
            menuKey = 13;
        }

        else if(ec == KeyEvent.KEYCODE_DEL) // 67
        {
            menuKey = 8;
        }

        else if((ec == KeyEvent.KEYCODE_DPAD_LEFT) || (ec == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                    (ec == KeyEvent.KEYCODE_DPAD_UP) || (ec == KeyEvent.KEYCODE_DPAD_DOWN))
        {
            // The enclosing condition already limits ec to the four directions, so one case always
            // matches and no default is needed.
            switch(ec)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    menuKey = 38;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    menuKey = 40;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    menuKey = 37;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    menuKey = 39;
                    break;
            }
        }

        else if((ec == KeyEvent.KEYCODE_ALT_LEFT) || (ec == KeyEvent.KEYCODE_ALT_RIGHT) ||
                    (ec == KeyEvent.KEYCODE_SHIFT_LEFT) || (ec == KeyEvent.KEYCODE_SHIFT_RIGHT))
        {
            altKey = true;
            pending = false;
            // Unlike the other branches, this keeps the raw Android key code instead of a
            // translated value, so getKeyCode returns, for example, KeyEvent.KEYCODE_SHIFT_LEFT
            // itself.
            menuKey = event.getKeyCode();
        }

        else if(ec == KeyEvent.KEYCODE_SPACE)
        {
            menuKey = 32;
        }

        else if(ec == KeyEvent.KEYCODE_TAB)
        {
            menuKey = 9;
        }
        else if(ec == KeyEvent.KEYCODE_MENU)
        {
            // No code is assigned here, so menuKey keeps its initial 0 and the key is signalled
            // only through the flags.
            textInput = true;
            altKey = false;
            pending = false;
        }
        else if(ec == KeyEvent.KEYCODE_EXPLORER)
        {
            menuKey = 91;
            altKey = false;
        }
        else if(ec == KeyEvent.KEYCODE_SYM)
        {
            menuKey = 93;
        }
        else
        {
            // Any unlisted key yields 0, and pending keeps its default of true.
            menuKey = 0;
        }
    }

    // Mapping of non-control characters to key events
    public static class KeyMapping
    {
        /**
         * The key code to emit for the character; letters use their uppercase code and digits
         * their ASCII code.
         */
        public int keyCode;
        /**
         * Modifier flags to press along with keyCode; each constructor sets the flags it does not
         * take to false.
         */
        public boolean shift;
        public boolean alt;
        public boolean ctrl;

        public KeyMapping(int keyCode) {
            this.keyCode = keyCode;
            this.shift = false;
            this.alt = false;
            this.ctrl = false;
        }

        public KeyMapping(int keyCode, boolean shift) {
            this.keyCode = keyCode;
            this.shift = shift;
            this.alt = false;
            this.ctrl = false;
        }

        public KeyMapping(int keyCode, boolean shift, boolean alt) {
            this.keyCode = keyCode;
            this.shift = shift;
            this.alt = alt;
            this.ctrl = false;
        }

        public KeyMapping(int keyCode, boolean shift, boolean alt, boolean ctrl) {
            this.keyCode = keyCode;
            this.shift = shift;
            this.alt = alt;
            this.ctrl = ctrl;
        }
    }

    // character code -> key mapping
    public static Map<Integer, KeyMapping> charKeyMap = new HashMap<Integer, KeyMapping>() {{
        // Each letter yields two entries that share the uppercase code: 'A' (65) maps to
        // KeyMapping(65, shift), and 'a' (97 = 65 - 65 + 97) maps to KeyMapping(65) without shift.
        for (int ascii = 'A'; ascii <= 'Z'; ascii++) {
            int upper = ascii;
            int lower = ascii - 'A' + 'a';
            put(ascii, new KeyMapping(upper, true));
            put(lower, new KeyMapping(upper));
        }
        // The Android digit key codes are walked only to derive the ASCII digits: KEYCODE_0 gives
        // '0' (48), which maps to KeyMapping(48), so the Android codes themselves never enter the
        // table.
        for (int digit = KeyEvent.KEYCODE_0; digit <= KeyEvent.KEYCODE_9; digit++) {
            int ascii = digit - KeyEvent.KEYCODE_0 + '0';
            put(ascii, new KeyMapping(ascii));
        }

        // enter
        put((int) '\n', new KeyMapping(13, false, true));
        // backspace
        put((int) '\b', new KeyMapping(8, false, true));
        // space
        put((int) ' ', new KeyMapping(32, false, true));

        // A shifted symbol reuses the code of its unshifted partner with shift set: '!' is '1'
        // (49) with shift, and ':' and ';' share 186 and differ only in the shift flag.
        put((int) '!', new KeyMapping('1', true));
        put((int) '"', new KeyMapping(222, true));
        put((int) '#', new KeyMapping('3', true));
        put((int) '$', new KeyMapping('4', true));
        put((int) '%', new KeyMapping('5', true));
        put((int) '&', new KeyMapping('7', true));
        put((int) '\'', new KeyMapping(222, false));
        put((int) '(', new KeyMapping('9', true));
        put((int) ')', new KeyMapping('0', true));
        put((int) '*', new KeyMapping('8', true));
        put((int) '+', new KeyMapping(187, true));
        put((int) ',', new KeyMapping(188, false));
        put((int) '-', new KeyMapping(189, false));
        put((int) '.', new KeyMapping(190, false));
        put((int) '/', new KeyMapping(191, false));
        put((int) ':', new KeyMapping(186, true));
        put((int) ';', new KeyMapping(186, false));
        put((int) '<', new KeyMapping(188, true));
        put((int) '=', new KeyMapping(187, false));
        put((int) '>', new KeyMapping(190, true));
        put((int) '?', new KeyMapping(191, true));
        put((int) '@', new KeyMapping('2', true));
        put((int) '[', new KeyMapping(219, false));
        put((int) '\\', new KeyMapping(220, false));
        put((int) ']', new KeyMapping(221, false));
        put((int) '^', new KeyMapping('6', true));
        put((int) '_', new KeyMapping(189, true));
        put((int) '`', new KeyMapping(192, false));
        put((int) '{', new KeyMapping(219, true));
        put((int) '|', new KeyMapping(220, true));
        put((int) '}', new KeyMapping(221, true));
        put((int) '~', new KeyMapping(192, true));
    }};

    /**
     * Consulted only by findMapping when alt is true. Every entry sets ctrl, the last three also
     * set shift, and none sets the alt flag.
     */
    public static Map<Integer, KeyMapping> altCharKeyMap = new HashMap<Integer, KeyMapping>() {{
        put((int) '¡', new KeyMapping('1', false, false, true));
        put((int) '™', new KeyMapping('2', false, false, true));
        put((int) '£', new KeyMapping('3', false, false, true));
        put((int) '¢', new KeyMapping('4', false, false, true));
        put((int) '∞', new KeyMapping('5', false, false, true));
        put((int) '§', new KeyMapping('6', false, false, true));
        put((int) '¶', new KeyMapping('7', false, false, true));
        put((int) '•', new KeyMapping('8', false, false, true));
        put((int) '≠', new KeyMapping(187, false, false, true));
        put((int) 'œ', new KeyMapping('Q', false, false, true));
        put((int) '∑', new KeyMapping('W', false, false, true));
        put((int) '®', new KeyMapping('R', false, false, true));
        put((int) '†', new KeyMapping('T', false, false, true));
        put((int) '¥', new KeyMapping('Y', false, false, true));
        put((int) 'ø', new KeyMapping('O', false, false, true));
        put((int) 'π', new KeyMapping('P', false, false, true));

        put((int) '“', new KeyMapping(219, false, false, true));
        put((int) '‘', new KeyMapping(221, false, false, true));


        put((int) 'å', new KeyMapping('A', false, false, true));
        put((int) 'ß', new KeyMapping('S', false, false, true));
        put((int) '∂', new KeyMapping('D', false, false, true));
        put((int) 'ƒ', new KeyMapping('F', false, false, true));
        put((int) '©', new KeyMapping('G', false, false, true));
        put((int) '˙', new KeyMapping('H', false, false, true));
        put((int) '∆', new KeyMapping('J', false, false, true));
        put((int) '˚', new KeyMapping('K', false, false, true));
        put((int) '¬', new KeyMapping('L', false, false, true));

        put((int) '…', new KeyMapping(186, false, false, true));
        put((int) 'æ', new KeyMapping(222, false, false, true));


        put((int) '«', new KeyMapping(220, false, false, true));
        put((int) '\u03A9', new KeyMapping('Z', false, false, true));
        put((int) '≈', new KeyMapping('X', false, false, true));
        put((int) 'ç', new KeyMapping('C', false, false, true));
        put((int) '√', new KeyMapping('V', false, false, true));
        put((int) '\u2228', new KeyMapping('B', false, false, true));
        put((int) '\u00B5', new KeyMapping('M', false, false, true));


        put((int) '≤', new KeyMapping(188, false, false, true));
        put((int) '≥', new KeyMapping(190, false, false, true));
        put((int) '÷', new KeyMapping(191, false, false, true));

        put((int) '€', new KeyMapping('2', true, false, true));
        // This key also exists in charKeyMap with a different mapping; findMapping checks this map
        // first, so this entry wins whenever alt is requested.
        put((int) '`', new KeyMapping(226, true, false, true));
        put((int) '˜', new KeyMapping('N', true, false,  true));
    }};




    /**
     * Tests the range 0x00–0x1F and the range 0x7F–0x9F. For example, '\n' (10) and 0x85 return
     * true, while ' ' (32) and 'A' (65) return false.
     */
    public static boolean isControlChar(int ascii) {
        return ( ascii >= 0x00 && ascii <= 0x1F ) || ( ascii >= 0x7F && ascii <= 0x9F );
    }

    /**
     * Returns true for exactly the fifteen key codes the constructor gives a dedicated branch, so
     * a KeyMapper built from an event that passes this test never falls into the constructor's
     * final else.
     */
    public static boolean isSpecialKey(KeyEvent event)
    {
        int keycode = event.getKeyCode();

        switch (keycode)
        {
            // check for menu navigation
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_MENU:
                return true;


        }

        return false;
    }

    /**
     * Looks in altCharKeyMap only when alt is true and falls back to charKeyMap when that lookup
     * misses; returns null when neither map has k. For example, k = '`' gives (226, shift, ctrl)
     * with alt and (192) without.
     */
    public static KeyMapping findMapping(int k,boolean alt) {
        KeyMapping m = alt ? altCharKeyMap.get(k) : null;
        return m != null ? m : charKeyMap.get(k);
    }

    /**
     * Returns menuKey, the value chosen by the constructor.
     */
    public int getKeyCode() { return menuKey; }

    /**
     * Returns textInput, so it is true only for the MENU key.
     */
    public boolean isMenuKey() { return textInput; }

    public boolean isAltKey() { return altKey;}

    /**
     * Returns pending, which is false for Alt, Shift and MENU and true for every other key.
     */
    public boolean isTextInput() { return pending; }
}
