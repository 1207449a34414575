/*
 * Implements a scrollable panel read from a <form> markup element, stacked with other forms in a
 * singly linked chain through next, with owner pointing back to whatever holds it. readAttributes
 * parses the geometry and behaviour attributes and builds children and nested subForms, and
 * setBounds then derives the inner content area. Each frame renderTo runs a pending open script,
 * draws the form through layout unless a full-screen successor covers it, and recurses into the
 * successor; layout drives handleKeys for the form at the end of the chain. Key and pointer
 * handlers forward to next whenever one is stacked, and they share focusedWidget, scrollOffset and
 * the scrollbar state with drawing. activate, refresh and timeouts drop a form by handing its
 * successor to its owner.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.ChatPanel;
import main.GameCanvas;

/**
 * A modal/overlay panel described by a <form> tag in the markup.
 * Can contain nested panels.
 * Supports keyboard navigation, scrolling, text input overlays.
 */
public final class FormElement extends ContainerNode implements Container {

   /**
    * The canvas supplies key state and the current layer for findForm, and actionListener receives
    * dispatchEvent calls; nested forms read by readAttributes are built with the same pair.
    */
   public FormElement(BaseCanvas canvas, FormActionListener actionListener) {
      this.canvas = canvas;
      this.actionListener = actionListener;
   }

   public FormElement() {
   }

   /**
    *  Draws this form (or the form stacked on it) and sends the open, run and timeout commands.
    */
   public final void renderTo(Graphics g, ResourceUtil res) {
      // pendingOpen is set by the "open" attribute and by addChild, so the first frame after a
      // form is shown only runs its open script and draws nothing.
      if (this.pendingOpen && this.openUrl != null) {
         this.pendingOpen = false;
         this.getScript().runScript(this.openUrl);
      } else {
         // A full-screen successor hides this form completely, so its own drawing is skipped, but
         // the successor is still drawn below.
         if (this.next == null || !this.next.isFullScreen()) {
            this.style.x = this.innerLeft;
            this.style.y = (short)this.scrollOffset;
            this.style.viewHeight = this.innerHeight;
            this.style.viewTop = this.innerTop;
            this.style.renderer = res;
            this.layout(g, this.style);
         }

         if (this.next != null) {
            this.next.renderTo(g, res);
         }
      }

      // The run command is sent every frame while running is set and no other form is stacked on
      // this one; close clears running.
      if (this.runCommand != null && this.running && this.next == null) {
         this.getScript().runScript(this.runCommand);
      }

      // The timeout clock starts on the first frame that sees a timeout, and again after each
      // reset to zero.
      if (this.timeout != null && this.timeoutStart == 0L) {
         this.timeoutStart = BaseCanvas.frameTime;
      }

      long now;
      // Elapsed milliseconds shifted right by 10 give roughly seconds: with "lc" = "5", 6000 ms
      // gives 5, which does not fire, and 6200 ms gives 6, which does. The owner then receives
      // this form's successor, which takes this form out of the chain.
      if (this.timeout != null && (now = BaseCanvas.frameTime) - this.timeoutStart >> 10 > Integer.parseInt(this.timeout)) {
         if (this.owner != null) {
            this.timeoutStart = 0L;
            this.owner.addChild(this.next);
         }
      }

   }

