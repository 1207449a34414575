/*
 * Draws four screens onto a MIDP Graphics: the timed intro sequence (paintIntro), the main menu
 * (paintMenu), the loading screen with its percent counter (paintLoading) and the in-game overlay
 * (paintScene with its private HUD helpers). The constructor fills the static images array and
 * stamps timestamps[0], which hasElapsed then measures against. When paintIntro reaches stage 32
 * it replaces that array with two menu images, loads logo and switches the canvas to screen state
 * 1, so paintMenu relies on paintIntro having finished. paintScene stores its time argument in
 * timer, which updateTimers, drawHud and drawCooldowns use as the current clock in milliseconds.
 * Much of the state is static (images, sound, markX/markY, slideOut, labelMode, showWait,
 * animating), so other code can change what the next frame draws.
 */
package main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.AnimationManager;
import unnamed.Attachment;
import unnamed.LayoutState;
import unnamed.PlayerUnit;
import unnamed.FrameTimer;
import unnamed.ResourceUtil;
import unnamed.DataLoader;
import unnamed.GameUnit;
import unnamed.TargetSelector;
import unnamed.Widget;
import unnamed.PendingCall;
import unnamed.SceneNode;
import unnamed.MarkerUnit;
import unnamed.StoredUnit;
import unnamed.TerrainRenderer;

/**
 * One instance holds the canvas and the per-screen counters. The static fields are shared with the
 * rest of the program and outlive any single instance.
 */
public final class SplashScreen {
    /**
     * Loads /logo/logo0.png onward into every slot of the current static images array (14 on first
     * use). It then stamps the clock, so the first two-second wait in paintIntro counts from
     * construction.
     */
    public SplashScreen(GameCanvas canvas) {
        this.canvas = canvas;
        loadImages("/logo/logo");
        markTime((byte) 0);
    }

