/*
 * Paints one frame per paint call and turns hardware keys and touches into two bitmasks: keyState
 * for keys held now and pressedKeyState for bits pressed since the last paint, which subclasses
 * poll by bit index. Each frame runs drawContent, then the layer chain from currentLayer with
 * drawOverlay when the top layer is full-screen, then drawHud, then clears the per-frame copy and
 * draws the keypad. Touches on the keypad become virtual presses that set the same bits as real
 * keys, and other touches go to subclass hooks or to the current layer. The paused flag, frame
 * time and screen size are static, so every instance and caller sees one copy.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.GameCanvas;

/**
 * Full-screen canvas at the root of the menu layer chain. It draws each frame and an optional
 * on-screen keypad in the bottom quarter. Held keys are kept as bits in keyState, and
 * pressedKeyState holds the bits pressed since the last paint.
 */
public abstract class BaseCanvas extends FullCanvas implements Container {

    /**
     * First element of the shown layer chain, or null when no layer is shown; getTopLayer follows
     * its siblings to the last one, and a non-null value sends touches to the layers and turns on
     * the disabled-form checks.
     */
    FormElement currentLayer;

    /**
     * Static, so one pause state covers every canvas; setPaused, setInputEnabled and the
     * disabled-frame timeout in paint all write it.
     */
    private static boolean paused = false;

    /**
     * Passed to the layer chain's renderTo on each frame; setRenderer can replace the one the
     * constructor creates.
     */
    private ResourceUtil renderer = null;

    /**
     * Start values only: the constructor and every paint overwrite both sizes from the display,
     * and while the keypad is shown screenHeight covers only the upper three quarters.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 220;

    /**
     * Clock reading taken at the start of each paint; key presses are stamped with it, so repeat
     * delays are measured against the last painted frame rather than the event time.
     */
    public static long frameTime = 0L;
    /**
     * Set true by every pointer release that the keypad does not consume; nothing in this class
     * sets it back to false.
     */
    public static boolean pointerHandled = false;

    public MIDlet midlet;
    private Graphics graphics;
    private int designWidth = 240;
    private int designHeight = 320;

    
    private boolean active = false;

    public static boolean softKeysVisible = false;
    // Set each frame by GameCanvas.run from isShown(); the layers are drawn only while it is on.
    public static boolean shown = false;

    /**
     * Bit layout: 0x1 to 0x200 are digits 0 to 9 (digit n is bit n), 0x400 up, 0x800 down, 0x1000
     * left, 0x2000 right, 0x4000 fire, 0x8000 star, 0x10000 pound, 0x20000 for -6 and its aliases,
     * 0x40000 for -7 and its aliases, 0x80000 for 8 and -8, and 0x100000 for any other code.
     */
    private int keyState = 0;
    /**
     * lastKeyTime and firstKey drive the repeat delay: a press stamps the time and sets firstKey,
     * and the first true result from wasActionTriggered clears firstKey so that later reads wait
     * out 400 ms.
     */
    private long lastKeyTime;
    private boolean firstKey = true;
    private int pressedKeyState = 0;
    /**
     * Set once a letter code or the 9312 code arrives and never set back to false in this class;
     * while it is true, isPrintableKeyDown also looks at lastKeyCode.
     */
    private boolean keyTyped = false;

    /**
     * Code from the last keyPressed after any scan-code mapping; keyReleased leaves it unchanged.
     */
    private int lastKeyCode;

    // Labels of the on-screen keypad, 6 columns by 4 rows
    private static final char keypadLabels[] = new char[]{' ', '\u2191', ' ',
                                                          '1', '2', '3',
                                                          '\u2190', 'F', '\u2192',
                                                          '4', '5', '6',
                                                          ' ', '\u2193', ' ',
                                                          '7', '8', '9',
                                                          'L', ' ', 'R',
                                                          '*', '0', '#'};

    /**
     * Keypad cell under the finger, drawn in the highlight color, or -1 when no cell is held.
     */
    private int selectedKey = -1;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so getWidth and getHeight report the
        // whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = computeScreenHeight();

        // The 204-pixel floor applies only to this first reading; paint recomputes screenHeight on
        // every frame without it.
        if (screenHeight < 204) {
            screenHeight = 204;
        }