   public final LayoutState layout(Graphics g, LayoutState style) {
      if (!this.visible) {
         return style;
      } else {
         // Keys are read only on the form at the end of the chain, while focus is enabled, never
         // for the "sm" type, and only after one layout has set prevY.
         if (this.next == null && isEnabled() && !this.type.equals("sm") && this.prevY != -1) {
            this.handleKeys();
         }

         // The listener hears of every change of the focused widget, by key, touch or setFocused.
         if (this.formListener != null && this.notifiedFocus != this.focusedWidget) {
            this.notifiedFocus = this.focusedWidget;
            this.formListener.onFocusChanged(this);
         }

         g.setClip(this.leftEdge, this.topEdge, this.boxWidth, this.boxHeight);
         int titleHeight = LayoutState.lineHeight + 4;
         if (this.isFullScreen()) {
            for(int row = 0; row < this.boxHeight - 2; ++row) {
               // Full-screen forms are filled one pixel row at a time, each row coloured by
               // blendColor from its row index; other forms get a single flat fill.
               g.setColor(blendColor(930637, 349578, row, this.boxWidth - 2));
               g.fillRect(this.leftEdge, this.topEdge + row, this.boxWidth, 1);
            }
         } else {
            g.setColor(930637);
            g.fillRect(this.leftEdge, this.topEdge, this.boxWidth, this.boxHeight);
         }

         if (this.isFullScreen()) {
            style.renderer.drawFrame(g, this.leftEdge, this.topEdge, this.boxWidth, this.boxHeight, 1);
         } else {
            style.renderer.drawFrame(g, this.leftEdge, this.topEdge, this.boxWidth, this.boxHeight, 2);
         }

         // The clip is narrowed to the content area, so children laid out past the scroll window
         // are cut off under the title and footer.
         g.clipRect(this.leftEdge, this.innerTop, this.boxWidth, this.innerHeight + 1);
         style.offset = 0;
         int childCount = this.getChildCount();

         // Children are laid out in order, each receiving the LayoutState returned by the one
         // before, so style.y ends at the bottom of the content.
         for(int remaining = childCount; remaining > 0; --remaining) {
            style = this.getChild(childCount - remaining).layout(g, style);
         }

         g.setColor(2);
         // tooltip with the focused widget's link text
         if (this.focusedWidget != null && this.focusedWidget.link != null && (!this.focusedWidget.focused && BaseCanvas.frameTime - this.selectTime > 1000L && BaseCanvas.frameTime - this.selectTime < 6000L || this.focusedWidget.focused)) {
            // A widget spanning the whole inner width gets a tip 15 + charWidth narrower. One
            // narrower than a character gets one character width. Any other widget gets its own
            // width.
            int tipWidth = this.focusedWidget.boxWidth == this.innerWidth ? this.focusedWidget.boxWidth - 15 - LayoutState.charWidth : (this.focusedWidget.boxWidth < LayoutState.charWidth ? (int)LayoutState.charWidth : (int)this.focusedWidget.boxWidth);
            String[] lines = wrapText(this.focusedWidget.link, tipWidth, LayoutState.font);
            int tipX = this.focusedWidget.leftEdge + LayoutState.charWidth;
            int tipHeight = lines.length * LayoutState.lineHeight + 2;
            int tipY = this.focusedWidget.topEdge - tipHeight;
            // The tip is pulled left to stay on screen, e.g. screenWidth 240, tipX 200 and
            // tipWidth 60 give tipX 178.
            if (tipX + tipWidth > BaseCanvas.screenWidth) {
               tipX = BaseCanvas.screenWidth - tipWidth - 2;
            }

            // A one-line tip shrinks to its text width plus 2, after wrapping has already used the
            // wider width.
            if (lines.length == 1) {
               tipWidth = lines[0].length() * LayoutState.charWidth + 2;
            }

            // A tip that would rise above the content area is placed one line below the widget's
            // top instead.
            if (tipY < this.innerTop) {
               tipY = this.focusedWidget.topEdge + LayoutState.lineHeight;
            }

            g.setColor(16513201);
            g.fillRect(tipX, tipY, tipWidth, tipHeight);
            g.setColor(8421504);

            for(int line = 0; line < lines.length; ++line) {
               g.drawString(lines[line], tipX + 1, tipY + 1 + line * LayoutState.lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            g.drawRect(tipX, tipY, tipWidth, tipHeight);
         }

         if (this.overlay != null) {
            // With a nonzero clipHeight, the up-button panel rectangle is filled before the
            // overlay paints over it.
            if (this.clipHeight != 0) {
               g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
               g.setColor(4078132);
               g.fillRect(this.clipX, this.clipY, this.clipWidth + 1, this.clipHeight);
            }

            this.overlay.paintOverlay(this);
         }

         g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         // On the first layout lastScroll takes the current offset, so the first contentHeight is
         // measured against it.
         if (this.lastScroll == -32768) {
            this.lastScroll = this.scrollOffset;
         }

         // contentHeight is the content bottom minus the scroll in effect while laying out:
         // style.y 500, offset 0 and lastScroll 30 give 470.
         this.contentHeight = style.y + style.offset - this.lastScroll;
         this.lastScroll = this.scrollOffset;
         if (this.contentHeight > this.innerHeight) {
            int trackTop = this.innerTop + 2;
            int trackHeight = this.innerHeight - 4;
            g.setColor(16439187);
            // Example with innerTop 20 and innerHeight 200: the track starts at 22 and is 196
            // high. Content of 392 gives a thumb 196*196/392+2 = 100 high; scrollOffset 22 puts it
            // at 0, and -174 puts it at (22+174)*196/392 = 98.
            this.thumbTop = (trackTop - this.scrollOffset) * trackHeight / this.contentHeight;
            this.thumbHeight = trackHeight * trackHeight / this.contentHeight + 2;
            g.fillRect(this.leftEdge + this.boxWidth - 6, trackTop + 1 + (this.thumbHeight >> 1) - 12, 2, trackHeight - this.thumbHeight + 12);
            style.renderer.drawSprite(g, 302, this.leftEdge + this.boxWidth - 6 - 2, trackTop + this.thumbTop - 13 + (this.thumbHeight >> 1), 0);
         }

         if (this.title != null) {
            g.setColor(16772917);
            g.drawString(this.title, this.leftEdge + (this.boxWidth >> 1), this.topEdge + 4, Graphics.HCENTER | Graphics.TOP);
            if (!this.isFullScreen()) {
               g.setColor(12832232);
               g.fillRect(this.leftEdge + 5, this.topEdge + titleHeight + 2, this.boxWidth - 10, 2);
            }
         }

         // Full-screen forms show two soft-key sprites in the bottom corners; other forms show one
         // sprite twice, the right one mirrored.
         if (this.isFullScreen()) {
            style.renderer.drawSprite(g, 287, this.leftEdge + 9, this.topEdge + this.boxHeight - 17, 0);
            style.renderer.drawSprite(g, 286, this.leftEdge + this.boxWidth - 22, this.topEdge + this.boxHeight - 17, 0);
         } else {
            style.renderer.drawSprite(g, 296, this.leftEdge - 5, this.topEdge + this.boxHeight - 15, 0);
            style.renderer.drawSprite(g, 296, this.leftEdge + this.boxWidth - 25, this.topEdge + this.boxHeight - 15, ResourceUtil.transMirror);
         }

         // prevY keeps the bottom of the laid-out content. handleKeys uses it both as the content
         // bottom and as the sign that a layout has happened.
         this.prevY = style.y;
         return style;
      }
   }

   /**
    * True once an <up> child element was read by readAttributes.
    */
   public final boolean isUpButton() {
      return this.hasUpButton;
   }

   /**
    * The overlay is painted on every layout after the children and the tooltip, inside the clip
    * panel when one is set.
    */
   public final void setOverlay(Overlay o) {
      this.overlay = o;
   }

   /**
    * Any exception from the script is caught and printed with the command text, so a failing
    * command never reaches the caller.
    */
   public final void sendCommand(String command) {
      try {
         getScript().runScript(command);
      } catch (Exception e) {
         System.out.println(command+"Пусто");
      }
   }

   /**
    * Only direct subForms are searched, by exact name, and the first match is returned;
    * findDescendant does a deep, case-insensitive search.
    */
   public final FormElement findChild(String childName) {
      for(int i = 0; i < this.subForms.size(); ++i) {
         FormElement el;
         if ((el = (FormElement)this.subForms.elementAt(i)).name != null
             && el.name.equals(childName)) {
            return el;
         }
      }

      return null;
   }

   /**
    * Directions 0 and 2 step focus backwards through the leaf widgets and directions 1 and 3 step
    * forwards, scrolling by one line when the target lies outside the view. Action 18 activates
    * the form, and digit, '*' and '#' hotkeys run matching menus. Any other key goes to the
    * focused widget.
    */
   public final void handleKeys() {
      if (this.next != null) {
         this.next.handleKeys();
      } else {
         Vector leaves;
         // With nothing focused, the first leaf widget takes focus and its tooltip timer starts.
         if (this.focusedWidget == null && (leaves = collectLeaves(this, (Vector)null)).size() > 0) {
            this.focusedWidget = (Widget) leaves.firstElement();
            this.selectTime = BaseCanvas.frameTime;
         }

         if (this.canvas.hasAnyKeyState()) {
            // With flag 64 set, action 17 swallows the whole key pass.
            if (this.canvas.wasActionTriggered((byte)17) && this.hasFlag((byte)64)) {
               return;
            }

            Vector items = collectLeaves(this, (Vector)null);
            // contentBottom is the content height relative to the current scroll, e.g. prevY 600,
            // offset 0 and scrollOffset -100 give 700.
            int contentBottom = this.prevY + this.style.offset - this.scrollOffset;
            // 0 and 2 move backwards, 1 and 3 move forwards
            int direction = -1;
            if (this.canvas.wasActionTriggered((byte)10)) {
               // Flags 1, 2, 4 and 8 each block one direction, but only while flags is positive; a
               // zero or negative flags byte blocks none.
               if (this.flags <= 0 || !this.hasFlag((byte)1)) {
                  direction = 0;
               }
            } else if (this.canvas.wasActionTriggered((byte)11)) {
               if (this.flags <= 0 || !this.hasFlag((byte)2)) {
                  direction = 1;
               }
            } else if (this.canvas.wasActionTriggered((byte)12)) {
               if (this.flags <= 0 || !this.hasFlag((byte)4)) {
                  direction = 2;
               }
            } else if (this.canvas.wasActionTriggered((byte)13) && (this.flags <= 0 || !this.hasFlag((byte)8))) {
               direction = 3;
            }

            if (direction == 1 || direction == 3) {
               int nextIndex;
               // If the focused widget is not among the leaves, indexOf returns -1 and the scan
               // starts at the first item.
               if ((nextIndex = items.indexOf(this.focusedWidget) + 1) < items.size()) {
                  Widget target = null;
                  if (this.focusedWidget != null) {
                     // The focused widget's parent may choose the target first; the row scan and
                     // the plain next item are fallbacks.
                     target = this.focusedWidget.dispatchToParent(this.focusedWidget, (byte)direction);
                  }

                  if (target == null) {
                     // Direction 1 skips items on the same row (same topEdge) and moves to the
                     // first visible one on another row.
                     for(int k = nextIndex; k < items.size(); ++k) {
                        Widget candidate = (Widget)items.elementAt(k);
                        if (direction == 1 && candidate.visible && candidate.topEdge != this.focusedWidget.topEdge) {
                           target = candidate;
                           break;
                        }
                     }
                  }

                  if (target == null) {
                     target = (Widget)items.elementAt(nextIndex);
                  }

                  // A target whose top is inside the view takes focus. Otherwise the view scrolls
                  // down one line and focus stays put until the target comes into view.
                  if (target.topEdge + this.style.offset <= this.innerTop + this.innerHeight) {
                     this.focusedWidget = target;
                     this.selectTime = BaseCanvas.frameTime;
                  } else {
                     this.scrollOffset -= LayoutState.lineHeight;
                     if (this.prevY - LayoutState.lineHeight + this.style.offset <= this.innerTop + this.innerHeight) {
                        // innerTop - (contentBottom - innerHeight) is the offset that aligns the
                        // content bottom with the view bottom: innerTop 20, contentBottom 700 and
                        // innerHeight 200 give -480.
                        this.scrollOffset = this.innerTop - (contentBottom - this.innerHeight);
                     }
                  }
               } else if (this.scrollOffset != this.innerTop - (contentBottom - this.innerHeight) && contentBottom >= this.innerHeight) {
                  this.scrollOffset -= LayoutState.lineHeight;
                  if (this.prevY - LayoutState.lineHeight + this.style.offset <= this.innerTop + this.innerHeight) {
                     this.scrollOffset = this.innerTop - (contentBottom - this.innerHeight);
                  }
               } else if (items.size() > 0) {
                  this.focusedWidget = (Widget)items.firstElement();
                  this.selectTime = BaseCanvas.frameTime;
                  this.scrollOffset = this.innerTop;
               }

               // Content shorter than the view is always pinned to the top.
               if (contentBottom < this.innerHeight) {
                  this.scrollOffset = this.innerTop;
               }
               return;
            }

            // While an InputField is focused, direction 2 does not move focus. Direction 0
            // still does.
            if (direction == 0 || !(this.focusedWidget instanceof InputField) && direction == 2) {
               int prevIndex;
               if ((prevIndex = items.indexOf(this.focusedWidget) - 1) >= 0) {
                  Widget target = null;
                  if (this.focusedWidget != null) {
                     target = this.focusedWidget.dispatchToParent(this.focusedWidget, (byte)direction);
                  }

                  if (target == null) {
                     // The scan stops before index 0, so the first item is reached only through
                     // the prevIndex fallback.
                     for(int k = prevIndex; k > 0; --k) {
                        Widget candidate = (Widget)items.elementAt(k);
                        if (direction == 0 && candidate.visible && candidate.topEdge != this.focusedWidget.topEdge) {
                           target = candidate;
                           break;
                        }
                     }
                  }

                  if (target == null) {
                     target = (Widget)items.elementAt(prevIndex);
                  }

                  // A backward target is accepted once its top is at or below innerTop; otherwise
                  // the view scrolls up one line, never past innerTop.
                  if (target.topEdge >= this.innerTop) {
                     this.focusedWidget = target;
                     this.selectTime = BaseCanvas.frameTime;
                  } else {
                     this.scrollOffset += LayoutState.lineHeight;
                     if (this.scrollOffset > this.innerTop) {
                        this.scrollOffset = this.innerTop;
                     }
                  }
               } else if (this.scrollOffset == this.innerTop) {
                  if (items.size() > 0) {
                     this.focusedWidget = (Widget)items.elementAt(items.size() - 1);
                     this.selectTime = BaseCanvas.frameTime;
                     this.scrollOffset = this.innerTop - (contentBottom - this.innerHeight);
                  }
               } else {
                  this.scrollOffset += LayoutState.lineHeight;
                  if (this.scrollOffset > this.innerTop) {
                     this.scrollOffset = this.innerTop;
                  }
               }

               if (contentBottom < this.innerHeight) {
                  this.scrollOffset = this.innerTop;
               }
               return;
            }

            // Action 18 activates the form only when ubState is 0, and keys are cleared so the
            // press is not seen again.
            if (this.canvas.wasActionTriggered((byte)18) && this.ubState == 0) {
               this.activate();
               this.canvas.clearKeys();
               return;
            }

            if (this.focusedWidget == null) {
               return;
            }

            int key;
            // Because of operator precedence, key 16 is handled even while an InputField is
            // focused. Digit hotkeys map as hotkey - 48, '*' to key 15 and '#' to key 16. The loop
            // does not stop at a match, so every menu with that hotkey runs, and the last one
            // keeps focus.
            if ((key = this.canvas.getFirstPressedKeyBit()) != -1 && !(this.focusedWidget instanceof InputField) || key == 16) {
               for(int k = 0; k < items.size(); ++k) {
                  Widget item;
                  MenuWidget menu;
                  if ((item = (Widget)items.elementAt(k)) instanceof MenuWidget && ((menu = (MenuWidget)item).hotkey - 48 == key
                          || menu.hotkey == '*' && key == 15 || menu.hotkey == '#' && key == 16)) {
                     this.focusedWidget = menu;
                     menu.runCommand();
                     // A menu reached by hotkey is scrolled into view: above the view by the gap,
                     // below it by the gap plus one line.
                     if (menu.topEdge < this.innerTop) {
                        this.scrollOffset += this.innerTop - menu.topEdge;
                     }

                     if (menu.topEdge > this.innerTop + this.innerHeight) {
                        this.scrollOffset -= menu.topEdge - (this.innerTop + this.innerHeight) + LayoutState.lineHeight;
                     }

                     this.canvas.clearKeys();
                  }
               }
            }

            // The focused widget gets keys only while its top lies inside the visible content
            // area.
            if (this.focusedWidget != null && this.focusedWidget.topEdge >= this.innerTop && this.focusedWidget.topEdge <= this.innerTop + this.innerHeight) {
               this.focusedWidget.handleKeys();
            }
         }
      }
   }

   /**
    *  A touch went down: a drag that follows starts from its own first point.
    */
   public final void handlePointerDown() {
      if (this.next != null) {
         this.next.handlePointerDown();
      } else {
         this.dragAnchor = -1;
      }
   }

   /**
    *  Touch handler.
    */
   public final void handlePointerUp(int x, int y) {
      // While focus is disabled, taps are ignored at every level of the chain.
      if (isEnabled()) {
         if (this.next != null) {
            this.next.handlePointerUp(x, y);
         } else {
            if (this.thumbTop != -1) {
               this.dragAnchor = -1;
            }

            Vector leaves = collectLeaves(this, (Vector)null);
            // A tap with nothing focused first focuses the first leaf, which also makes the left
            // soft key act on it.
            if (this.focusedWidget == null && leaves.size() > 0) {
               this.focusedWidget = (Widget) leaves.firstElement();
               if (this.focusedWidget instanceof MenuWidget) {
                  this.selectTime = BaseCanvas.frameTime;
               }
            }

            Widget hit = null;
            // The left soft-key area activates the focused widget, and the right one activates the
            // form as action 18 does.
            if (regionAt(x, y) == 0) {
               if (this.focusedWidget != null) {
                  this.focusedWidget.onActivate();
               }
            } else if (regionAt(x, y) == 1) {
               this.activate();
            } else {
               // Leaves are tested in order without stopping, so when widgets overlap the last one
               // containing the point wins.
               for(int i = 0; i < leaves.size(); ++i) {
                  Widget candidate;
                  if ((candidate = (Widget)leaves.elementAt(i)).containsPoint(x, y)) {
                     hit = candidate;
                     if (candidate instanceof MenuWidget) {
                        this.selectTime = BaseCanvas.frameTime;
                     }
                  }
               }

               // Tapping the widget that already has focus activates it; a tap on another widget
               // only moves focus there.
               if (hit == this.focusedWidget && this.focusedWidget != null && this.focusedWidget.visible) {
                  this.focusedWidget.onActivate();
               }

               if (hit != null) {
                  this.focusedWidget = hit;
               }

               if (this.thumbTop != -1) {
                  this.dragAnchor = -1;
               }

            }
         }
      }
   }

   public final void handlePointerDrag(int x,int y) {
      if (this.next != null) {
         this.next.handlePointerDrag(x,y);
      } else {
         // Dragging scrolls only when the content is taller than the view.
         if (this.contentHeight > this.innerHeight) {
            // The first move only sets the anchor, so the content doesn't jump.
            if (this.dragAnchor == -1) {
               this.dragAnchor = y;
            }

            this.scrollOffset += y - this.dragAnchor;
            // The offset is clamped between bottom-aligned and innerTop: with innerTop 20,
            // innerHeight 200 and contentHeight 470, it stays within -250 to 20.
            if (this.scrollOffset + this.contentHeight < this.innerTop + this.innerHeight) {
               this.scrollOffset = this.innerTop - (this.contentHeight - this.innerHeight);
            } else if (this.scrollOffset > this.innerTop) {
               this.scrollOffset = this.innerTop;
            }

            // lastScroll follows the drag, so the next layout measures contentHeight against the
            // dragged offset.
            this.lastScroll = this.scrollOffset;
            this.dragAnchor = y;
         }

      }
   }

   /* Returns 0 for the left soft-key area, 1 for the right one, -1 elsewhere. */
   private static byte regionAt(int x, int y) {
      // With charWidth 6 and lineHeight 12, the left area covers x 15 to 25 in the bottom 11 pixel
      // rows above the screen's last row.
      return x > 14 && y > BaseCanvas.screenHeight - LayoutState.lineHeight &&
              x < 14 + (LayoutState.charWidth << 1) && y < BaseCanvas.screenHeight
              ? 0
              : (x > BaseCanvas.screenWidth - 14 - (LayoutState.charWidth << 1)
              && y > BaseCanvas.screenHeight - LayoutState.lineHeight
              && x < BaseCanvas.screenWidth - 5 && y < BaseCanvas.screenHeight ? (byte) 1 : (byte) -1);
   }

   /**
    * Closing drops focus, stops the run command, sends the close script and resets the timeout
    * clock; it does not unlink the form.
    */
   public final void close() {
      this.focusedWidget = null;
      this.running = false;
      if (this.closeUrl != null) {
         this.getScript().runScript(this.closeUrl);
      }

      this.timeoutStart = 0L;
      // Forms named with a "chat" prefix clear the flag of the current chat channel.
      if (this.getName() != null && this.getName().startsWith("chat")) {
         ChatPanel.channelFlags[ChatPanel.currentChannel] = false;
      }

   }

   /**
    * True only when every bit of mask is set in flags: flags 5 with mask 4 gives 5|4 = 5, true,
    * and with mask 2 gives 7, false.
    */
   private boolean hasFlag(byte mask) {
      return (this.flags | mask) == this.flags;
   }

   /**
    *  Reads the attributes and children of a <form> element.
    */
   public final void readAttributes(MarkupParser parser) {
      // The start depth lets the closing </form> of this element be told apart from those of
      // nested forms.
      this.startDepth = parser.getDepth();
      // formX and formY hold the x and y position. -32768 means the attribute was not
      // given.
      int formX = -32768;
      int formY = -32768;
      int i = parser.getAttributeCount();

      // Each attribute is parsed inside its own try, so a malformed value is printed and the
      // remaining attributes are still read.
      for(int j = 0; j < i; ++j) {
         try {
            String key = parser.getAttributeName(j);
            String xml = parser.getAttributeValue(j);
            if (key.equals("nm")) {
               this.name = xml;
            } else if (key.equals("tl")) {
               this.title = xml;
            } else if (key.equals("pic")) {
               Integer.parseInt(xml);
            } else if (key.equals("w")) {
               if (xml.indexOf('%') >= 0) {
                  xml = xml.trim();
                  // A percentage is scaled to the screen: "50%" on a 240-pixel screen gives 120.
                  this.boxWidth = (short)(Short.parseShort(xml.substring(0, xml.length() - 1)) * BaseCanvas.screenWidth / 100);
               } else {
                  this.boxWidth = Short.parseShort(xml);
               }
            } else if (key.equals("h")) {
               if (xml.indexOf('%') >= 0) {
                  xml = xml.trim();
                  this.boxHeight = (short)(Short.parseShort(xml.substring(0, xml.length() - 1)) * BaseCanvas.screenHeight / 100);
               } else {
                  this.boxHeight = Short.parseShort(xml);
               }
            } else if (key.equals("x")) {
               if (xml.indexOf('%') >= 0) {
                  xml = xml.trim();
                  formX = Short.parseShort(xml.substring(0, xml.length() - 1)) * BaseCanvas.screenWidth / 100;
               } else {
                  formX = Short.parseShort(xml);
               }
            } else if (key.equals("y")) {
               if (xml.indexOf('%') >= 0) {
                  xml = xml.trim();
                  formY = Short.parseShort(xml.substring(0, xml.length() - 1)) * BaseCanvas.screenHeight / 100;
               } else {
                  formY = Short.parseShort(xml);
               }
            } else if (key.equals("pl")) {
               this.plugin = xml;
            } else if (key.equals("run")) {
               this.runCommand = xml;
               this.running = true;
            } else if (key.equals("uncan")) {
               this.uncancellable = xml.equals("true");
            } else if (key.equals("ob")) {
               // "ob" is appended, so repeated attributes run together into one activation
               // command.
               this.activateCommand.append(xml);
            } else if (key.equals("lc")) {
               this.timeout = xml;
            } else if (key.equals("ub")) {
               this.ubState = Integer.parseInt(xml);
            } else if (key.equals("uk")) {
               // "uk" is ORed in, so several attributes combine their flag bits.
               this.flags |= Integer.parseInt(xml);
            } else if (key.equals("type")) {
               this.type = xml;
            } else if (key.equals("open")) {
               this.openUrl = xml;
               this.pendingOpen = true;
            } else if (key.equals("close")) {
               this.closeUrl = xml;
            } else if (key.equals("bg")) {
               // "bg" is accepted but ignored
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      /* Fixed geometry for the "sm" form type. */
      if (this.type != null && this.type.equals("sm")) {
         // The "sm" type gets a fixed one-line strip near the top, 80% of the screen wide, and
         // turns off focus for all forms.
         formX = BaseCanvas.screenWidth * 10 / 100;
         formY = 2;
         this.boxWidth = (short)(BaseCanvas.screenWidth * 80 / 100);
         this.boxHeight = (short)(LayoutState.lineHeight + 4);
         focusEnabled = false;
      }

      // A width or height still at -32768 after the attributes becomes the full screen size, which
      // makes the form full-screen.
      if (this.boxWidth == -32768) {
         this.boxWidth = (short)BaseCanvas.screenWidth;
      }

      if (this.boxHeight == -32768) {
         this.boxHeight = (short)BaseCanvas.screenHeight;
      }

      if (this.boxWidth != BaseCanvas.screenWidth) {
         // Non-full widths are rescaled by charWidth: w 100 with charWidth 6 gives 28 + 72*6/12 +
         // 2 = 66.
         this.boxWidth = (short)(28 + (this.boxWidth - 8 - 2 - 18) * LayoutState.charWidth / 12 + 2);
      }

      if (this.boxHeight != BaseCanvas.screenHeight) {
         // Heights are rescaled by lineHeight, keeping 2 pixels per row of 14: h 100 gives rows 7,
         // and with lineHeight 12 the height becomes 6 + 14 + 82*12/12 = 102.
         int rows = (this.boxHeight - 2 - 2 + 2) / 14;
         this.boxHeight = (short)(6 + (rows << 1) + (this.boxHeight - 2 - 2 - (rows << 1)) * LayoutState.lineHeight / 12);
      }

      // Missing positions centre the form on screen, e.g. width 66 on 240 gives x 87.
      if (formX == -32768) {
         formX = (short)(BaseCanvas.screenWidth - this.boxWidth >> 1);
      }

      if (formY == -32768) {
         formY = (short)(BaseCanvas.screenHeight - this.boxHeight >> 1);
      }

      if (this.plugin != null && this.plugin.equals("ld")) {
         formX = 2;
         formY = (short)(BaseCanvas.screenHeight - this.boxHeight - 2);
      }

      // A non-full-screen form that would overflow is widened or heightened to the screen minus 4
      // and moved to 2.
      if (!this.isFullScreen()) {
         if (formX + this.boxWidth > BaseCanvas.screenWidth) {
            this.boxWidth = (short)(BaseCanvas.screenWidth - 4);
            formX = 2;
         }

         if (formY + this.boxHeight > BaseCanvas.screenHeight) {
            this.boxHeight = (short)(BaseCanvas.screenHeight - 4);
            formY = 2;
         }
      }

      // Flag 16 docks the form 2 pixels above the bottom edge and shifts it 2 pixels left.
      if (this.hasFlag((byte)16)) {
         formX -= 2;
         formY = (short)(BaseCanvas.screenHeight - this.boxHeight - 2);
      }

      // Events are read until this element's own end tag. Event type 2 is a start tag and 3 an end
      // tag, as in the XmlPull API.
      do {
         parser.next();
         String cmd = parser.getName();
         this.addTextNode(parser);
         if (parser.getEventType() == 2) {
            if (cmd.equals("form")) {
               // Nested forms are kept in subForms rather than as children, so layout never draws
               // them; they are reached by name through findChild and findDescendant.
               FormElement child = new FormElement(this.canvas, this.actionListener);
               this.subForms.addElement(child);
               child.readAttributes(parser);
            } else if (cmd.equals("up")) {
               this.hasUpButton = true;
               String width;
               if ((width = parser.getAttributeValue((String)null, "w")) != null) {
                  this.clipWidth = Short.parseShort(width);
               }

               String height;
               if ((height = parser.getAttributeValue((String)null, "h")) != null) {
                  this.clipHeight = Short.parseShort(height);
               }

               String side;
               if ((side = parser.getAttributeValue((String)null, "t")) != null) {
                  // The side is kept as the character code of the first letter of "t"; setBounds
                  // matches 'b', 'l', 'r' and 't' (98, 108, 114, 116), and 'n' (110) means no
                  // panel.
                  this.alignment = (byte)side.charAt(0);
               }

               waitForTag(parser, cmd);
            } else {
               String s;
               // An "s" element holds this form's script text, replacing the blank script
               // getScript would otherwise create.
               if (cmd.equals("s")) {
                  parser.next();
                  s = parser.getText();
                  this.script = new ScriptInterpreter();
                  this.script.load(s);
                  this.script.setBuiltins(new ScriptCommands(this));
                  waitForTag(parser, cmd);
               } else {
                  this.createChildFromTag(parser);
               }
            }

            // Every handled start tag must leave the parser on its matching end tag.
            parser.require(3, (String)null, cmd);
         }

         if (parser.getEventType() == 3 && parser.getName().equals("form") && this.startDepth == parser.getDepth()) {
            // Bounds are set only after all children are read, since setBounds depends on title
            // and the up-button values.
            this.setBounds(formX, formY);
            return;
         }
      } while(true);
   }

   public final boolean hasFullScreenForm() {

      // Walks from this form along next and returns true at the first full-screen form, false at
      // the end of the chain.
      for(FormElement form = this; !form.isFullScreen(); form = form.next) {
         if (form.next == null) {
            return false;
         }
      }

      return true;
   }

   public final FormElement lastSibling() {
      FormElement form;
      for(form = this; form.next != null; form = form.next) {
      }

      return form;
   }

   public final Container getParent() {
      return this.owner;
   }

   public final void activate() {
      StringBuffer buffer;
      // The command comes from a copy of activateCommand, so the stored text stays the same for
      // every activation. A second token of "0" keeps the form open.
      if ((buffer = new StringBuffer(this.activateCommand.toString())).length() != 0) {
         String command = MenuWidget.readToken(buffer, ':');
         this.getScript().runScript(command);
         if ("0".equals(MenuWidget.readToken(buffer, ':'))) {
            return;
         }
      }

      dismiss();
   }

   public final boolean isFullScreen() {
      return this.boxWidth == BaseCanvas.screenWidth && this.boxHeight == BaseCanvas.screenHeight;
   }

   public final Widget getFocused() {
      return this.focusedWidget;
   }

   /**
    * Turning focus off also pauses the canvas, and disabledFrames is reset in both cases.
    */
   public static void setFocusEnabled(boolean enabled) {
      focusEnabled = enabled;
      // Turning focus off also pauses the canvas, and disabledFrames is reset in both cases.
      disabledFrames = 0;
      BaseCanvas.setPaused(!enabled);
   }

   /**
    * Only forms after this one in the chain are searched, by exact name; this form itself is never
    * returned.
    */
   public final FormElement findNextSibling(String displayName) {
      FormElement current = this;

      while(true) {
         FormElement following;
         if ((following = current.next) == null) {
            return null;
         }

         if (displayName.equals(following.getName())) {
            return following;
         }

         current = following;
      }
   }

   public final FormElement findForm(String formName) {
      // The search starts at the canvas's current layer, not at this form, so any form of that
      // layer's chain can be found.
      return this.canvas.getCurrentLayer() != null ? this.canvas.getCurrentLayer().findDescendant(formName) : null;
   }

   private FormElement findDescendant(String displayName) {
      FormElement form;
      // Each form in the chain is checked by name, ignoring case, before its subForms are searched
      // depth-first and the walk moves to next.
      for(form = this; form.name == null || !form.name.toLowerCase().equals(displayName.toLowerCase()); form = form.next) {
         int size = form.subForms.size();

         for(int i = 0; i < size; ++i) {
            FormElement found;
            if ((found = ((FormElement)form.subForms.elementAt(i)).findDescendant(displayName)) != null) {
               return found;
            }
         }

         if (form.next == null) {
            return null;
         }
      }

      return form;
   }

   /**
    * Example, a non-full-screen form at 0,0 sized 200 by 150 with a title, lineHeight 12 and no up
    * panel: innerTop becomes 18 and innerHeight 132, then the padding gives innerLeft 8,
    * innerWidth 184, innerTop 20 and innerHeight 128.
    */
   public final void setBounds(int x, int y) {
      this.leftEdge = (short)x;
      this.topEdge = (short)y;
      this.innerLeft = this.leftEdge;
      this.innerWidth = this.boxWidth;
      this.innerTop = this.topEdge;
      this.innerHeight = this.boxHeight;
      byte lineHeight = LayoutState.lineHeight;
      if (this.isFullScreen()) {
         if (this.title != null) {
            this.innerTop += lineHeight + 6;
            this.innerHeight -= lineHeight + 6;
         }

         // Full-screen forms keep 17 pixels at the bottom for the soft-key sprites.
         this.innerHeight -= 17;
      } else if (this.title != null) {
         this.innerTop += lineHeight + 6;
         this.innerHeight -= lineHeight + 6;
      } else {
         this.innerTop += 2;
         this.innerHeight -= 2;
      }

      if (this.alignment != 110) {
         // The up panel is cut from the inner area on the chosen side; bottom and top panels take
         // the given height, left and right panels take the given width and span the full inner
         // height.
         switch(this.alignment) {
         case 98:
            this.innerHeight -= this.clipHeight;
            this.clipX = (short)(this.leftEdge + 2);
            this.clipY = (short)(this.innerTop + this.innerHeight);
            this.clipWidth = (short)(this.boxWidth - 4);
            break;
         case 108:
            this.clipX = this.innerLeft;
            this.innerLeft += this.clipWidth;
            this.innerWidth -= this.clipWidth;
            this.clipY = this.innerTop;
            this.clipHeight = this.innerHeight;
            break;
         case 114:
            this.innerWidth -= this.clipWidth;
            this.clipX = (short)(this.innerLeft + this.innerWidth);
            this.clipY = this.innerTop;
            this.clipHeight = this.innerHeight;
            break;
         case 116:
            this.innerHeight -= this.clipHeight;
            this.clipY = this.innerTop;
            this.innerTop += this.clipHeight;
            this.clipX = this.innerLeft;
            this.clipWidth = (short)(this.boxWidth - 2);
         }
      }

      this.innerLeft += 8;
      this.innerWidth -= 16;
      this.innerTop += 2;
      this.innerHeight -= 4;
      // The scroll resets to the top, since scrollOffset equals innerTop when nothing is scrolled.
      this.scrollOffset = this.innerTop;
   }

   /**
    * Stacks form as this form's successor, replacing any earlier one; null clears the successor.
    */
   public final void addChild(FormElement form) {
      if (form != null) {
         form.owner = this;
         form.pendingOpen = true;
         // "fw" forms are placed 10 pixels right of and below the focused widget, moved left by
         // their own width if they would leave the right edge, kept above the bottom soft-key
         // strip, and never at negative coordinates.
         if (form.plugin != null && form.plugin.equals("fw")) {
            if (this.focusedWidget != null) {
               short anchorX = this.focusedWidget.leftEdge;
               short anchorY = this.focusedWidget.topEdge;
               int x;
               int shiftedX = (x = anchorX + 10) - form.boxWidth;
               int y = anchorY + 10;
               int maxY = BaseCanvas.screenHeight - 16 - 7 - form.boxHeight;
               short formX = (short)(x + form.boxWidth > BaseCanvas.screenWidth ? shiftedX : x);
               short formY = (short)(y < maxY ? y : maxY);

               if (formX < 0) {
                  formX = 0;
               }

               if (formY < 0) {
                  formY = 0;
               }

               form.setBounds(formX, formY);
            }
         }

         // The new form's own successor is cleared, so it becomes the end of the chain.
         form.addChild((FormElement)null);
      }

      this.next = form;
   }

   public final FormElement getNext() {
      return this.next;
   }

   public final void setOwner(Container o) {
      // Attaching to the canvas makes this form the canvas's current layer.
      if (o != null && o instanceof BaseCanvas) {
         ((BaseCanvas)o).currentLayer = this;
      }

      this.owner = o;
   }

   public static boolean isEnabled() {
      // Focus counts as enabled only while setFocusEnabled allows it and GameCanvas.subState is
      // not 2.
      return focusEnabled && GameCanvas.subState != 2;
   }

   public final void setFocused(Widget widget) {
      this.focusedWidget = widget;
      if (widget != null) {
         // A widget above the view is scrolled down by the gap; one below it is scrolled up by the
         // gap plus one line. A top at or below 0 is not moved up.
         if (widget.topEdge > 0 && widget.topEdge < this.innerTop) {
            this.scrollOffset += this.innerTop - widget.topEdge;
         }

         if (widget.topEdge > this.innerTop + this.innerHeight) {
            this.scrollOffset -= widget.topEdge - (this.innerTop + this.innerHeight) + LayoutState.lineHeight;
         }
      }

   }

   public final void setListener(FormListener l) {
      this.formListener = l;
   }

   /**
    * True while no form listener has been set.
    */
   public final boolean needsListener() {
      return this.formListener == null;
   }

   public final ScriptInterpreter getScript() {
      // The script is created on first use with blank text, so commands run even for forms without
      // an "s" element.
      if (this.script == null) {
         this.script = new ScriptInterpreter();
         this.script.load(" ");
         this.script.setBuiltins(new ScriptCommands(this));
      }

      return this.script;
   }

   /**
    * Events go to the action listener given at construction and are dropped when there is none.
    */
   public final void dispatchEvent(Widget widget, String id) {
      if (this.actionListener != null) {
         this.actionListener.onEvent(widget, id);
      }

   }

   public final void refresh() {
      this.dismiss();
   }

   private void dismiss() {
      // The owner and successor are read before close runs. close sends closeUrl, and the successor
      // is then handed to the owner, which takes this form out of the chain.
      Container parent = this.owner;
      FormElement following = this.next;
      this.close();
      if(parent != null) {
         parent.addChild(following);
      }

      this.addChild((FormElement)null);
   }

   private String plugin;
   private String type = "";
   /**
    * Key states and the current layer come from this canvas; handleKeys needs it set.
    */
   BaseCanvas canvas;
   private FormActionListener actionListener;
   private Overlay overlay;
   private static boolean focusEnabled = true;
   /**
    * Nested forms from <form> children, searched by findChild and findDescendant.
    */
   private Vector subForms = new Vector(0);
   public String title;
   /**
    * focusedWidget is the widget that receives keys, taps and the tooltip; it is null until the
    * first key or tap pass picks a leaf.
    */
   private Widget focusedWidget;
   private LayoutState style = new LayoutState();
   /**
    * Y where content starts: innerTop when at the top, smaller as the view scrolls down.
    */
   private int scrollOffset = -32768;
   /**
    * Scroll offset used for the previous layout; -32768 until the first layout.
    */
   private int lastScroll = -32768;
   /**
    * The form stacked on this one; input and drawing reach it through the chain.
    */
   private FormElement next;
   private Container owner;
   private int ubState = 0;
   public boolean running;
   String label;
   /**
    * Timeout text from "lc", parsed as whole seconds (1024 ms units) each frame.
    */
   private String timeout = null;
   private long timeoutStart = 0L;
   private ScriptInterpreter script;
   /**
    * Activation command from "ob": a ':'-separated command and an optional "0" that keeps the form
    * open.
    */
   private StringBuffer activateCommand = new StringBuffer();
   private String runCommand;
   public static int disabledFrames;
   /**
    * Up-panel rectangle; width and height come from <up>, the position from setBounds.
    */
   private short clipX = -32768;
   private short clipY = -32768;
   private short clipWidth = -32768;
   private short clipHeight = -32768;
   private byte alignment = 110;
   private boolean hasUpButton;
   /**
    * Scrollbar thumb position and size, -1 until the content first overflows the view.
    */
   private int thumbTop = -1;
   private int thumbHeight = -1;
   private int contentHeight;
   /**
    * Last y seen in a drag; -1 makes the next drag move set it without scrolling.
    */
   private int dragAnchor = -1;
   public boolean pendingOpen;
   private String openUrl;
   private String closeUrl;
   /**
    * Content bottom from the last layout; -1 until the first layout, which keeps handleKeys from
    * running before it.
    */
   private short prevY = -1;
   /**
    * Frame time of the last focus change, which sets the tooltip's 1 to 6 second window.
    */
   private long selectTime = 0L;
   /**
    * Bits from "uk": 1, 2, 4 and 8 block directions, 16 docks the form at the bottom, and 64 makes
    * action 17 swallow keys.
    */
   private byte flags;
   private byte padding = 4;
   public boolean uncancellable = false;
   private FormListener formListener;
   /**
    * Last focus reported to the listener, so each change is reported once.
    */
   private Widget notifiedFocus;
}