    /**
     * While false, paintScene returns at once: nothing is drawn and timer keeps its old value.
     */
    protected final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draws one gameplay frame in a fixed order: labels over world objects, chat, minimap with
     * compass and mark line, minimap frame and title, current unit card, party list, HUD, the card
     * for a second target, then the wait notice. Each later step paints over the earlier ones.
     */
    public final void paintScene(Graphics g, int time) {
        if (!visible) {
            return;
        }

        // Homogeneous x, y, z, w, reused for every node. w is reset to 1 before each transform
        // because the projection leaves the perspective divisor in it.
        float[] point = new float[4];
        for (int i = 0; i < TargetSelector.instance.objects.size(); ++i) {
            SceneNode node;
            // Only GameUnits that have a translation get labels. Any other node falls through to
            // the Attachment test below.
            if ((node = (SceneNode) TargetSelector.instance.objects.get(i)) != null && node instanceof GameUnit && node.getTranslation() != null) {
                // For the player unit this reduces to rendering enabled and visible. For any other
                // unit, either one is enough.
                if ((node != PlayerUnit.getInstance() || node.getNativeNode().isRenderingEnabled() && node.isVisible()) && (node.getNativeNode().isRenderingEnabled() || node.isVisible())) {
                    point[3] = 1.0F;
                    System.arraycopy(node.getTranslation(), 0, point, 0, 3);
                    // The label anchor is lifted in world y above the node's origin: 23 units for
                    // units with hasSub, 20 otherwise.
                    if (((GameUnit) node).hasSub) {
                        point[1] += 23.0F;
                    } else {
                        point[1] += 20.0F;
                    }

                    // project the label anchor into screen space
                    point[3] = 1.0F;
                    canvas.camera.transform.transform(point);
                    point[3] = 1.0F;
                    canvas.camera.projection.transform(point);
                    // Perspective divide. An on-screen point now has x and y in normalised device
                    // coordinates from -1 to 1.
                    point[0] /= point[3];
                    point[1] /= point[3];
                    // NDC x of -1 maps to 0 and +1 maps to screenWidth; e.g. x 0 on a 240-pixel
                    // screen gives 120. The y formula flips the axis so +1 is the top. Anchors
                    // that land above y 10, including any above the screen, get no label.
                    int screenX = (int) ((point[0] + 1.0F) * GameCanvas.screenWidth * 0.5D);
                    int screenY;
                    if ((screenY = (int) ((1.0F - point[1]) * GameCanvas.screenHeight * 0.5D)) >= 10) {
                        drawUnitLabel(g, (GameUnit) node, screenX, screenY, true);
                        // A MarkerUnit with showing set paints its own marker at the same screen
                        // point, after the label.
                        if (node instanceof MarkerUnit && ((MarkerUnit) node).showing) {
                            ((MarkerUnit) node).paint(g, screenX, screenY);
                        }
                    }
                }
            } else if (node != null && node instanceof Attachment && node.getTranslation() != null) {
                // Attachments use a smaller 10-unit lift. They skip the y >= 10 cutoff and draw
                // their name in the Attachment's own colour, anchored TOP|HCENTER (17).
                point[3] = 1.0F;
                System.arraycopy(node.getTranslation(), 0, point, 0, 3);
                point[1] += 10.0F;
                point[3] = 1.0F;
                canvas.camera.transform.transform(point);
                point[3] = 1.0F;
                canvas.camera.projection.transform(point);
                point[0] /= point[3];
                point[1] /= point[3];
                int screenX = (int) ((point[0] + 1.0F) * GameCanvas.screenWidth * 0.5D);
                int screenY = (int) ((1.0F - point[1]) * GameCanvas.screenHeight * 0.5D);
                ResourceUtil.drawText(g, node.name, screenX, screenY, 0, ((Attachment) node).color, 17);
            }
        }

        // Stored after the label pass and before the HUD, so drawHud, drawCooldowns and any
        // updateTimers call before the next frame see this frame's time.
        timer = time;
        ChatPanel.paint(g, ChatPanel.displayMode);
        // The chat panel may leave a narrower clip behind. Clearing it here lets the minimap copy
        // reach the top-right corner.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Copies a square of side 2*gridSize from renderer.pixels (scanline 2*gridSize) to the
        // top-right corner; pixels needs (2*gridSize)^2 ints, e.g. 4096 for gridSize 32. Skipped
        // while the canvas is hidden: the frame then goes to a 1x1 scratch image, and the
        // emulator's drawRGB throws for pixels off its target instead of clipping them.
        if (BaseCanvas.shown) {
            g.drawRGB(canvas.terrainRenderer.pixels, 0, TerrainRenderer.gridSize << 1, GameCanvas.screenWidth - (TerrainRenderer.gridSize << 1), 0, TerrainRenderer.gridSize << 1, TerrainRenderer.gridSize << 1, false);
        }
        // The compass and mark line are drawn only while a current unit exists. They are centred
        // on the minimap centre (screenWidth - gridSize, gridSize).
        g.setColor(65297);
        if (TargetSelector.current != null) {
            // compass needle pointing along the camera heading
            int radius = markSize + 2;
            // The needle is radius = markSize + 2 = 6 pixels long and is drawn from the centre to
            // the centre minus (dx, dy). E.g. dirX 1, dirY 0 gives dy -6, dx 0, so the tip is 6
            // pixels below the centre.
            int dy = (int) (-radius * canvas.camera.getDirX());
            int dx = (int) (radius * canvas.camera.getDirY());
            g.drawLine(GameCanvas.screenWidth - TerrainRenderer.gridSize, TerrainRenderer.gridSize, -dx + GameCanvas.screenWidth - TerrainRenderer.gridSize, -dy + TerrainRenderer.gridSize);
            // A circle of diameter markSize around the minimap centre.
            g.drawArc(GameCanvas.screenWidth - TerrainRenderer.gridSize - (markSize >> 1), TerrainRenderer.gridSize - (markSize >> 1), markSize, markSize, 0, 360);
            // markX of -1 means no mark. Subtraction binds tighter than <<, so the tile offset is
            // doubled: each tile is 2 pixels, and a mark 5 tiles east ends 10 pixels right of
            // centre. The clip keeps the line inside the minimap square, and the colour is set
            // through DirectGraphics so it can carry alpha.
            if (markX >= 0) {
                g.setClip(GameCanvas.screenWidth - (TerrainRenderer.gridSize << 1), 0, TerrainRenderer.gridSize << 1, TerrainRenderer.gridSize << 1);
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.setARGBColor(-2130706433);
                g.drawLine(GameCanvas.screenWidth - TerrainRenderer.gridSize, TerrainRenderer.gridSize, GameCanvas.screenWidth - TerrainRenderer.gridSize + (markX - TargetSelector.current.tile[0] << 1), TerrainRenderer.gridSize + (markY - TargetSelector.current.tile[1] << 1));
            }

            // Once the current unit stands on the marked tile, markX goes back to -1 and the line
            // stops. markY keeps its value.
            if (markX == TargetSelector.current.tile[0] && markY == TargetSelector.current.tile[1]) {
                markX = -1;
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The inner rectangle outlines the 2*gridSize square. The second one is a pixel wider on
        // each side and a pixel taller, giving a double border.
        g.setColor(16775577);
        g.drawRect(GameCanvas.screenWidth - (TerrainRenderer.gridSize << 1), 0, TerrainRenderer.gridSize << 1, TerrainRenderer.gridSize << 1);
        g.setColor(0);
        g.drawRect(GameCanvas.screenWidth - (TerrainRenderer.gridSize << 1) - 1, 0, (TerrainRenderer.gridSize << 1) + 2, (TerrainRenderer.gridSize << 1) + 1);
        g.setColor(7668);
        // Anchor 24 is TOP|RIGHT, so the title ends at the right screen edge, 7 pixels below the
        // minimap.
        ResourceUtil.drawText(g, TerrainRenderer.title, GameCanvas.screenWidth, (TerrainRenderer.gridSize << 1) + 7, 0, TerrainRenderer.titleColor, 24);
        if (TargetSelector.current != null) {
            // The minimap view is drawn for the current unit's tile, centred horizontally on the
            // minimap and placed just under its frame. The current unit's card follows at x 12.
            GameCanvas.sprites.drawMiniMap(g, TargetSelector.current.tile[0], TargetSelector.current.tile[1], GameCanvas.screenWidth - TerrainRenderer.gridSize, (TerrainRenderer.gridSize << 1) + 1);
            drawUnitCard(g, TargetSelector.current, 12, 0, 15);
        }

        // Party rows start at y 45. They move down by lineHeight + 4 when a message header shows,
        // which is the same test drawUnitCard uses. Each row advances by level * 11 + 25; e.g.
        // level 2 gives 47 pixels.
        if (!PlayerUnit.getInstance().units.isEmpty()) {
            int shifted = 0;
            if (GameCanvas.messageQueue.size() > 0 && GameCanvas.messageType < 2) {
                shifted = 1;
            }
            int memberY = (shifted != 0 ? LayoutState.lineHeight + 4 : 0) + 45;
            for (int i = 0; i < PlayerUnit.getInstance().units.size(); i++) {
                GameUnit member = (GameUnit) PlayerUnit.getInstance().units.get(i);
                g.setColor(2045931);
                String label = member.name;
                // Names longer than two characters are cut to their first two plus "..", so "Alex"
                // becomes "Al..".
                if (member.name.length() > 2) {
                    label = member.name.substring(0, 2) + "..";
                }
                g.drawString(label, 44, memberY - 5, Graphics.TOP | Graphics.LEFT);
                drawUnitIcon(g, member, 0, memberY, 3);
                memberY += member.getLevel() * 11 + 25;
            }
        }

        drawHud(g);

        g.setColor(16777215);
        // A second card at x 92 is shown only for a target that differs from the current unit. Its
        // label goes at a fixed (130, 40) with draw false, so no marker sprite is added.
        if (TargetSelector.target != null && TargetSelector.target != TargetSelector.current) {
            drawUnitCard(g, TargetSelector.target, 92, 0, 15);
            if (TargetSelector.target instanceof GameUnit) {
                drawUnitLabel(g, (GameUnit) TargetSelector.target, 130, 40, false);
            }
        }

        // The centred notice is drawn last, so it sits above the whole HUD while showWait is set.
        if (showWait) {
            ResourceUtil.drawText(g, "Ждите!", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 10066329, 7668, 17);
        }
    }

    /**
     * slot 3 applies to all three itemKeys; 0 to 2 pick one key, and any other value goes outside
     * itemKeys. A press copies values[0], which must be an Integer, into flags as seconds and sets
     * count = timer + flags * 1000; e.g. 5 at timer 10000 gives 15000. A release sets count =
     * timer, which drawCooldowns reads as nothing left.
     */
    public final void updateTimers(byte slot, boolean pressed) {
        if (slot == 3) {
            // Each key needs its own pass over every entry, because more than one entry may share
            // a name.
            for (int i = 0; i < itemKeys.length; i++) {
                Enumeration e = canvas.mapTable.getEntries().elements();
                while (e.hasMoreElements()) {
                    PendingCall item;
                    if ((item = (PendingCall) e.nextElement()).name.equals(itemKeys[i]) && pressed == true) {
                        item.flags = (short) ((Integer) item.values[0]).intValue();
                        item.count = timer + item.flags * 1000;
                    } else if (item.name.equals(itemKeys[i]) && pressed == false) {
                        item.count = timer;
                    }
                }
            }

        } else {
            Enumeration e = canvas.mapTable.getEntries().elements();
            while (e.hasMoreElements()) {
                PendingCall item;
                if ((item = (PendingCall) e.nextElement()).name.equals(itemKeys[slot]) && pressed == true) {
                    item.flags = (short) ((Integer) item.values[0]).intValue();
                    item.count = timer + item.flags * 1000;
                } else if (item.name.equals(itemKeys[slot]) && pressed == false) {
                    item.count = timer;
                }
            }
        }
    }

    /**
     * Lays out the bottom panel and the life counter on every call, and steps the page-flip
     * animation one stage per frame while slideOut is set.
     */
    private void drawHud(Graphics g) {
        panelY = BaseCanvas.screenHeight - 32;
        // Tracing from 18: 9, then 0 (reverse and switch page), then 9, then 18 (stop). A flip
        // therefore takes four frames, and the page changes on the second.
        if (slideOut) {
            if (slideReversed) {
                slideOffset += 9;
                if (slideOffset >= 18) {
                    slideOut = false;
                    slideReversed = false;
                }
            } else {
                slideOffset -= 9;
            }
            if (slideOffset == 0) {
                slideReversed = true;
                // The new page is DataLoader.currentLayer - 2; it must keep shortcutPage*9 + slot
                // inside skillNames.
                PlayerUnit.getInstance().shortcutPage = (byte) (DataLoader.currentLayer - 2);
            }
        }
        // Order matters: the slot bar background comes first, the progress strip sits on top of
        // it, the two end caps (sprite 3, one mirrored) follow, and the cooldown sweeps come last
        // so they cover the skill icons.
        drawSlotBar(g, panelX, panelY + 8);
        drawLoadingBar(g, panelX + 2, panelY + 3);
        GameCanvas.sprites.drawSprite(g, 3, panelX - 9, panelY, 0);
        GameCanvas.sprites.drawSprite(g, 3, panelX + 131, panelY, ResourceUtil.transMirror);
        drawCooldowns(g, panelX + 5, panelY + 12);

        // The life icon toggles on frames where frameTime is a multiple of 8 while lifeCount is
        // positive, and stays lit at zero. The alert sprite appears only on frames that are a
        // multiple of 4.
        int lifeX = BaseCanvas.screenWidth - 30;
        int lifeY = BaseCanvas.screenHeight - 32;
        if (PlayerUnit.lifeCount > 0) {
            if (BaseCanvas.frameTime % 8L == 0L) {
                blinkOn = !blinkOn;
            }
        } else {
            blinkOn = true;
        }
        if (blinkOn) {
            GameCanvas.sprites.drawSprite(g, 277, lifeX, lifeY, 0);
        }
        if (PlayerUnit.hasAlert && BaseCanvas.frameTime % 4L == 0L) {
            GameCanvas.sprites.drawSprite(g, 278, lifeX + 14, lifeY - 13, 0);
        }
        GameCanvas.sprites.drawNumber(g, PlayerUnit.lifeCount, lifeX + 14, lifeY);

        // The nonzero castMillis check guards the division. progress is a percentage that
        // doubles as pixels of the 100-pixel bar, e.g. 750 of 1500 gives 50.
        if (PlayerUnit.getInstance().getState() == 6 && PlayerUnit.getInstance().castMillis != 0) {
            int progress = (timer - PlayerUnit.getInstance().castStart) * 100 / PlayerUnit.getInstance().castMillis;
            // The bar is centred: it starts 50 pixels left of the middle and 70 above the bottom.
            // The skill label is anchored BOTTOM|HCENTER (33) 4 pixels above it.
            int barX = (GameCanvas.screenWidth >> 1) - 50;
            int barY = GameCanvas.screenHeight - 70;
            ResourceUtil.drawText(g, PlayerUnit.getInstance().currentSkill.label, GameCanvas.screenWidth >> 1, barY - 4, 0, 16777215, 33);
            g.setColor(5719343);
            g.fillRoundRect(barX - 2, barY - 2, 104, 10, 4, 4);
            g.setColor(2501666);
            g.fillRoundRect(barX, barY, 100, 6, 3, 3);
            g.setColor(11900001);
            g.drawRoundRect(barX, barY + 1, progress, 3, 2, 2);
            g.setColor(6572844);
            g.fillRect(barX + 1, barY + 2, progress - 1, 2);
        }
    }

    /**
     * Draws a 120-pixel progress strip for tileX out of tileY, filled one column at a time with a
     * colour blended across the filled width.
     */
    private static void drawLoadingBar(Graphics g, int x, int y) {
        // A zero tileY is replaced by 1 with tileX 0 before dividing, which gives an empty strip
        // instead of a division by zero.
        if (PlayerUnit.getInstance().tileY == 0) {
            PlayerUnit.getInstance().tileY = 1;
            PlayerUnit.getInstance().tileX = 0;
        }
        int width = 120;
        // When tileX < tileY the long arithmetic keeps tileX * 120 from overflowing; e.g. 30 of 60
        // gives 60. Otherwise the strip is full at 120.
        if (PlayerUnit.getInstance().tileX < PlayerUnit.getInstance().tileY) {
            width = (int) ((long) PlayerUnit.getInstance().tileX * 120L / (long) PlayerUnit.getInstance().tileY);
        }
        y -= 8;
        g.setColor(1903107);
        g.fillRect(x + 15, y + 6, 118, 5);

        for (int i = 0; i < width; ++i) {
            g.setColor(Widget.blendColor(14228311, 15068757, i, width));
            g.fillRect(x + 15 + i, y + 6, 1, 5);
        }

        g.setColor(16777071);
        g.drawLine(x + 15, y + 5, x + 130, y + 5);
        g.setColor(3213058);
        g.drawLine(x + 15, y + 6, x + 130, y + 6);
        g.drawLine(x + 15, y + 12, x + 130, y + 12);
        g.setColor(15172100);
        g.drawLine(x + 15, y + 11, x + 130, y + 11);

        // Once started from outside, the end-of-strip sprite alternates between spriteBase + 61
        // and + 62 for nine calls (animFrame 0 to 8), then resets itself.
        if (animating) {
            GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 61 + animFrame % 2, x + 18 + width, y + 2, 0);
            if (++animFrame > 8) {
                animating = false;
                animFrame = 0;
            }
        }
    }

    /**
     * Draws the shortcut bar: background, border lines and one framed slot every 16 pixels. count
     * is half of skillNames.length. Icons are drawn only for names that are non-null, not the
     * string "null" and present in mapTable, using the PendingCall's priority as the sprite id.
     */
    private void drawSlotBar(Graphics g, int x, int y) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int slotX = x + 5;
        int sideY = y + 9;

        g.setColor(1903107);
        g.fillRect(x, y, 150, barHeight);
        g.setColor(5789187);
        g.drawLine(slotX, y, slotX + 150, y);
        g.drawLine(slotX, y + 2, slotX + 150, y + 2);
        g.drawLine(slotX - 4, sideY, slotX - 4, sideY + 17);
        g.drawLine(slotX + 145, sideY, slotX + 145, sideY + 17);
        g.setColor(8655367);
        g.drawLine(slotX - 5, sideY, slotX - 5, sideY + 17);
        g.drawLine(slotX + 146, sideY, slotX + 146, sideY + 17);
        g.setColor(16775577);
        g.drawLine(slotX, y + 1, slotX + 150, y + 1);
        g.setColor(13656579);
        g.drawLine(slotX + 14, y + barHeight - 3, slotX + 150, y + barHeight - 3);
        g.setColor(16763770);
        g.drawLine(slotX + 14, y + barHeight - 2, slotX + 150, y + barHeight - 2);
        g.setColor(10630400);
        g.drawLine(slotX + 14, y + barHeight - 1, slotX + 150, y + barHeight - 1);

        int startX = slotX;
        int slotY = y + 4;
        int count = PlayerUnit.getInstance().skillNames.length >> 1;
        for (int i = 0; i < count; i++) {
            GameCanvas.sprites.drawSprite(g, 45, slotX, slotY, 0);
            // Skills are paged with a stride of 9: page shortcutPage covers
            // skillNames[shortcutPage*9] onward for count slots, count being half the array. E.g.
            // 18 names give 9 slots, pages at 0 and 9.
            int index = PlayerUnit.getInstance().shortcutPage * 9 + i;
            PendingCall item;
            if (PlayerUnit.getInstance().skillNames[index] != null && !"null".equals(PlayerUnit.getInstance().skillNames[index])
                    && (item = (PendingCall) canvas.mapTable.getEntries().get(PlayerUnit.getInstance().skillNames[PlayerUnit.getInstance().shortcutPage * 9 + i])) != null) {
                GameCanvas.sprites.drawSprite(g, item.priority, slotX + 1, slotY + 1, 0);
            }
            slotX += 16;
        }
        // The direction sprite sits over the first slot, 8 pixels in and 12 down.
        GameCanvas.sprites.drawDirection(g, startX + 8, y + 12, 16);
    }