        renderer = new ResourceUtil();
    }

    // The on-screen keypad takes the lowest quarter of the display
    private int computeScreenHeight() {
        return softKeysVisible ? (3 * super.getHeight() / 4) :
                                 super.getHeight();
    }

    public final void paint(Graphics graphics) {
        try {
            this.graphics = graphics;

            screenWidth = getWidth();
            screenHeight = computeScreenHeight();
            frameTime = System.currentTimeMillis();

            // drawContent runs before pressedKeyState is cleared below, so subclass polling inside
            // it still sees presses made since the previous frame.
            drawContent(graphics);

            // Layers are drawn only while shown is on, but the disabled-frame counter below runs
            // whenever a layer exists.
            if (currentLayer != null && shown) {
                currentLayer.renderTo(graphics, renderer);

                // drawOverlay is called, with true, only when the topmost sibling is full-screen;
                // otherwise it is skipped for this frame.
                if (getTopLayer() != null && getTopLayer().isFullScreen()) {
                    drawOverlay(graphics, true);
                }
            }

            drawHud(graphics);
            // Clearing the per-frame copy here lets a tap shorter than one frame still count.
            // keyPressed copies keyState into pressedKeyState, and keyReleased clears only
            // keyState, so the press stays visible to the next drawContent and is dropped after it.
            pressedKeyState = 0;

            if (currentLayer != null) {
                if (!FormElement.isEnabled()) {
                    // While a layer is shown and forms are disabled, each painted frame counts up
                    // FormElement.disabledFrames. At 120 frames focus is re-enabled and the pause
                    // flag is cleared, so a disabled menu unlocks itself after 120 repaints.
                    if (++FormElement.disabledFrames >= 120) {
                        FormElement.setFocusEnabled(true);
                        paused = false;
                    }
                } else {
                    // Any enabled frame resets the counter, so the timeout needs 120 disabled
                    // frames in a row.
                    FormElement.disabledFrames = 0;
                }
            }

            // Geometry on a 240 by 320 display: the keypad is 80 pixels tall from y 240, with
            // cells 40 wide and 20 tall, so label 8 is centered at x 100 and drawn from y 260 plus
            // the text offset.
            if (softKeysVisible) {
                int vkHeight = super.getHeight() / 4;
                // The clip is narrowed to the keypad strip before anything is filled there.
                graphics.setClip(0, computeScreenHeight(), screenWidth,
                                 vkHeight);
                int vkTop = computeScreenHeight();
                int vkWidth = screenWidth;
                int cellW = vkWidth / 6;
                int cellH = vkHeight >> 2;
                int textOffsetX = cellW >> 1;
                int textOffsetY = (cellH >> 1) -
                                  (Font.getDefaultFont().getHeight() >> 1);

                graphics.setColor(0);
                graphics.fillRect(0, vkTop, vkWidth, vkHeight);
                graphics.setColor(5472159);

                // Three colored passes draw row and column lines offset from the cell edges, then
                // the black passes redraw the edges themselves and overwrite the colored lines
                // wherever they overlap.
                for (int row = 0; row < 4; ++row) {
                    graphics.drawRect(0, vkTop + row * cellH + 1, vkWidth, 1);
                }

                graphics.setColor(3759220);

                for (int col = 0; col < 6; ++col) {
                    graphics.drawRect(col * cellW, vkTop + 1, 1, vkHeight);
                }

                graphics.setColor(1979971);

                for (int col = 0; col < 6; ++col) {
                    graphics.drawRect((col + 1) * cellW - 2, vkTop + 1, 1,
                                      vkHeight);
                }

                graphics.setColor(0);

                // Five row lines and seven column lines, one more than the rows and columns, also
                // close the outer border.
                for (int row = 0; row < 5; ++row) {
                    graphics.drawRect(0, vkTop + row * cellH, vkWidth, 1);
                }

                for (int col = 0; col < 7; ++col) {
                    graphics.drawRect(col * cellW - 1, vkTop, 1, vkHeight);
                }

                for (int k = 0; k < keypadLabels.length; ++k) {
                    // Only the cell in selectedKey gets the highlight color; blank cells still
                    // draw their space character.
                    if (k == selectedKey) {
                        graphics.setColor(65280);
                    } else {
                        graphics.setColor(16777215);
                    }

                    // Label k sits in column k % 6, row k / 6, the same indexing used by
                    // getTouchKeyIndex and the virtual key switches.
                    graphics.drawChar(keypadLabels[k], k % 6 * cellW + textOffsetX,
                                      vkTop + (k / 6) * cellH + textOffsetY,
                                      Graphics.HCENTER | Graphics.TOP);
                }
            }
        } catch (Exception e) {
            // Any exception ends the frame early and is only printed; if it is thrown before the
            // reset above, pressedKeyState carries over into the next frame.
            e.printStackTrace();
        }
    }

    /**
     * Subclass frame drawing, called first in every paint and before the layers, so layers and the
     * keypad are drawn over it.
     */
    public abstract void drawContent(Graphics graphics);

    public abstract void resetModuleIds();

    public abstract void drawOverlay(Graphics graphics, boolean flag);

    /**
     * Empty hook called after the layers and before the keypad, so what it draws sits above the
     * layers and below the keypad.
     */
    public void drawHud(Graphics graphics) {
    }

    public static void setPaused(boolean flag) {
        paused = flag;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Walks from the topmost layer up through getParent, clearing each node's child with
     * addChild(null) and collecting every FormElement marked uncancellable, then re-adds the
     * collected elements from last found to first. This class's addChild replaces currentLayer
     * instead of stacking, so the element found first, the one nearest the top, ends up as
     * currentLayer. With no top layer the loop does not run and nothing changes.
     */
    public final void removeMarkedLayers() {
        Container top = getTopLayer();
        Vector stack = new Vector();

        Container node;
        for (node = top; node != null; node = node.getParent()) {
            if (node instanceof FormElement && ((FormElement) node).uncancellable) {
                stack.addElement(node);
            }

            node.addChild(null);
        }

        int i = stack.size();
        while (--i >= 0) {
            addChild((FormElement) stack.elementAt(i));
        }
    }

    /**
     * False while GameCanvas.subState is 2, while paused, or while a layer is shown and forms are
     * disabled.
     */
    public final boolean canAcceptInput() {
        return GameCanvas.subState != 2 && !paused &&
               (currentLayer == null || FormElement.isEnabled());
    }

    public final void pointerPressed(int x, int y) {
        if (softKeysVisible) {
            int keyIdx = getTouchKeyIndex(x, y);
            // selectedKey is set even to -1, so a touch above the keypad clears the highlight.
            selectedKey = keyIdx;

            if (keyIdx == -1) {
                ;
            } else if (pressVirtualKey(keyIdx)) {
                return;
            }
        }

        // With GameCanvas.subState 2 the canvas takes the touch even when a layer is shown.
        if (GameCanvas.subState == 2 || currentLayer == null) {
            onPointerDown(x, y);
            return;
        }

        // The layer gets no coordinates for a press; only release and drag pass x and y on.
        currentLayer.handlePointerDown();
    }

    public void onPointerDown(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        if (softKeysVisible) {
            int keyIdx = getTouchKeyIndex(x, y);
            // The highlight is dropped before the cell is resolved, so the next paint shows no
            // selected cell.
            selectedKey = -1;

            // The release goes to the cell under the finger at release time; if the finger slid
            // away from the pressed cell, pointerDragged has already released that cell.
            if (keyIdx == -1) {
                ;
            } else if (releaseVirtualKey(keyIdx)) {
                return;
            }
        }

        pointerHandled = true;

        if (GameCanvas.subState == 2 || currentLayer == null) {
            onPointerUp(x, y);
        } else {
            currentLayer.handlePointerUp(x, y);
        }
    }

    public void onPointerUp(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
        if (softKeysVisible) {
            int keyIdx = getTouchKeyIndex(x, y);

            // When the finger crosses into another cell, the old virtual key is released before
            // the new one is pressed, so at most one virtual key is held; releasing or pressing -1
            // matches no case and does nothing.
            if (keyIdx != selectedKey) {
                releaseVirtualKey(selectedKey);
                selectedKey = keyIdx;
                pressVirtualKey(keyIdx);
            }

            // Drags inside the keypad are consumed; unlike press and release, the route below does
            // not check GameCanvas.subState.
            if (keyIdx != -1) {
                return;
            }
        }

        if (currentLayer == null) {
            onPointerDrag(x, y);
        } else {
            currentLayer.handlePointerDrag(x, y);
        }
    }

    public void onPointerDrag(int x, int y) {
    }

    public final boolean isKeyTyped() {
        return keyTyped;
    }

    public final int getLastKeyCode() {
        return lastKeyCode;
    }

    public final synchronized String getStatusText() {
        return null;
    }

    // Maps a keyboard scan code to the letter key code used for the keypad keys
    private static int mapScanCode(int scanCode) {
        // Each digit's scan code maps to the letter that keyPressed groups with that digit: 53
        // becomes 103, which sets the same 0x20 bit as KEY_NUM5, and 42 and 127 land in the star
        // and pound groups.
        switch (scanCode) {
            case 42:
                return 117;

            case 48:
                return 109;

            case 49:
                return 114;

            case 50:
                return 116;

            case 51:
                return 121;

            case 52:
                return 102;

            case 53:
                return 103;

            case 54:
                return 104;

            case 55:
                return 118;

            case 56:
                return 98;

            case 57:
                return 110;

            case 127:
                return 106;

            default:
                // Other codes are raised by 32, which turns an uppercase ASCII letter into its
                // lowercase form, for example 65 into 97.
                return scanCode + 32;
        }
    }

    public void keyPressed(int keyCode) {
        // The press is stamped with the time of the last paint, not the current clock.
        lastKeyTime = frameTime;
        firstKey = true;

        // Letter codes only set keyTyped; the code 9312 is replaced by the device scan-code system
        // property passed through mapScanCode; all other codes are used as they arrive.
        if ((keyCode < 97 || keyCode > 122) && (keyCode < 65 || keyCode > 90)) {
            if (keyCode == 9312) {
                keyTyped = true;

                try {
                    // A missing or non-numeric property leaves keyCode at 9312, which mapScanCode
                    // turns into 9344, and the switch then records it in the 0x100000 bit.
                    keyCode = Integer.parseInt(System.getProperty(
                            "com.nokia.key.scancode"));
                } catch (NumberFormatException e) {
                }

                keyCode = mapScanCode(keyCode);
            }
        } else {
            keyTyped = true;
        }

        lastKeyCode = keyCode;

        // Each code sets one bit, and a digit, its uppercase and lowercase letter and its
        // scan-code mapping share that bit: 52, 70 and 102 all set 0x10.
        switch (keyCode) {
            case -22:
                
                keyState |= 0x40000;
                break;
            case -21:
                
                keyState |= 0x20000;
                break;
            case -8:
                
                keyState |= 0x80000;
                break;
            case -7:
                
                keyState |= 0x40000;
                break;
            case -6:
                
                keyState |= 0x20000;
                break;
            case 21:
                
                keyState |= 0x20000;
                break;
            case 22:
                
                keyState |= 0x40000;
                break;
            case 35:
            case 74:
            case 106:
                keyState |= 0x10000;
                break;

            case 8:
                
                keyState |= 0x80000;
                break;
            case 42:
            case 85:
            case 117:
                keyState |= 0x8000;
                break;

            case 48:
            case 77:
            case 109:
                keyState |= 0x1;
                break;

            case 49:
            case 82:
            case 114:
                keyState |= 0x2;
                break;

            case 50:
            case 84:
            case 116:
                keyState |= 0x4;
                break;

            case 51:
            case 89:
            case 121:
                keyState |= 0x8;
                break;

            case 52:
            case 70:
            case 102:
                keyState |= 0x10;
                break;

            case 53:
            case 71:
            case 103:
                keyState |= 0x20;
                break;

            case 54:
            case 72:
            case 104:
                keyState |= 0x40;
                break;

            case 55:
            case 86:
            case 118:
                keyState |= 0x80;
                break;

            case 56:
            case 66:
            case 98:
                keyState |= 0x100;
                break;

            case 57:
            case 78:
            case 110:
                keyState |= 0x200;
                break;

            default:
                keyState |= 0x100000;
        }

        // Game actions are added only when no printable key is down, so on devices where
        // getGameAction maps a digit to a direction, the digit bit set just above blocks the
        // direction bit. Once keyTyped is true, any code from 33 to 127 blocks it as well.
        if (!isPrintableKeyDown()) {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyState |= 0x400;
                    break;
                case LEFT:
                    keyState |= 0x1000;
                    break;
                case RIGHT:
                    keyState |= 0x2000;
                    break;
                case DOWN:
                    // Down wipes every other held bit, in keyState and, through the copy below, in
                    // pressedKeyState.
                    keyState = 0;
                    keyState |= 0x800;
                    break;
                case FIRE:
                    keyState |= 0x4000;
            }
        }

        // The per-frame copy takes every held bit, not just the new one, so right after a press
        // pressedKeyState equals keyState.
        pressedKeyState = keyState;
    }

    public void keyReleased(int keyCode) {
        if ((keyCode < 97 || keyCode > 122) &&
                (keyCode < 97 || keyCode > 122)) {
            if (keyCode == 9312) {
                keyTyped = true;

                try {
                    keyCode = Integer.parseInt(System.getProperty(
                            "com.nokia.key.scancode"));
                } catch (NumberFormatException e) {
                }

                keyCode = mapScanCode(keyCode);
            }
        } else {
            keyTyped = true;
        }

        // Each case clears the bit that keyPressed sets for the same code by ANDing with its
        // complement: -262145 is ~0x40000 and -2 is ~0x1.
        switch (keyCode) {
            case -22:
                
                keyState &= -262145;
                break;
            case -21:
                
                keyState &= -131073;
                break;
            case -8:
                
                keyState &= -524289;
                break;
            case -7:
                
                keyState &= -262145;
                break;
            case -6:
                
                keyState &= -131073;
                break;
            case 21:
                
                keyState &= -131073;
                break;
            case 22:
                
                keyState &= -262145;
                break;
            case 35:
            case 74:
            case 106:
                keyState &= -65537;
                break;

            case 8:
                
                keyState &= -524289;
                break;
            case 42:
            case 85:
            case 117:
                keyState &= -32769;
                break;

            case 48:
            case 77:
            case 109:
                keyState &= -2;
                break;

            case 49:
            case 82:
            case 114:
                keyState &= -3;
                break;

            case 50:
            case 84:
            case 116:
                keyState &= -5;
                break;

            case 51:
            case 89:
            case 121:
                keyState &= -9;
                break;

            case 52:
            case 70:
            case 102:
                keyState &= -17;
                break;

            case 53:
            case 71:
            case 103:
                keyState &= -33;
                break;

            case 54:
            case 72:
            case 104:
                keyState &= -65;
                break;

            case 55:
            case 86:
            case 118:
                keyState &= -129;
                break;

            case 56:
            case 66:
            case 98:
                keyState &= -257;
                break;

            case 57:
            case 78:
            case 110:
                keyState &= -513;
                break;

            default:
                keyState &= -1048577;
        }

        // -1024 is ~1023, so both tests look for any bit from 0x400 up in either mask; bit 31 is
        // never set here, so > 0 works as a non-zero test. When the result is false, keyState
        // holds no direction or fire bits, so skipping the switch clears nothing that was set.
        boolean stillHeld = (keyState & -1024) > 0 ||
                            (pressedKeyState & -1024) > 0;

        if (stillHeld) {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyState &= -1025;
                    break;
                case LEFT:
                    keyState &= -4097;
                    break;
                case RIGHT:
                    keyState &= -8193;
                    break;
                case DOWN:
                    keyState &= -2049;
                    break;
                case FIRE:
                    keyState &= -16385;
            }
        }
    }

    /**
     * Drops held keys and per-frame presses together, so no poll returns true until a new press
     * arrives; lastKeyTime and firstKey are left as they are.
     */
    public final void clearKeys() {
        pressedKeyState = 0;
        keyState = 0;
    }

    /**
     * action is a bit index into the masks, for example 10 for up (0x400). The result is false
     * within 400 ms of the last press when a true result has already been given, a layer is shown
     * and nothing was pressed this frame; otherwise it is true while the bit is fresh or held.
     * Example: a press at frameTime 1000 reads true once, then false at 1200 and true again from
     * 1400 on. With no layer there is no delay, and a held key reads true on every call.
     */
    public final boolean wasActionTriggered(byte action) {
        long elapsed = frameTime - lastKeyTime;

        if (elapsed < 400L && !firstKey && currentLayer != null &&
                pressedKeyState == 0) {
            return false;
        }

        if ((pressedKeyState >>> action & 1) == 1) {
            firstKey = false;
            return true;
        }

        if ((keyState >>> action & 1) == 1) {
            firstKey = false;
            return true;
        }

        return false;
    }

    /**
     * Same test as wasActionTriggered, but allowRepeat switches the 400 ms delay instead of a
     * shown layer: true applies the delay, and false lets a held key read true on every call.
     */
    public final boolean wasActionTriggeredWithRepeat(byte action,
                                                      boolean allowRepeat) {
        long elapsed = frameTime;

        if (allowRepeat && elapsed - lastKeyTime < 400L && !firstKey &&
                pressedKeyState == 0) {
            return false;
        }

        if ((pressedKeyState >>> action & 1) == 1) {
            firstKey = false;
            return true;
        }

        if ((keyState >>> action & 1) == 1) {
            firstKey = false;
            return true;
        }

        return false;
    }

    public final boolean hasAnyKeyState() {
        return keyState != 0 || pressedKeyState != 0;
    }

    /**
     * Returns the lowest bit index set in either mask, or -1 when both are zero; for example 2
     * held with up (0x4 | 0x400) gives 2.
     */
    public final int getFirstPressedKeyBit() {
        int firstBit = -1;

        for (int b = 0; b < 32; ++b) {
            if ((keyState >> b & 1) != 0 || (pressedKeyState >> b & 1) != 0) {
                firstBit = b;
                break;
            }
        }

        return firstBit;
    }

    /**
     * 1023 covers the ten digit bits 0x1 to 0x200. Because keyTyped stays true, after one letter
     * key the lastKeyCode test alone keeps this true: after keyPressed(50) it stays true even once
     * the key is released.
     */
    public final boolean isPrintableKeyDown() {
        if (keyTyped && lastKeyCode > 32 && lastKeyCode < 128) {
            return true;
        }

        return (keyState & 1023) != 0 || (pressedKeyState & 1023) != 0;
    }

    public final void setRenderer(ResourceUtil renderer) {
        this.renderer = renderer;
    }

    public final FormElement getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Replaces the whole chain instead of appending; a new element is flagged pendingOpen and gets
     * this canvas as owner, while null just empties the chain.
     */
    public final void addChild(FormElement child) {
        currentLayer = child;

        if (child != null) {
            child.pendingOpen = true;
            child.setOwner(this);
        }
    }

    /**
     * Layers stack along the sibling chain, so the topmost layer is the last sibling of
     * currentLayer.
     */
    public final FormElement getTopLayer() {
        return currentLayer != null ? currentLayer.lastSibling() : null;
    }

    /**
     * Returning null makes this canvas the end of any getParent walk that reaches it.
     */
    public final Container getParent() {
        return null;
    }

    /**
     * The FormElement focus flag is static and is changed only when a layer exists; paused is
     * updated either way, so passing false with no layer still blocks canAcceptInput and isIdle.
     */
    public final void setInputEnabled(boolean running) {
        if (currentLayer != null) {
            FormElement.setFocusEnabled(running);
        }

        paused = !running;
    }

    /**
     * Same test as canAcceptInput without the GameCanvas.subState check.
     */
    public final boolean isIdle() {
        return !paused && (currentLayer == null || FormElement.isEnabled());
    }

    public final FormElement findLayer(String formName) {
        return currentLayer != null ? currentLayer.findForm(formName) : null;
    }

    /**
     * Compares the first layer's name, then searches its siblings; name must not be null while a
     * layer exists, because name.equals is called on it.
     */
    public final FormElement getForm(String name) {
        if (currentLayer != null) {
            if (name.equals(currentLayer.getName())) {
                return currentLayer;
            }

            return currentLayer.findNextSibling(name);
        }

        return null;
    }

    /**
     * key is a keypad cell index as in keypadLabels. Digit, star, pound and L/R cells go through
     * keyPressed. Arrow and F cells set game-action bits directly and copy them to pressedKeyState,
     * leaving lastKeyTime and firstKey alone.
     */
    private final boolean pressVirtualKey(int key) {
        switch (key) {
            case 1:
                keyState |= 0x400;
                pressedKeyState = keyState;
                break;
            case 3:
                keyPressed(KEY_NUM1);
                break;
            case 4:
                keyPressed(KEY_NUM2);
                break;
            case 5:
                keyPressed(KEY_NUM3);
                break;
            case 6:
                keyState |= 0x1000;
                pressedKeyState = keyState;
                break;
            case 7:
                keyState |= 0x4000;
                pressedKeyState = keyState;
                break;
            case 8:
                keyState |= 0x2000;
                pressedKeyState = keyState;
                break;
            case 9:
                keyPressed(KEY_NUM4);
                break;
            case 10:
                keyPressed(KEY_NUM5);
                break;
            case 11:
                keyPressed(KEY_NUM6);
                break;
            case 13:
                keyState |= 0x800;
                pressedKeyState = keyState;
                break;
            case 15:
                keyPressed(KEY_NUM7);
                break;
            case 16:
                keyPressed(KEY_NUM8);
                break;
            case 17:
                keyPressed(KEY_NUM9);
                break;
            case 18:
                keyPressed(-6);
                break;
            case 20:
                keyPressed(-7);
                break;
            case 21:
                keyPressed(KEY_STAR);
                break;
            case 22:
                keyPressed(KEY_NUM0);
                break;
            case 23:
                keyPressed(KEY_POUND);
        }

        // The result is true for every index, including blank cells 0, 2, 12, 14 and 19,
        // out-of-range cells and -1, none of which match a case.
        return true;
    }

    /**
     * Mirrors pressVirtualKey; bits set directly are cleared in keyState only, and pressedKeyState
     * keeps them until the next paint.
     */
    private final boolean releaseVirtualKey(int key) {
        switch (key) {
            case 1:
                // -1025 is ~0x400; the other direct cases clear 0x1000, 0x4000, 0x2000 and 0x800
                // in the same way.
                keyState &= -1025;
                break;
            case 3:
                keyReleased(KEY_NUM1);
                break;
            case 4:
                keyReleased(KEY_NUM2);
                break;
            case 5:
                keyReleased(KEY_NUM3);
                break;
            case 6:
                keyState &= -4097;
                break;
            case 7:
                keyState &= -16385;
                break;
            case 8:
                keyState &= -8193;
                break;
            case 9:
                keyReleased(KEY_NUM4);
                break;
            case 10:
                keyReleased(KEY_NUM5);
                break;
            case 11:
                keyReleased(KEY_NUM6);
                break;
            case 13:
                keyState &= -2049;
                break;
            case 15:
                keyReleased(KEY_NUM7);
                break;
            case 16:
                keyReleased(KEY_NUM8);
                break;
            case 17:
                keyReleased(KEY_NUM9);
                break;
            case 18:
                keyReleased(-6);
                break;
            case 20:
                keyReleased(-7);
                break;
            case 21:
                keyReleased(KEY_STAR);
                break;
            case 22:
                keyReleased(KEY_NUM0);
                break;
            case 23:
                keyReleased(KEY_POUND);
        }

        return true;
    }

    // Returns the index of the on-screen keypad cell under the point, or -1 above the keypad
    private int getTouchKeyIndex(int x, int y) {
        int vkHeight = super.getHeight() / 4;
        int vkTop = super.getHeight() - vkHeight;

        if (y < vkTop) {
            return -1;
        }

        // Example on a 240 by 320 display: the keypad starts at y 240 with cells 40 by 20, so a
        // touch at (100, 265) gives column 2, row 1 and index 8, the right-arrow cell. Math.min
        // keeps touches in the leftover pixels right of the sixth column in column 5.
        int cellH = vkHeight / 4;
        int cellW = screenWidth / 6;
        return Math.min(x / cellW, 5) + 6 * ((y - vkTop) / cellH);
    }

    public static void logMessage(String message) {
        ResourceUtil.log(message);
    }
}