    /**
     * Darkens each skill slot with a pie sweep for the time left. The slot positions match
     * drawSlotBar: x advances 16 per slot even when the slot is empty.
     */
    private void drawCooldowns(Graphics g, int x, int y) {
        int count = PlayerUnit.getInstance().skillNames.length >> 1;
        for (int i = 0; i < count; i++) {
            String key;
            if ((key = PlayerUnit.getInstance().skillNames[PlayerUnit.getInstance().shortcutPage * 9 + i]) != null && !key.equals("null")) {
                PendingCall item;
                // An item with an owner uses the owner's cooldown in seconds and readyTime.
                // Otherwise the item's own flags and count, set by updateTimers, are used, but
                // only when flags is positive.
                if ((item = (PendingCall) canvas.mapTable.getEntries().get(PlayerUnit.getInstance().skillNames[PlayerUnit.getInstance().shortcutPage * 9 + i])) != null && item.owner != null) {
                    int total = item.owner.cooldown * 1000;
                    int remaining = item.owner.readyTime - timer;
                    int top = y + 2;
                    if (total != 0 && remaining > 0) {
                        // The sweep starts at 90 degrees (the top) and turns counterclockwise in
                        // MIDP. Its angle is the share of time left; e.g. 2500 ms left of 10000
                        // gives 90 degrees. The 26-pixel arc, clipped to the 14-pixel icon, fills
                        // the icon's corners.
                        int angle = remaining * 360 / total;
                        g.clipRect(x, top, 14, 14);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.setARGBColor(-861888352);
                        g.fillArc(x - 5, top - 5, 26, 26, 90, angle);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                } else if (item != null && item.flags > 0) {
                    int total = item.flags * 1000;
                    int remaining = item.count - timer;
                    int top = y + 2;
                    if (total != 0 && remaining > 0) {
                        int angle = remaining * 360 / total;
                        g.clipRect(x, top, 14, 14);
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.setARGBColor(-861888352);
                        g.fillArc(x - 5, top - 5, 26, 26, 90, angle);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
            }
            x += 16;
        }
    }

    /**
     * Draws a unit's portrait, stat bars, numbers and item icons with its top-left at (x, y).
     * Nodes that are not GameUnits draw nothing, and anchor is not read here either.
     */
    private static void drawUnitCard(Graphics g, SceneNode node, int x, int y, int anchor) {
        if (node != null && node instanceof GameUnit) {
            GameUnit unit = (GameUnit) node;
            // The same message-header test as the party list moves the card below the header line.
            if (GameCanvas.messageQueue.size() > 0 && GameCanvas.messageType < 2) {
                y = 0 + (LayoutState.lineHeight + 4);
            }
            // gatherable is read before clampStats runs, and clampStats runs before any bar width
            // is computed.
            boolean gatherable = unit.gatherable;
            unit.clampStats();
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int barY = y + 8;
            // Each stat row is a three-line band 6 pixels apart from x + 40 to x + 65. The row
            // frame sprite moves 6 pixels up for the two-row gatherable layout.
            GameCanvas.sprites.drawSprite(g, 301, x + 49 + 15, gatherable ? barY - 3 : barY + 3, 0);
            // Gatherable units get two stat rows, others four; a black gap follows every row
            // but the last.
            int rows = gatherable ? 2 : 4;

            for (int row = 0; row < rows; ++row) {
                g.setColor(13591552);
                g.drawLine(x + 47 - 7, barY + 3 + row * 6, x + 47 + 15 + 10 - 7, barY + 3 + row * 6);
                g.setColor(16766073);
                g.drawLine(x + 47 - 7, barY + 4 + row * 6, x + 47 + 15 + 10 - 7, barY + 4 + row * 6);
                g.setColor(4916992);
                g.drawLine(x + 47 - 7, barY + 5 + row * 6, x + 47 + 15 + 10 - 7, barY + 5 + row * 6);

                if (row < (gatherable ? 1 : 3)) {
                    g.setColor(0);
                    g.fillRect(x + 47 - 7, barY + 6 + row * 6, 26, 3);
                }
            }

            g.setColor(10262150);

            // Portrait by typeId bits: 0x20 gives sprite 274; else 0x10000000, 0x10 or 0x1000 give
            // moveMode + 4; else 0x10000 or 2 give portraitId when gatherable, otherwise 275 or 274 by
            // flag bit 0x1000000. Other types get no portrait.
            if ((unit.flags | 0x20) != unit.flags) {
                if ((unit.flags | 0x10000000) == unit.flags || (unit.flags | 0x10) == unit.flags || (unit.flags | 0x1000) == unit.flags) {
                    GameCanvas.sprites.drawSprite(g, unit.moveMode + 4, x + 10, y + 5, 0);
                } else if ((unit.flags | 0x10000) == unit.flags || (unit.flags | 2) == unit.flags) {
                    if (gatherable) {
                        g.setColor(1903107);
                        g.fillRect(x + 9, y + 5, 28, 28);
                        GameCanvas.sprites.drawSprite(g, unit.portraitId, x + 17, y + 16, 0);
                    } else if ((unit.getTypeId() | 0x1000000) == unit.getTypeId()) {
                        GameCanvas.sprites.drawSprite(g, 275, x + 10, y + 5, 0);
                    } else {
                        GameCanvas.sprites.drawSprite(g, 274, x + 10, y + 5, 0);
                    }
                }
            } else {
                GameCanvas.sprites.drawSprite(g, 274, x + 10, y + 5, 0);
            }

            GameCanvas.sprites.drawSprite(g, 299, x + 1, y - 1, 0);
            // For the current unit, unitCount and globalTick are drawn next to spawnId when
            // positive, at x + 40 and x + 48.
            GameCanvas.sprites.drawNumber(g, unit.spawnId, x + 42, y + 3);
            if (TargetSelector.current == unit && GameUnit.unitCount > 0) {
                GameCanvas.sprites.drawNumber(g, GameUnit.unitCount, x + 40, y + 1);
            }

            if (TargetSelector.current == unit && GameUnit.globalTick > 0) {
                GameCanvas.sprites.drawNumber(g, GameUnit.globalTick, x + 48, y + 1);
            }

            // Bars are 28 pixels wide; e.g. hp 50 of hpMax 100 gives 14. hpMax, atkMax and defMax
            // must be nonzero here. The attack bar needs a non-gatherable unit without bit 0x20,
            // and the defence bar needs a non-gatherable unit.
            int w = unit.hp * 28 / unit.hpMax;
            g.setColor(16720158);
            g.fillRect(x + 40, barY + 6, w, 2);
            g.setColor(11338251);
            g.drawLine(x + 40, barY + 8, x + 40 + w, barY + 8);
            if (!gatherable && (unit.flags | 0x20) != unit.flags) {
                w = unit.atk * 28 / unit.atkMax;
                g.setColor(1995007);
                g.fillRect(x + 40, barY + 12, w, 2);
                g.setColor(214702);
                g.drawLine(x + 40, barY + 14, x + 40 + w, barY + 14);
            }

            if (!gatherable) {
                w = unit.def * 28 / unit.defMax;
                g.setColor(16766464);
                g.fillRect(x + 40, barY + 18, w, 2);
                g.setColor(15449864);
                g.drawLine(x + 40, barY + 20, x + 40 + w, barY + 20);
            }

            // isMarked and isHidden both use sprite spriteBase + 53, 8 pixels apart, so both can
            // show at once.
            if (unit.isMarked) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 53, x, y, 0);
            }

            if (unit.isHidden) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 53, x + 8, y, 0);
            }

            int slot = 0;
            // Item icons start 45 pixels below a card near the top (y < 22), otherwise 8 below.
            // Values in items must be Short sprite ids.
            int iconY = y < 22 ? y + 45 : y + 8;

            if (unit.items != null) {
                Enumeration e = unit.items.keys();

                while (e.hasMoreElements()) {
                    Object key;
                    if ((key = e.nextElement()) != null) {
                        // iconY grows by slot / 5 * 11 for every drawn item, so from the sixth
                        // slot on each icon steps another 11 pixels lower. x keeps advancing 14
                        // per slot, and null keys still use up a slot.
                        iconY += slot / 5 * 11;
                        GameCanvas.sprites.drawSprite(g, ((Short) unit.items.get(key)).shortValue(), x + slot * 14, iconY, 0);
                    }
                    ++slot;
                }
            }
        }
    }

    /**
     * A compact card for the party list: a small stat box from x 24, a portrait at the left edge
     * and 16-pixel bars from x 29.
     */
    private static void drawUnitIcon(Graphics g, SceneNode node, int x, int y, int anchor) {
        if (node != null && node instanceof GameUnit) {
            GameUnit gameUnit = (GameUnit) node;
            // x and anchor are never read; the icon is always drawn at the left edge, at the y
            // the caller has already moved down when the header shows.
            gameUnit.clampStats();
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRoundRect(24, y + 6, 23, 13, 4, 4);
            g.setColor(16775577);
            g.drawRoundRect(25, y + 7, 21, 11, 4, 4);
            g.setColor(10262150);

            // Bit 0x20 gives sprite 274. Units with none of 0x10000000, 0x10 or 0x1000 get 275
            // only when bit 0x10000 or 2 is set. The remaining units get a triple frame around a
            // moveMode + 4 portrait.
            if ((gameUnit.flags | 0x20) == gameUnit.flags) {
                GameCanvas.sprites.drawSprite(g, 274, 2, y, 0);
            } else if ((gameUnit.flags | 0x10000000) != gameUnit.flags && (gameUnit.flags | 0x10) != gameUnit.flags && (gameUnit.flags | 0x1000) != gameUnit.flags) {
                if ((gameUnit.flags | 0x10000) == gameUnit.flags || (gameUnit.flags | 2) == gameUnit.flags) {
                    GameCanvas.sprites.drawSprite(g, 275, 2, y, 0);
                }
            } else {
                g.setColor(16767611);
                g.drawRect(0, y, 26, 26);
                g.setColor(13526016);
                g.drawRect(-1, y - 1, 28, 28);
                g.setColor(11031041);
                g.drawRect(-2, y - 2, 30, 30);
                GameCanvas.sprites.drawSprite(g, gameUnit.moveMode + 4, 0, y, 0);
            }

            GameCanvas.sprites.drawNumber(g, gameUnit.spawnId, 25, y + 1);
            if (TargetSelector.current == gameUnit && GameUnit.unitCount > 0) {
                GameCanvas.sprites.drawNumber(g, GameUnit.unitCount, 40, y + 1);
            }

            if (TargetSelector.current == gameUnit && GameUnit.globalTick > 0) {
                GameCanvas.sprites.drawNumber(g, GameUnit.globalTick, 48, y + 1);
            }

            // Bars here are 16 pixels wide, e.g. hp 3 of hpMax 4 gives 12.
            int bar = (gameUnit.hp << 4) / gameUnit.hpMax;
            g.setColor(16559362);
            g.drawLine(29, y + 9, bar + 29, y + 9);
            g.setColor(16736773);
            g.drawLine(29, y + 10, bar + 29, y + 10);

            if ((gameUnit.flags | 0x20) != gameUnit.flags) {
                bar = (gameUnit.atk << 4) / gameUnit.atkMax;
                g.setColor(57087);
                g.drawLine(29, y + 12, bar + 29, y + 12);
                g.setColor(372166);
                g.drawLine(29, y + 13, bar + 29, y + 13);
            }

            // Unlike drawUnitCard, the defence bar here is drawn for every unit. defMax and hpMax
            // must be nonzero, and atkMax too unless bit 0x20 is set.
            bar = (gameUnit.def << 4) / gameUnit.defMax;
            g.setColor(2030572);
            g.drawLine(29, y + 15, bar + 29, y + 15);
            g.setColor(3976870);
            g.drawLine(29, y + 16, bar + 29, y + 16);

            if (gameUnit.isMarked) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 53, 0, y, 0);
            }

            if (gameUnit.isHidden) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 53, 8, y, 0);
            }

            int slot = 0;
            if (gameUnit.items != null) {
                Enumeration e = gameUnit.items.keys();
                while (e.hasMoreElements()) {
                    Object key;
                    if ((key = e.nextElement()) != null) {
                        // Icons are 14 pixels apart. Rows are fixed at y + 20 when y < 22;
                        // otherwise each icon moves down slot / 5 * 11, which is not cumulative
                        // here.
                        GameCanvas.sprites.drawSprite(g, ((Short) gameUnit.items.get(key)).shortValue(), 0 + slot * 14,
                                y < 22 ? y + 20 : y + 20 + slot / 5 * 11, 0);
                    }
                    slot++;
                }
            }
        }
    }

    /**
     * Clears the screen, shows the percent line near the bottom and a box holding every help line,
     * then advances percent and runs the one-step actions tied to particular values.
     */
    public final void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(65535);
        g.drawString("Ждите\u2026\u2026" + percent + "%", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 21, Graphics.HCENTER | Graphics.TOP);
        g.setColor(16765031);
        // The box height is lineHeight times the number of help lines. Each line is drawn centred
        // at 20 + lineHeight * i, so the lines fill the box exactly.
        g.fillRoundRect(2, 20, GameCanvas.screenWidth - 4, GameCanvas.lineHeight * GameCanvas.helpLines.length, 8, 8);
        g.setColor(0);
        g.drawRoundRect(2, 20, GameCanvas.screenWidth - 4, GameCanvas.lineHeight * GameCanvas.helpLines.length, 10, 10);

        for (int i = 0, len = GameCanvas.helpLines.length; i < len; i++) {
            g.drawString(GameCanvas.helpLines[i], GameCanvas.screenWidth >> 1, 20 + GameCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
        }

        // Below 10 board parts received the percent is derived each call, not accumulated: (parts
        // + 3) * 5, capped at 60, e.g. 5 parts give 40. From 10 on it rises by 5 per call.
        if (CoreMessageHandler.getInstance().getBoardPartsReceived() < 10) {
            percent = (CoreMessageHandler.getInstance().getBoardPartsReceived() + 3) * 5;
            if (percent >= 60) {
                percent = 60;
            }
        } else {
            percent += 5;
        }

        // Actions fire only on exact values, and every value is a multiple of 5. The 65 to 90
        // cases are each hit once per load after parts reach 10. Case 20 reruns on every call
        // while parts stays at 1, because percent is recomputed as 20 each time. Case 90 writes
        // entry 514 to the connection.
        switch (percent) {
            case 20:
                AnimationManager.getInstance().clear();
                break;
            case 65:
                TargetSelector.instance.clearMarkers();
                break;
            case 80:
                System.gc();
                break;
            case 90:
                GameCanvas.connection.writeEntry(CoreMessageHandler.moduleId, (short) 514, null);
        }

        // On completion boardPartsReceived is cleared and percent goes back to 0, so the next
        // load starts from the beginning.
        if (percent >= 100) {
            CoreMessageHandler.boardPartsReceived = 0;
            // Finishing moves the canvas to screen state 4 and enables input. It sends event 42
            // with the player's mode to the current unit, and in player state 11 resets
            // currentState to -1, sets action 11 and opens /xml/deathatn.xml.
            canvas.setScreenState(4);
            canvas.setInputEnabled(true);
            if (TargetSelector.current != null) {
                TargetSelector.current.handleEvent(42, null, new Integer(PlayerUnit.getInstance().getMode()));
            }

            if (PlayerUnit.getInstance().getState() == 11) {
                PlayerUnit.getInstance().currentState = -1;
                PlayerUnit.getInstance().setAction(11);
                GameCanvas.instance.showXmlScreen("/xml/deathatn.xml");
            }
            percent = 0;
        }

    }

    /**
     * Runs the intro as a stage machine, one step per call, with a 60 ms sleep at the end of each
     * call. Stage 0 shows images[6] for two seconds, and stage 1 shows the notice screen. Stages 2
     * to 31 each draw one animation frame and advance by one, which is about 1.8 s plus drawing
     * time. Stage 32 swaps in the menu images and hands over to screen state 1.
     */
    public final void paintIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Subtraction binds before >>, so this centres a 176-pixel row; e.g. width 240 gives 32.
        // The three slots sit at left + 34, 86 and 138, 52 pixels apart.
        int left = GameCanvas.screenWidth - 176 >> 1;

        if (stage == 0) {
            g.drawImage(images[6], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if (hasElapsed(2000, (byte) 0)) {
                stage++;
                markTime((byte) 0);
                // For a channelId starting with "kong", /ko.png is loaded here. Stage 1 then shows
                // it on white for two seconds before the notice. A failed load is only printed.
                if (GameCanvas.channelId.startsWith("kong")) {
                    try {
                        kongImage = Image.createImage("/ko.png");

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else {
            if (stage == 1) {
                boolean showingKong = false;
                if (GameCanvas.channelId.startsWith("kong") && !kongLoaded) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(kongImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    showingKong = true;
                    if (hasElapsed(2000, (byte) 0)) {
                        kongLoaded = true;
                        markTime((byte) 0);
                    }
                }

                if (!showingKong || kongLoaded) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(images[6], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(images[10], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
                    for (int line = 0; line < introLines.length; ++line) {
                        ResourceUtil.drawText(g, introLines[line], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + GameCanvas.lineHeight * line + 2, 0, 65280, 17);
                    }

                    g.setColor(16777215);
                    // The countdown is the half-seconds left of the six-second window; it starts
                    // at 12 and reaches 0 when hasElapsed(6000) fires.
                    g.drawString("" + (timestamps[0] + 6000L - System.currentTimeMillis()) / 500L, (GameCanvas.screenWidth >> 1) + 40, GameCanvas.screenHeight - 60, Graphics.TOP | Graphics.LEFT);
                    // Actions 17 and 14 start sound and advance, action 18 closes it and advances,
                    // and the timeout advances with soundStarted false. When isCbfwGame is set,
                    // every exit jumps straight to stage 32.
                    if (canvas.wasActionTriggered((byte) 17) || canvas.wasActionTriggered((byte) 14)) {
                        if (GameCanvas.isCbfwGame) {
                            stage = 32;
                        } else {
                            stage++;
                        }
                        soundStarted = true;
                        sound.play(1, 1, true);
                        sound.delay = 0;
                    } else {
                        if (canvas.wasActionTriggered((byte) 18)) {
                            if (GameCanvas.isCbfwGame) {
                                stage = 32;
                            } else {
                                stage++;
                            }
                            soundStarted = false;
                            sound.close();
                            System.gc();
                        }
                    }

                    if (hasElapsed(6000, (byte) 0)) {
                        if (GameCanvas.isCbfwGame) {
                            stage = 32;
                        } else {
                            stage++;
                        }
                        soundStarted = false;
                    }
                }
            } else if (stage >= 2 && stage < 10) {
                g.drawImage(images[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(images[2], left + 34, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(images[0], left + 86, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(images[1], left + 138, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                stage++;
            } else if (stage >= 10 && stage <= 20) {
                g.drawImage(images[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                // stage % 3 cycles three frames over stages 10 to 20, so the two alternating image
                // sets swap on every call.
                if (stage % 3 == 0) {
                    g.drawImage(images[5], left + 34, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[5], left + 86, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[5], left + 138, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                } else if (stage % 3 == 1) {
                    g.drawImage(images[8], left + 34 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[9], left + 86 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[8], left + 138 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                } else if (stage % 3 == 2) {
                    g.drawImage(images[9], left + 34 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[8], left + 86 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[9], left + 138 + 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                stage++;
            } else {
                if (stage >= 21 && stage <= 31) {
                    g.drawImage(images[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[3], left + 34, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[2], left + 86, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(images[4], left + 139, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    stage++;
                }
            }
        }
        // From here the static images array holds only two menu images. Their names come from the
        // /nlogo prefix, with an "x" before .png on screens under 320 pixels tall. Stage goes back
        // to 0 and logo is loaded from /clogo.png. paintMenu reads images[1] and logo afterwards.
        if (stage >= 32) {
            stage = 0;
            images = null;
            images = new Image[2];
            String prefix = "/nlogo";
            for (int i = 0; i < 2; i++) {
                if (GameCanvas.screenHeight < 320) {
                    images[i] = ResourceUtil.loadImage(prefix + i + "x.png");
                } else {
                    images[i] = ResourceUtil.loadImage(prefix + i + ".png");
                }
            }
            logo = ResourceUtil.loadImage("/clogo.png");
            canvas.setScreenState(1);
            System.gc();
        }

        try {
            Thread.sleep(60L);
            return;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Fills every slot of the current images array from prefix + i + ".png", starting at index 0.
     * The array length decides how many files are read.
     */
    private static void loadImages(String prefix) {
        for (int i = 0, len = images.length; i < len; ++i) {
            images[i] = ResourceUtil.loadImage(prefix + i + ".png");
        }

    }

    /**
     * E.g. stamped at 1000, hasElapsed(2000) is false until the clock reaches 3000 and true from
     * then on.
     */
    private final boolean hasElapsed(int ms, byte id) {
        // Only timestamps[0] is read; the id argument is ignored. A true result also zeroes the
        // stamp, so every later call returns true until markTime runs again. The constructor
        // stamps it first, so the opening logo counts from there.
        if (timestamps[0] + (long) ms > System.currentTimeMillis()) {
            return false;
        } else {
            timestamps[0] = 0;
            return true;
        }
    }

    /**
     * id is ignored; there is only the one stamp in timestamps[0].
     */
    private final void markTime(byte id) {
        timestamps[0] = System.currentTimeMillis();
    }

    /**
     * With no current layer, draws logo near the top right, images[1] centred and the scrolling
     * menu, and handles menu keys when not paused. With a layer, only the background image shows.
     * The version line is drawn in both cases.
     */
    public final void paintMenu(Graphics g) {
        if (canvas.getCurrentLayer() == null) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(logo, GameCanvas.screenWidth - 30, 5, Graphics.TOP | Graphics.LEFT);
            lineSpacing = 8;
            if (GameCanvas.screenHeight >= 320) {
                lineSpacing = 10;
            }

            g.drawImage(images[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            int menuY = (GameCanvas.screenHeight >> 1) - 24;
            // scrollIndex wraps by ResourceUtil.menuItems.length, so the translated array must
            // keep that length.
            drawMenuItems(g, ResourceUtil.translateAll(ResourceUtil.menuItems), 10920118);
        }

        g.setColor(7398324);
        g.drawString("Версия:" + PacketHandler.versionName + PacketHandler.versionSuffix, 5, 10, 0);
        if (canvas.getCurrentLayer() == null) {
            if (!GameCanvas.isPaused()) {
                // Actions 14 and 17 select the item, 10 and 12 move up, and 11 and 13 move down.
                // selectedLine is clamped to the window while scrollIndex wraps; e.g. with 5
                // items, moving up from 0 gives 4. Keys are cleared after each unpaused frame.
                if (!canvas.wasActionTriggered((byte) 14) && !canvas.wasActionTriggered((byte) 17)) {
                    if (canvas.wasActionTriggered((byte) 10) || canvas.wasActionTriggered((byte) 12)) {
                        --selectedLine;
                        if (selectedLine < 0) {
                            selectedLine = 0;
                        }
                        --scrollIndex;
                        if (scrollIndex < 0) {
                            scrollIndex = (byte) (ResourceUtil.menuItems.length - 1);
                        }

                    } else if (canvas.wasActionTriggered((byte) 11) || canvas.wasActionTriggered((byte) 13)) {
                        ++selectedLine;
                        if (selectedLine > (lineSpacing == 10 ? 4 : 2)) {
                            selectedLine = lineSpacing == 10 ? 4 : 2;
                        }

                        ++scrollIndex;
                        if (scrollIndex == ResourceUtil.menuItems.length) {
                            scrollIndex = 0;
                        }
                    }

                } else {
                    canvas.onMenuSelected();
                }

                canvas.clearKeys();
            }

        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(images[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    /**
     * scrollIndex is the item on the highlighted line. Each other line shows the item offset by
     * its distance from the highlight, wrapped around the list.
     */
    private void drawMenuItems(Graphics g, String[] items, int color) {
        menuTop = lineSpacing == 10 ? (GameCanvas.screenHeight >> 1) - 24 : (GameCanvas.screenHeight >> 1) - 8;

        // the visible window wraps around the item list
        for (int line = 0; line < (lineSpacing == 10 ? 5 : 3); ++line) {
            int index = scrollIndex;
            if (line != selectedLine) {
                index = scrollIndex + line - selectedLine;
            }

            if (index < 0) {
                index = items.length + index;
            } else {
                if (index >= items.length) {
                    index -= items.length;
                }
            }

            String text = items[index];
            if (line == selectedLine) {
                drawMenuLine(g, text, 15775758, menuTop, line);
            } else {
                drawMenuLine(g, text, color, menuTop, line);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawMenuLine(Graphics g, String text, int col, int textY, int line) {
        int spacing = 37;
        if (lineSpacing == 8) {
            spacing = 40;
        }
        if (text != null) {
            g.setColor(col);
            g.drawString(text, GameCanvas.screenWidth >> 1, textY + line * spacing, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a unit's name above its screen point. Units in state 3 or 4 get nothing. Units with
     * bit 0x10000000, 0x10 or 0x1000 get a three-frame sprite below the name chosen by group and
     * faction, cycling with FrameTimer.getTotalFrames() % 3.
     */
    private void drawUnitLabel(Graphics g, GameUnit unit, int x, int y, boolean draw) {
        if (unit.getState() == 4 || unit.getState() == 3) {
            return;
        }
        if ((unit.flags | 0x10000000) == unit.flags || (unit.flags | 0x10) == unit.flags || (unit.flags | 0x1000) == unit.flags) {
            if (unit.groupId == PlayerUnit.getInstance().groupId) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 13 + FrameTimer.getTotalFrames() % 3, x - 5, y + GameCanvas.lineHeight - 1, 0);
            } else {
                if (unit.faction == 0) {
                    GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 58 + FrameTimer.getTotalFrames() % 3, x - 3, y + GameCanvas.lineHeight - 1, 0);
                } else {
                    if (unit.faction == 1) {
                        GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 16 + FrameTimer.getTotalFrames() % 3, x - 3, y + GameCanvas.lineHeight - 1, 0);
                    } else {
                        GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + 19 + FrameTimer.getTotalFrames() % 3, x - 3, y + GameCanvas.lineHeight - 1, 0);
                    }
                }
            }
        }
        // hostile reads bit 0x1000000 of getTypeId(), not flags.
        boolean hostile = (unit.getTypeId() | 0x1000000) == unit.getTypeId();

        // Units with bit 0x10000 that are not hostile always get a name. It is shortened to its
        // first character when labelMode is nonzero and the unit is not the target, so the name
        // must not be empty. The marker sprite above the name is drawn only when draw is true.
        if ((unit.flags | 0x10000) == unit.flags && !hostile) {
            if (labelMode != 0 && unit != TargetSelector.target) {
                ResourceUtil.drawText(g, unit.name.substring(0, 1), x, y, 0, 65280, 17);
            } else {
                ResourceUtil.drawText(g, unit.name, x, y, 0, 65280, 17);
            }

            MarkerUnit marker;
            if (unit instanceof MarkerUnit && ((marker = (MarkerUnit) unit).type != 0 && draw)) {
                GameCanvas.sprites.drawSprite(g, ResourceUtil.spriteBase + marker.type + 53, x - 5, y - 2 - GameCanvas.lineHeight, 0);
            }

        } else if (labelMode == 0 || labelMode == 2 || unit == TargetSelector.target) {
            // Colour precedence: hostile, then bit 0x10000, then a StoredUnit with bit 2 uses its
            // nameColor.
            int color = 16776960;
            if (hostile) {
                color = 16711680;
            } else if ((unit.flags | 0x10000) == unit.flags) {
                color = 65280;
            } else if ((unit.flags | 2) == unit.flags && unit instanceof StoredUnit) {
                color = ((StoredUnit) unit).nameColor;
            }

            ResourceUtil.drawText(g, unit.name, x, y, 0, color, 17);
            if ((unit.flags | 0x10000000) == unit.flags || (unit.flags | 0x10) == unit.flags || (unit.flags | 0x1000) == unit.flags) {
                if (unit.description != null) {
                    // Anchor 17 is TOP|HCENTER, so description is centred half a name width plus
                    // half a character left of the name's centre. name2 goes another charWidth
                    // further left when description is present.
                    ResourceUtil.drawText(g, unit.description, x - (measureText(unit.name) >> 1) - (GameCanvas.charWidth >> 1), y, 0, 443386, 17);
                }

                if (unit.name2 != null) {
                    int w;
                    if (unit.description == null) {
                        w = x - (measureText(unit.name) >> 1) - (GameCanvas.charWidth >> 1);
                    } else {
                        w = x - (measureText(unit.name) >> 1) - (GameCanvas.charWidth >> 1) - GameCanvas.charWidth;
                    }

                    ResourceUtil.drawText(g, unit.name2, w, y, 0, 16711794, 17);
                }
            }
        }

        // The hp bar needs bit 2 and the global StoredUnit.showHpBars, and hpMax must be nonzero.
        if ((unit.flags | 2) == unit.flags && StoredUnit.showHpBars) {
            g.setColor(11900001);
            // A 20-pixel bar, e.g. hp 30 of hpMax 60 gives 10.
            g.drawRoundRect(x - 10, y + LayoutState.lineHeight, unit.hp * 20 / unit.hpMax, 3, 2, 2);
            g.setColor(16713264);
            g.fillRect(x - 9, y + LayoutState.lineHeight + 1, unit.hp * 20 / unit.hpMax - 1, 2);
        }

    }

    /**
     * Returns the pixel width of label in the canvas font, used to place description and name2
     * beside a centred name.
     */
    private int measureText(String label) {
        return canvas.font.stringWidth(label);
    }

    private GameCanvas canvas;
    private boolean visible;
    /**
     * The clock from the last visible paintScene call. Cooldown math compares it with millisecond
     * values.
     */
    private int timer;
    /**
     * The intro step from 0 to 32, advanced and reset only by paintIntro.
     */
    public int stage;
    /**
     * Holds 14 intro images until stage 32, then 2 menu images. It is static, so a new instance
     * reloads into whichever array is current.
     */
    public static Image[] images = new Image[14];
    /**
     * A single stamp written by markTime, and zeroed by hasElapsed when it returns true.
     */
    private long[] timestamps = new long[1];
    public static boolean soundStarted;
    public static MidiPlayer sound = new MidiPlayer();
    /**
     * The item index shown on the highlighted menu line, kept from 0 to menuItems.length - 1.
     */
    public byte scrollIndex = 0;
    /**
     * The marked minimap tile; -1 in markX means no mark.
     */
    public static int markX = -1;
    public static int markY = -1;
    public static boolean animating = false;
    private static byte animFrame = 0;
    private static Image logo;
    /**
     * The compass circle diameter. The needle is 2 pixels longer.
     */
    private int markSize = 4;
    public static boolean showWait;
    /**
     * The PendingCall names that updateTimers slots 0, 1 and 2 refer to.
     */
    private static String[] itemKeys = new String[]{"05", "07", "06"};
    private int barHeight = 23;
    /**
     * Computed once when the class loads, so BaseCanvas.screenWidth must be set by then; e.g. 240
     * gives 48, and any width under 200 gives 8.
     */
    private static final int panelX = BaseCanvas.screenWidth < 200 ? 8 : (BaseCanvas.screenWidth >> 1) - 72;
    private int panelY = BaseCanvas.screenHeight - 32;
    /**
     * The page-flip counter stepped by drawHud; it rests at 18 between flips.
     */
    private int slideOffset = 18;
    /**
     * Set from outside to start a page flip. drawHud clears it when the flip ends.
     */
    public static boolean slideOut;
    private boolean slideReversed;
    private boolean blinkOn;
    /**
     * Loading progress in steps of 5, reset to 0 after reaching 100.
     */
    private int percent;
    private Image kongImage;
    private static final String[] introLines = new String[]{"Сеть Советы:", "Мобильные пользователи, пожалуйста, используйте \"Monternet\"", "Другие\"GPRS интернет\""};
    private boolean kongLoaded = false;
    int menuTop;
    /**
     * Either 8 or 10, set by paintMenu before drawMenuItems reads it.
     */
    int lineSpacing;
    /**
     * The highlighted row within the visible menu window: 0 to 4 with ten spacing, 0 to 2 with
     * eight.
     */
    int selectedLine = 0;

    /**
     * 0 shows full names for all units, and 2 does the same except that bit-0x10000 friendly names
     * are shortened. Other nonzero values hide names of units without bit 0x10000 unless they are
     * the target.
     */
    public static int labelMode;
}
