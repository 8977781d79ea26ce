/*
 * Renders an on-screen keyboard and turns touches on it into key events, cursor motion or
 * scrolling. It runs either as the main keyboard or, once an alternate listener is set, as a
 * keyboard inside a popup. Touches are matched to a key by row and x position and passed to
 * handleKeyEvent. That method cycles modifier variants and rebuilds rows through the
 * LayoutCalculator, switches categories, or hands a KeyEvent2 to the main or alternate listener.
 * In main mode with the trackpad on, part of the view is a touch pad whose motion becomes
 * CursorBounds for the tracker's ScrollHandler. State is shared through KbState, the single
 * KeyboardConfig instance and the handler's delayed messages: 3 for delayed taps, 4 for long
 * presses, 5 for pad taps.
 */
package com.lorderix.se.kb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.lorderix.se.free.R;
import com.lorderix.se.kb.layout.util.LayoutCalculator;

import java.util.Locale;

import unnamed.CompletionConnection;
import unnamed.HelpNavigator;
import unnamed.Key;
import unnamed.KeyRow;
import unnamed.KeyRowLayout;
import unnamed.KeyEvent2;
import unnamed.KeyboardCategory;
import unnamed.KeyboardConfig;
import unnamed.KeyboardLayout;
import unnamed.KeyPopup;
import unnamed.ScrollHandler;
import unnamed.TouchTracker;
import unnamed.CursorBounds;
import unnamed.KbEventListener;
import unnamed.KbState;
import unnamed.BaseKbView;
import unnamed.DelayedTap;

public class KbView extends BaseKbView
{
   public static final int INITIAL_INDEX = 0;
   
   /**
    * Stores the listener that gets key events in main mode and builds the KeyPopup. The popup's
    * own keyboard view gets this view as its alternate listener, so keys pressed in the popup come
    * back through onKeyEvent here. The shared handler is also pointed at this view, so its delayed
    * messages act on it. Call this before touches arrive, since the touch code reads popup and
    * handler.
    */
   public void setMainKbEventListener(KbEventListener listener)
   {
      this.listener = listener;
      this.popup = new KeyPopup(this, getContext(), this);
      popup.keyboardView.setAltKbEventListener(this);
      handler.keyboardView = this;
   }
   
   /**
    * A non-null alternate listener puts the view in alternate mode. Measuring then ignores the
    * pad, every row is drawn with no scrolling, and handleKeyEvent sends keys to this listener
    * instead of cycling modifiers.
    */
   public void setAltKbEventListener(KbEventListener listener)
   {
      this.altListener = listener;
   }
   
   public KbView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      completion = new CompletionConnection();
      boolean preview = this.isInEditMode();
      // KeyboardConfig is one process-wide instance, created by the first view only. Every later
      // KbView shares it, and each constructor sets rowCount and minVisibleRows again.
      if (KeyboardConfig.instance == null) {
         KeyboardConfig.instance = new KeyboardConfig(context, attrs, preview);
      }
      
      this.config = KeyboardConfig.instance;
      this.config.rowCount = 10;
      this.config.minVisibleRows = 5;
      
      // The category arrays come from the calculator. The emoji list can also be fetched later by
      // the category-switching methods if it is null.
      layoutCalculator = new LayoutCalculator(config);
      
      categories = layoutCalculator.categories;
      emojiCategories = layoutCalculator.emojiCategories;
      
      final ViewConfiguration vc = ViewConfiguration.get(context);

      // Touch slop is the distance a vertical drag must exceed in ACTION_MOVE before it counts as
      // a scroll and cancels pending key actions.
      touchSlop = vc.getScaledTouchSlop();
      // Read by onHoverEvent to decide whether hover events should act as touches.
      accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      // The framework drops touches that arrive while another window covers this view.
      this.setFilterTouchesWhenObscured(true);
   }
   
   /**
    * Width is the layout width plus horizontal padding, clamped to the spec size when the spec is
    * smaller than that width plus 10, and then 10 is always added. Example: keysWidth 700, no
    * padding, spec 705; 705 < 710, so width becomes 705 and then 715. With a spec of 720 the width
    * stays 700 and becomes 710. Vertical padding is added only to the height, at the end.
    */
   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      float width;
      float height;
      if (altListener == null && config.trackpadEnabled)
      {
         // With a vertical pad, the pad is a column beside the keys, so totalWidth is used and the
         // keys start at the top (topOffset 0).
         if (this.config.verticalPad)
         {
            width = this.layout.totalWidth + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
               width = MeasureSpec.getSize(widthMeasureSpec);
            }
            this.config.topOffset = 0;
            width += 10;
            height = this.layout.contentHeight();

         }
         else
         {
            // With a horizontal pad, the pad takes a band as tall as the keys. The height is
            // doubled, and topOffset moves key hit-testing down by one content height.
            width = this.layout.keysWidth + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
               width = MeasureSpec.getSize(widthMeasureSpec);
            }
            this.config.topOffset = this.layout.contentHeight();
            height = this.layout.contentHeight() * 2;
            width += 10;
         }
      }
      else
      {
         width = this.layout.keysWidth + getPaddingLeft() + getPaddingRight();
         if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
            width = MeasureSpec.getSize(widthMeasureSpec);
         }
         width += 10;
         height = this.layout.contentHeight();
      }
      setMeasuredDimension((int)width, (int)(height + getPaddingTop() + getPaddingBottom()));
   }
   
   @Override
   public final void onDraw(Canvas canvas)
   {
      
      final KeyboardLayout l = this.layout;
      final KeyboardConfig cfg = this.config;
      final boolean isMainKeyboard = (altListener == null);

      // Nothing is drawn until the layout reports ready. super.onDraw still runs after the rows,
      // so anything the base class paints sits on top.
      if (l.ready)
      {
         if (isMainKeyboard)
         {//draw visible rows
            
            // endIndex is one past the last fully visible row. Example: 10 rows, visibleRows 5,
            // firstVisibleRow 2 gives endIndex 7, so rows 3 to 6 are drawn at positions 1 to 4.
            int endIndex = Math.min(l.visibleRows, l.rows.length) + cfg.firstVisibleRow;
            int idx = cfg.firstVisibleRow + 1;
            //paint all visible rows
            for (; idx < endIndex; idx++)
            {
               l.rows[idx].draw(canvas, idx - cfg.firstVisibleRow, l, cfg, true);
            }
            
            //paint first row always
            l.rows[0].draw(canvas, 0, l, cfg, true);
            
            // After the loop idx equals endIndex. When the scroll leaves a remainder, one more row
            // is drawn partly visible, and the bound check keeps idx inside rows.
            if (cfg.scrollRemainder > 0 && endIndex < l.rows.length)
            {
               //paint partially visible row at the end
               l.rows[idx].draw(canvas, idx - cfg.firstVisibleRow, l, cfg, true);
            }
            if (cfg.trackpadEnabled)
            {
               //get the rectangle coordinates
               RectF rect = cfg.padRect;
               if (cfg.verticalPad)
               {
                  // Vertical pad: the column runs from keysWidth to totalWidth minus gap and is
                  // inset by one gap at top and bottom.
                  rect.top = l.gap;
                  rect.bottom = l.height - rect.top;
                  rect.left = l.keysWidth;
                  rect.right = l.totalWidth - rect.top;
               }
               else
               {
                  // Horizontal pad: inset two gaps at left, right and top, and one gap at the
                  // bottom.
                  rect.top = l.gap * 2.0f;
                  rect.bottom = l.height - l.gap;
                  rect.left = rect.top;
                  rect.right = l.totalWidth - rect.left;
               }

               canvas.drawRoundRect(rect, cfg.cornerRadius, cfg.cornerRadius, cfg.padPaint);
               
               // Both centers are half the pad's width and height measured from 0. Only the
               // vertical pad shifts the horizontal center, by rect.left minus gap.
               float centerHoriz = (rect.right - rect.left) / 2.0f;
               float centerVert = (rect.bottom - rect.top) / 2.0f;
               
               float size;
               // The icon is a square whose half-side is one sixth of the pad's narrower
               // dimension: its width when vertical, its height when horizontal.
               if (cfg.verticalPad)
               {
                  size = (rect.right - rect.left) / 6.0f;
                  centerHoriz += rect.left - l.gap;
               }
               else
               {
                  size = (rect.bottom - rect.top) / 6.0f;
               }
               
               cfg.padIcon.setBounds((int)(centerHoriz - size), (int)(centerVert - size), (int)(centerHoriz + size),
                     (int)(centerVert + size));
               
               // addArc appends to the path, so the path must be reset on every draw or the arcs
               // would pile up.
               l.arcPath.reset();
               // The arc box is one key width wider than the icon on each side and reaches half a
               // key width below it.
               cfg.arcRect.left = centerHoriz - size - l.keyWidth;
               cfg.arcRect.top = centerVert - size;
               cfg.arcRect.right = centerHoriz + size + l.keyWidth;
               cfg.arcRect.bottom = l.keyWidth * 0.5f + (centerVert + size);
               // In Android angles 0 degrees is at three o'clock and angles grow clockwise.
               // Starting at 135 and sweeping -90 goes from lower left through the bottom to lower
               // right, so the label reads left to right along a curve below the icon.
               l.arcPath.addArc(cfg.arcRect, // bounds
                           135.0f, // start angle
                           -90.0f); //  sweep angle
               
               cfg.padIcon.draw(canvas);
               canvas.drawTextOnPath(l.padLabel, l.arcPath, 0, 0, cfg.padTextPaint);
            }
         }
         else
         {
            // Alternate mode draws every row at its own index, with no pinned row and no scroll
            // offset.
            for (int i = 0; i < l.rows.length; i++)
            {// paint all rows - keyboard mode
               l.rows[i].draw(canvas, i, l, cfg, false);
            }
         }
      }
      
      super.onDraw(canvas);
   }

   /**
    * DOWN finds the key and starts any delayed tap or long press. MOVE either drives the pad
    * cursor or scrolls rows and cancels the pending key. UP sends the key, cancels timers, or
    * schedules or releases the pad. Every event is consumed except the pad MOVE, which returns
    * whether a cursor step was sent.
    */
   @Override
   public final boolean onTouchEvent(MotionEvent me)
   {
      final int eventType = me.getActionMasked();
      final TouchTracker tracker = touchTracker;
      switch (eventType)
      {
         case MotionEvent.ACTION_DOWN:
         {
            // Baseline for the vertical scroll delta worked out in ACTION_MOVE.
            this.lastY = me.getY();
            
            if (altListener == null && this.config.trackpadEnabled)
            {
               float x = me.getX();
               float y = me.getY();
               
               if (tracker.view.config.padRect.contains(x, y))
               {
                  //click was made on touch pad
                  state.touchDownTime = SystemClock.uptimeMillis();
                  // A quick pad tap posts message 5 on release. A new touch on the pad while
                  // tracking removes that message and marks the gesture as selecting, so the next
                  // drag sends bounds with selecting set.
                  if (tracker.isTracking())
                  {
                     handler.removeMessages(5);
                     tracker.selecting = true;
                  }
                  tracker.lastX = me.getX();
                  tracker.lastY = me.getY();
                  tracker.lastTime = SystemClock.uptimeMillis();
                  
                  // Pad touches return here, before key lookup, so they never select a key.
                  return true;
               }
            }
            
            // Only single-finger downs are matched to a key. Extra fingers are counted in
            // ACTION_POINTER_DOWN instead.
            if (me.getPointerCount() == 1)
            {
               KeyboardLayout l = this.layout;
               
               float xPos = me.getX();
               float yPos = me.getY();
               
               KeyboardConfig cfg = this.config;
               KeyRow[] rows = l.rows;
               KeyRow touchRow = rows[0];
               boolean searchRow;
               // Fixed rows ignore scrolling, so the row is y divided by the row span. Example:
               // rowHeight 40 and gap 10 put y 125 in row 2. Taps below the last row use the last
               // row, and a negative index keeps rows[0].
               if (touchRow.fixedPosition)
               {
                  int tapRow = (int)(yPos / (l.gap + l.rowHeight));
                  if (tapRow >= 0 && tapRow < rows.length)
                  {
                     touchRow = rows[tapRow];
                  }
                  else if (tapRow >= 0)
                  {
                     touchRow = rows[rows.length - 1];
                  }
                  searchRow = true;
               }
               else
               {
                  // In a scrolling layout the first span after topOffset always maps to pinned
                  // rows[0]. Lower taps add scrollRemainder and are offset by firstVisibleRow.
                  // Example: span 50, remainder 0, firstVisibleRow 3 and y 90 give tapRow 1, so
                  // rows[4].
                  float y = yPos - cfg.topOffset;
                  float rowSpan = l.gap + l.rowHeight;
                  if ((int)(y / rowSpan) != 0)
                  {
                     int tapRow = (int)((y + cfg.scrollRemainder) / rowSpan);
                     if (tapRow >= 0 && cfg.firstVisibleRow + tapRow < rows.length)
                     {
                        touchRow = rows[cfg.firstVisibleRow + tapRow];
                     }
                     else if (tapRow < 0)
                     {//out of top boundary
                        touchRow = rows[cfg.firstVisibleRow];
                     }
                     else
                     {//out of bottom boundary
                        touchRow = rows[rows.length - 1];
                     }
                  }
                  // When searchRow is false, no key is chosen here and selectedKey stays null for
                  // this touch.
                  searchRow = touchRow.variableWidth;
               }
               
               Key selectedKey = null;
               
               if (searchRow)
               {//each key with different width, selecting the key using binary search
                  Key[] keys = touchRow.keys;
                  float keyWidth = l.keyWidth;
                  float gap = l.gap;
                  int start = 0, end = keys.length, currentIndex;
                  
                  currentIndex = (end + start) / 2;
                  while (true)
                  {
                     Key key = keys[currentIndex];
                     int nextIndex;
                     if (key.contains(xPos, keyWidth, gap))
                     {
                        selectedKey = key;
                        break;
                     }
                     else if (xPos < key.x)
                     {//look lower
                        nextIndex = (currentIndex - start) / 2;
                        end = currentIndex;
                     }
                     else if (xPos > key.x + keyWidth)
                     {//look upper
                        // Jumps to the middle of the upper half and moves start up to the key just
                        // checked.
                        nextIndex = (end - currentIndex) / 2 + currentIndex;
                        start = currentIndex;
                     }
                     else
                     {
                        selectedKey = key;
                        break;
                     }
                     currentIndex = nextIndex;
                     
                     // Once fewer than three candidates remain, the search ends here either way,
                     // by checking each remaining key in turn.
                     if (end - start < 3)
                     {
                        // hunt around within the remaining keys
                        // left inclusive, right exclusive
                        for (int i = start; i < end; i++)
                        {
                           if (keys[i].contains(xPos, keyWidth, gap))
                           {
                              selectedKey = keys[i];
                              break;
                           }
                        }
                        if (selectedKey == null)
                        {
                           int pullBack;
                           // Pulling end back keeps keys[i + 1] inside the array in the gap scan
                           // below. Math.max stops end going negative when very few keys exist.
                           if (end == keys.length)
                           {
                              pullBack = -2;
                           }
                           else if (end == keys.length - 1)
                           {
                              pullBack = -1;
                           }
                           else
                           {
                              pullBack = 0;
                           }
                           end = Math.max(0, end + pullBack);
                           for (int i = start; i < end; i++)
                           {
                              Key key1 = keys[i];
                              if (key1.x + keyWidth < xPos)
                              {
                                 Key key2 = keys[i + 1];
                                 if (key2.x > xPos)
                                 {//touch stands somewhere between two keys
                                    // A touch between two keys picks the nearer edge. On a tie the
                                    // right key wins, because the test is strict. Example: key1
                                    // ending at 50, key2 starting at 60, x 55 gives key2.
                                    if (xPos - (key1.x + keyWidth) < key2.x - xPos)
                                    {
                                       selectedKey = key1;
                                    }
                                    else
                                    {
                                       selectedKey = key2;
                                    }
                                    break;
                                 }
                              }
                           }
                        }
                        break;
                     }
                  }
               }
               
               if (selectedKey != null)
               {
                  final KbState st = this.state;
                  st.selectedKey = selectedKey;
                  int flags = selectedKey.flags;
                  // Keys with flag bit 1 fire at once through handleKeyEvent and also queue
                  // message 3 with a prepared event after 400 ms. delayedTapPending lets a drag or
                  // release remove it.
                  if ((flags & 1) == 1)
                  {
                     KeyEvent2 delayTap = new KeyEvent2(selectedKey);
                     prepareEvent(delayTap);
                     state.delayedTapPending = true;
                     Message msg = handler.obtainMessage(3);
                     msg.obj = delayTap;
                     handler.sendMessageDelayed(msg, 400L);
                     
                     handleKeyEvent(selectedKey);
                  }
                  else if (selectedKey.alternatives != null || (flags & 0x100) == 0x100)
                  {
                     st.touchDownTime = SystemClock.uptimeMillis();
                     
                     Message msg = handler.obtainMessage(4);
                     msg.obj = new DelayedTap(selectedKey, me);
                     handler.sendMessageDelayed(msg, longPressTimeout);
                  }
               }
            }
            
         } // end of ACTION DOWN
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
         {
            
            final int n = me.getPointerCount();
            // Keeps the largest number of fingers seen in this gesture. It is reset to 1 in the
            // ACTION_UP cleanup.
            if (tracker.maxPointers < n)
            {
               tracker.maxPointers = n;
            }
            break;
         }// end of ACTION POINTER DOWN
         case MotionEvent.ACTION_MOVE:
         {
            clearPreview();
            
            if (altListener == null)
            {
               if (this.config.trackpadEnabled && tracker.isTracking())
               {
                  // The popup is closed as soon as the pad starts moving the cursor.
                  if (this.popup != null && this.popup.window.isShowing()) {
                     this.popup.window.dismiss();
                  }
                   
                  KeyboardLayout l = this.layout;
                  boolean handled = false;
                  
                  if (tracker.scrollHandler != null)
                  {
                     // Events in the same millisecond count as one apart, so the speed stays finite.
                     tracker.elapsed = Math.max(1, SystemClock.uptimeMillis() - tracker.lastTime);

                     // An event with no movement only refreshes the timestamp and returns false,
                     // and no cursor step is sent.
                     if (tracker.lastX == me.getX() && tracker.lastY == me.getY())
                     {
                        //pointer did not move, no need to send event
                        tracker.lastTime = SystemClock.uptimeMillis();
                     }
                     else
                     {
                        KeyboardConfig padConfig = tracker.view.config;
                        RectF padRect = padConfig.padRect;
                        float trackShift;
                        if (padConfig.verticalPad)
                        {
                           trackShift = padRect.bottom - padRect.top;
                        }
                        else
                        {
                           trackShift = padRect.right - padRect.left;
                        }
                        // scale maps the pad's long side onto 254 units. Example: a vertical pad
                        // 508 px tall gives 0.5.
                        tracker.scale = 254.0f / trackShift;
                        
                        tracker.deltaX = (me.getX() - tracker.lastX) * l.scale;
                        tracker.deltaY = (me.getY() - tracker.lastY) * l.scale;
                        
                        // Speed
                        
                        tracker.speedX = Math.abs(tracker.deltaX / tracker.elapsed);
                        tracker.speedY = Math.abs(tracker.deltaY / tracker.elapsed);
                        
                        CursorBounds bounds;
                        if (me.getPointerCount() > 1)
                        {
                           // The multiplier is at least 1, so slow drags are never shrunk and fast
                           // ones grow. Example: deltaX 10 over 5 ms is speed 2, and with scale
                           // 0.5 gives dx 2 times 5, which is 10. deltaX 2 over 10 ms gives 1
                           // times 1, which is 1. Several fingers send the motion in the second
                           // pair of fields, and exactly three set threeFingers.
                           int dx = (int)(Math.max(1.0f, tracker.speedX) * (tracker.deltaX * tracker.scale));
                           int dy = (int)(Math.max(1.0f, tracker.speedY) * (tracker.deltaY * tracker.scale));
                           bounds = new CursorBounds(0, 0, dx, dy);
                           if (me.getPointerCount() == 3)
                           {
                              bounds.threeFingers = true;
                           }
                        }
                        else
                        {
                           // One finger sends the motion in the first pair of fields and carries
                           // the selecting state set on touch down.
                           int dx = (int)(Math.max(1.0f, tracker.speedX) * (tracker.deltaX * tracker.scale));
                           int dy = (int)(Math.max(1.0f, tracker.speedY) * (tracker.deltaY * tracker.scale));
                           bounds = new CursorBounds(dx, dy, 0, 0);
                           if (tracker.selecting)
                           {
                              bounds.selecting = true;
                           }
                        }
                        
                        CursorBounds prevBounds = tracker.lastBounds;
                        // A step identical to the last one sent is skipped, but position, time and
                        // lastBounds are still updated below.
                        if (prevBounds == null ||
                            prevBounds.x1 != bounds.x1 || prevBounds.y1 != bounds.y1 ||
                            prevBounds.x2 != bounds.x2 || prevBounds.selecting != bounds.selecting ||
                            prevBounds.y2 != bounds.y2 ||
                            prevBounds.threeFingers != bounds.threeFingers)
                        {
                           tracker.scrollHandler.moveCursor(bounds);
                        }
                        
                        tracker.lastX = me.getX();
                        tracker.lastY = me.getY();
                        tracker.lastTime = SystemClock.uptimeMillis();
                        tracker.lastBounds = bounds;
                        handled = true;
                     }
                  }
                  // While the pad tracks, rows never scroll; the method returns before the scroll
                  // code.
                  return handled;
               }
               
               // deltaY is positive when the finger moves up. Only drags past the touch slop
               // scroll, and scrolled makes ACTION_UP skip key handling.
               float deltaY = -(me.getY() - this.lastY);
               if (Math.abs(deltaY) > touchSlop)
               {
                  layout.scrolled = true;
                  KeyboardLayout l = layout;
                  KeyboardConfig conf = this.config;
                  boolean doScroll = false;
                  // Scrolling needs more rows than minVisibleRows. A downward drag scrolls back
                  // only while scrollY is above 0, and an upward drag only while scrollY is below
                  // the maximum.
                  if (l.rows != null &&
                      l.rows.length > conf.minVisibleRows)
                  {
                     if (deltaY < 0 && conf.scrollY > 0)
                     {
                        doScroll = true;
                     }
                     else if (deltaY > 0)
                     {
                        if (conf.scrollY < (l.rows.length * (l.rowHeight + l.gap)) -
                             l.height + l.gap)
                        {
                           doScroll = true;
                        }
                     }
                  }
                  if (doScroll)
                  {
                     boolean doRefresh = false;
                     float oldYPos = conf.scrollY;
                     // The maximum offset is all row spans minus the view height plus one gap.
                     // Example: 10 rows, span 50, height 260 and gap 10 give 250.
                     float maxScrollY = (l.rows.length * (l.rowHeight + l.gap)) -
                                        l.height + l.gap;
                     float calcYPos = Math.max(0, Math.min(oldYPos + deltaY, maxScrollY));
                     
                     conf.scrollY = calcYPos;
                     // update shift and base row index
                     if (oldYPos == maxScrollY && deltaY >= 0)
                     {
                        conf.scrollY = oldYPos;
                     }
                     else if (calcYPos <= maxScrollY + 0.1 || calcYPos <= maxScrollY - 0.1)
                     {
                        doRefresh = true;
                        float elementHeight = l.rowHeight + l.gap;
                        // The first visible row and leftover shift come from the clamped offset,
                        // and the 0.1 absorbs float error at exact row boundaries. Example: offset
                        // 130 with span 50 gives row 2 and remainder 30.
                        conf.firstVisibleRow = (int)((calcYPos + 0.1) / elementHeight);
                        conf.scrollRemainder = Math.abs(calcYPos -
                                            elementHeight * conf.firstVisibleRow);
                     }
                     else
                     {
                        conf.scrollY = oldYPos;
                     }
                     if (doRefresh)
                     {
                        invalidate();
                     }
                     // lastY moves only when a scroll was tried. Otherwise the delta keeps
                     // building from the old point until it passes the slop again.
                     this.lastY = me.getY();
                  }
                  // Once a drag passes the slop, the pressed key is dropped and its pending long
                  // press or delayed tap is removed, so scrolling does not fire keys. A flag-1 key
                  // has already been sent on touch down.
                  KbState st = this.state;
                  Key selectedKey = st.selectedKey;
                  if (selectedKey != null)
                  {
                     st.selectedKey = null;
                     if (selectedKey.alternatives != null || (selectedKey.flags & 0x100) == 0x100)
                     {
                        // cancel long press if any
                        handler.removeMessages(4);
                     }
                     else if ((selectedKey.flags & 1) == 1 &&
                         st.delayedTapPending)
                     {
                        //cancel delayed tap if pending
                        handler.removeMessages(3);
                        state.delayedTapPending = false;
                     }
                  }
               }
               
            }
         } // end of ACTION MOVE
            break;
         case MotionEvent.ACTION_UP: // Finger/pen up
         {
            KeyboardLayout l = layout;
            // A release that ends a scroll only clears the flag: no key is sent and no cursor
            // release goes out.
            if (l.scrolled)
            {
               l.scrolled = false;
            }
            else
            {
               if (altListener == null && this.config.trackpadEnabled && tracker.isTracking())
               {
                  if (this.popup != null && this.popup.window.isShowing()) {
                     this.popup.window.dismiss();
                  }
                  long tapTime = SystemClock.uptimeMillis() - state.touchDownTime;
                  // A pad tap shorter than 300 ms posts message 5 after 200 ms. A new pad touch in
                  // that window removes it (see ACTION_DOWN). Longer pad touches fall through to
                  // the cleanup below.
                  if (tapTime < 300L)
                  {
                     final long doubleTapPeriod = 200L;
                     Message msg = handler.obtainMessage(5);
                     handler.sendMessageDelayed(msg, doubleTapPeriod);
                     return true;
                  }
               }
               else
               {

                  if (me.getPointerCount() != 1)
                  {
                     return true;
                  }
                  // Keys are handled on release in alternate mode, or when the tracker is not
                  // tracking. Every path in this block returns.
                  if (altListener != null || !tracker.isTracking())
                  {
                     Key selectedKey = state.selectedKey;
                     if (selectedKey != null)
                     {
                        // Emoji and math keys are recorded as recent only when no popup is open,
                        // the key has a value and flag 4 is unset. Greek counts only when shifted.
                        if ((this.popup == null || !this.popup.window.isShowing()) &&
                            selectedKey.value != null &&
                            (selectedKey.flags & 4) != 4)
                        {
                           // update last used items
                           final KbState st = this.state;
                           if (st.category == KeyboardCategory.EMOJI ||
                               st.category == KeyboardCategory.RECENT_EMOJI)
                           {
                              layoutCalculator.addRecentEmoji(selectedKey);
                           }
                           else if ((st.category == KeyboardCategory.GREEK && st.shiftVariant > 0) ||
                               st.category == KeyboardCategory.RECENT_MATH)
                           {
                              layoutCalculator.addRecentMath(selectedKey);
                           }
                        }
                        long tapTime = SystemClock.uptimeMillis() - state.touchDownTime;
                        state.selectedKey = null;
                        int flags = selectedKey.flags;
                        
                        // A flag-1 key was already sent on touch down, so releasing before its
                        // delayed tap fires just removes message 3.
                        if ((flags & 1) == 1 && state.delayedTapPending)
                        {
                           //cancel delayed tap
                           handler.removeMessages(3);
                           state.delayedTapPending = false;
                           
                           return true;
                        }
                        if (selectedKey.alternatives != null || (flags & 0x100) == 0x100)
                        {
                           // Held at least the long-press timeout: message 4 has already fired, so
                           // the release does nothing more. A shorter hold removes message 4 and
                           // sends the key as a normal tap.
                           if (tapTime >= longPressTimeout)
                           {
                              return true;
                           }
                           handler.removeMessages(4);//cleanup
                           if (this.popup == null || !this.popup.window.isShowing())
                           {
                              handleKeyEvent(selectedKey);
                              return true;
                           }
                        }
                        else if (this.popup == null || !this.popup.window.isShowing())
                        {
                           handleKeyEvent(selectedKey);
                           return true;
                        }
                     }
                     else if (this.popup == null || !this.popup.window.isShowing())
                     {
                        return true;
                     }
                     
                     //close the open popup
                     this.popup.window.dismiss();
                     return true;
                  }
               }
               
               //Clean track state
               tracker.lastY = -1.0f;
               tracker.lastX = -1.0f;
               tracker.maxPointers = 1;
               tracker.selecting = false;
               ScrollHandler scrollHandler = tracker.scrollHandler;
               CursorBounds bounds = new CursorBounds(0, 0, 0, 0);
               bounds.released = true;
               scrollHandler.moveCursor(bounds);
            }
         } // end of ACTION UP
            break;
      }
      
      return true;
   }
   
   @Override
   public final boolean onHoverEvent(MotionEvent me)
   {
      // With touch exploration on, hover enter, move and exit are rewritten as down, move and up
      // and passed to onTouchEvent. Exploring by hover then selects keys like a touch.
      if (accessibilityManager.isTouchExplorationEnabled())
      {
         int action = me.getAction();
         switch (action)
         {
            case MotionEvent.ACTION_HOVER_ENTER:
               me.setAction(MotionEvent.ACTION_DOWN);
               break;
            case MotionEvent.ACTION_HOVER_MOVE:
               me.setAction(MotionEvent.ACTION_MOVE);
               break;
            case MotionEvent.ACTION_HOVER_EXIT:
               me.setAction(MotionEvent.ACTION_UP);
               break;
         }
         
         return onTouchEvent(me);
      }
      
      // Consume hover events
      return true;
   }
   
   /**
    * In main mode, modifier codes cycle their variant 0, 1, 2, 0 and rebuild the rows from the new
    * state. Navigation codes switch pages, and other keys go through onKeyEvent. In alternate
    * mode, two codes are handled here and everything else goes to the alternate listener.
    */
   public final void handleKeyEvent(Key key)
   {
      clearPreview();
      KbEventListener currentListener = altListener;
      
      if (currentListener == null)
      {
         switch (key.code)
         {
            case KeyEvent.KEYCODE_ALT_LEFT:
            {
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               // resetPopup runs unless the variant is currently 1, so the step from 1 to 2 keeps
               // the popup state. The same rule holds for shift, ctrl, fn and sym below.
               if (state.altVariant != 1) {
                  resetPopup(false, true);
               }
               KbState st = this.state;
               if (st.altVariant < 2)
               {
                  // The variant is raised before layoutFor so the rebuilt rows reflect it. Its
                  // indicator is the key at row 4, index 2.
                  st.altVariant++;
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  rows[4].keys[2].setVariant(state.altVariant);
                  layout.setRows(rows);
               }
               else
               {
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  Key variantKey = rows[4].keys[2];
                  state.altVariant = 0;
                  variantKey.setVariant(0);
                  layout.setRows(rows);
               }
               invalidate();
               return;
            }
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            {
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               if (state.shiftVariant != 1) {
                  resetPopup(false, true);
               }
               KbState st = this.state;
               if (st.shiftVariant < 2)
               {
                  // The shift indicator is found by the layout's shiftRowIndex. refresh runs on
                  // the spec after the rows are fetched and before the variant is set on the key.
                  st.shiftVariant++;
                  KeyRowLayout spec = layoutCalculator.layoutFor(st);
                  KeyRow[] rows = spec.rows(this.config);
                  Key[] keys = rows[spec.shiftRowIndex()].keys;
                  spec.refresh();
                  keys[0].setVariant(state.shiftVariant);
                  layout.setRows(rows);
               }
               else
               {
                  KeyRowLayout spec = layoutCalculator.layoutFor(st);
                  Key[] keys = spec.rows(this.config)[spec.shiftRowIndex()].keys;
                  spec.refresh();
                  Key variantKey = keys[0];
                  state.shiftVariant = 0;
                  variantKey.setVariant(0);
                  // After returning to 0, the rows installed come from a second lookup made with
                  // the reset state.
                  layout.setRows(layoutCalculator.layoutFor(state).rows(this.config));
               }
               invalidate();
               return;
            }
            case KeyEvent.KEYCODE_CTRL_LEFT:
            {
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               if (state.ctrlVariant != 1) {
                  resetPopup(false, true);
               }
               KbState st = this.state;
               if (st.ctrlVariant < 2)
               {
                  st.ctrlVariant++;
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  // The ctrl indicator is the key at row 4, index 0; fn below uses row 4, index 4.
                  rows[4].keys[0].setVariant(state.ctrlVariant);
                  layout.setRows(rows);
               }
               else
               {
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  Key variantKey = rows[4].keys[0];
                  state.ctrlVariant = 0;
                  variantKey.setVariant(0);
                  layout.setRows(rows);
               }
               invalidate();
               return;
            }
            case KeyEvent.KEYCODE_FUNCTION:
            {
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               if (state.fnVariant != 1) {
                  resetPopup(false, true);
               }
               KbState st = this.state;
               if (st.fnVariant < 2)
               {
                  st.fnVariant++;
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  rows[4].keys[4].setVariant(state.fnVariant);
                  layout.setRows(rows);
               }
               else
               {
                  KeyRow[] rows = layoutCalculator.layoutFor(st).rows(this.config);
                  Key variantKey = rows[4].keys[4];
                  state.fnVariant = 0;
                  variantKey.setVariant(0);
                  layout.setRows(rows);
               }
               invalidate();
               return;
            }
            case 171:
            {
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               if (state.symVariant != 1) {
                  resetPopup(false, true);
               }
               KbState st = this.state;
               if (st.symVariant < 2)
               {
                  st.symVariant++;
                  KeyRowLayout spec = layoutCalculator.layoutFor(st);
                  KeyRow[] rows = spec.rows(this.config);
                  // The indicator for this code is the space key, found through the layout's
                  // spaceRowIndex and spaceKeyIndex for the current config.
                  rows[spec.spaceRowIndex()].keys[spec.spaceKeyIndex(this.config)].setVariant(state.symVariant);
                  layout.setRows(rows);
               }
               else
               {
                  KeyRowLayout spec = layoutCalculator.layoutFor(st);
                  KeyRow[] rows = spec.rows(this.config);
                  Key variantKey = rows[spec.spaceRowIndex()].keys[spec.spaceKeyIndex(this.config)];
                  state.symVariant = 0;
                  variantKey.setVariant(0);
                  layout.setRows(rows);
               }
               invalidate();
               return;
            }
            case 22222://swipe up from space
            case -22222://swipe down from space
               if (this.popup != null && this.popup.window.isShowing()) {
                  this.popup.window.dismiss();
               }
               resetPopup(false, true);
               invalidate();
               // Space swipes reset the popup and pass the raw key on without prepareEvent.
               onKeyEvent(new KeyEvent2(key));
               return;
            // These three codes navigate pages instead of producing an event: first page, next
            // category and previous category.
            case 131803:
               showFirstPage();
               return;
            case 1001:
               showNextCategory();
               return;
            case 1002:
               showPreviousCategory();
               return;
            default:
               KeyEvent2 eventObj = new KeyEvent2(key);
               prepareEvent(eventObj);
               // onKeyEvent records recents and forwards to the main listener. The key then gets
               // flag 0x10, and the popup is reset.
               onKeyEvent(eventObj);
               key.flags |= 0x10;
               resetPopup(false, true);
               return;
         }
      }
      
      switch (key.code)
      {
         case -308131:
         {
            HelpNavigator h = this.helpNavigator;
            BaseKbView helpView = h.kbView;
            if (helpView.config.samplesAvailable)
            {
               Locale loc = Locale.getDefault();
               // matches needs the whole string, so only exactly en or fr is kept. Any other
               // language, such as de, falls back to en.
               String lang = loc.getLanguage().matches("(en|fr)")
                     ? loc.getLanguage() : "en";
               h.openPage("doc/" + lang + "/samples.html");
            }
            else
            {
               // When samples are not available, a long toast is shown with the app name put into
               // the message.
               Context c = helpView.getContext();
               Toast.makeText(c,
                  String.format(Locale.ENGLISH,
               c.getString(R.string.same_is_only_for_science_editor),
               c.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            }
            return;
         }
         case -131803:
            // This code closes the alternate keyboard instead of producing a key event.
            closeAltKeyboard();
            return;
         default:
            KeyEvent2 eventObj = new KeyEvent2(key);
            prepareEvent(eventObj);
            currentListener.onKeyEvent(eventObj);
            resetPopup(false, true);
      }
   }
   
   /**
    * Steps back one category and wraps to the last. Example: index 0 with 6 categories becomes 5.
    * In emoji mode only the index wraps over the emoji list and positions reset, while the
    * category stays the same. Otherwise the category is taken from categories.
    */
   private void showPreviousCategory()
   {
      resetPopup(true, true);
      KbState st = this.state;
      int idx = --st.categoryIndex;
      if (st.emojiMode)
      {
         if (emojiCategories == null)
         {
            emojiCategories = layoutCalculator.emojiCategories;
         }

         this.config.resetPositions();
         if (state.categoryIndex < 0)
         {
            state.categoryIndex = emojiCategories.length - 1;
         }
      }
      else
      {
         if (idx < 0)
         {
            st.categoryIndex = categories.length - 1;
         }
         st.category = categories[st.categoryIndex];
      }
      this.layout.setRows(layoutCalculator.layoutFor(state).rows(this.config));
      invalidate();
   }
   
   /**
    * Steps forward and wraps to 0 past the end of the emoji or normal category list. Otherwise it
    * works like showPreviousCategory.
    */
   private void showNextCategory()
   {
      resetPopup(true, true);
      KbState st = this.state;
      final int idx = ++st.categoryIndex;
      if (st.emojiMode)
      {
         if (emojiCategories == null)
         {
            emojiCategories = layoutCalculator.emojiCategories;
         }
         this.config.resetPositions();
         if (state.categoryIndex >= emojiCategories.length)
         {
            state.categoryIndex = 0;
         }
      }
      else
      {
         KeyboardCategory[] cats = categories;
         if (idx >= cats.length)
         {
            st.categoryIndex = 0;
         }
         st.category = cats[st.categoryIndex];
      }
      this.layout.setRows(layoutCalculator.layoutFor(state).rows(this.config));
      invalidate();
   }
   
   /**
    * Releases any pressed key and switches to the emoji category with scroll positions reset.
    * categoryIndex and emojiMode are left as they are.
    */
   public final void showEmojiPage()
   {
      Key key = this.state.selectedKey;
      if (key != null)
      {
         key.release();
      }
      resetPopup(true, false);
      this.config.resetPositions();
      KbState st = this.state;
      st.category = KeyboardCategory.EMOJI;
      this.layout.setRows(layoutCalculator.layoutFor(st).rows(this.config));
      invalidate();
   }
   
   /**
    * Returns to category index 0 with scroll positions reset, and releases any pressed key first.
    */
   public final void showFirstPage()
   {
      Key key = this.state.selectedKey;
      if (key != null)
      {
         key.release();
      }
      resetPopup(true, false);
      this.config.resetPositions();
      
      KbState st = this.state;
      st.categoryIndex = 0;
      st.category = categories[0];
      this.layout.setRows(layoutCalculator.layoutFor(st).rows(this.config));
      invalidate();
   }
   
   /**
    * Without a main listener the event is dropped, and no recents are recorded. Otherwise emoji
    * and math keys with a value and no flag 4 are recorded before forwarding. Greek counts here
    * with or without shift.
    */
   @Override
   public final void onKeyEvent(KeyEvent2 eventObj)
   {
      if (this.listener != null)
      {
         Key key = eventObj.key;
         if (key != null && key.value != null &&
             (key.flags & 4) != 4)
         {
            KeyboardCategory category = this.state.category;
            if (category == KeyboardCategory.EMOJI ||
                category == KeyboardCategory.RECENT_EMOJI)
            {
               layoutCalculator.addRecentEmoji(key);
            }
            else if (category == KeyboardCategory.GREEK ||
                     category == KeyboardCategory.RECENT_MATH)
            {
               layoutCalculator.addRecentMath(key);
            }
         }
         this.listener.onKeyEvent(eventObj);
      }
   }
   
   /**
    * Builds a new KeyboardLayout from the alphanumeric rows instead of replacing rows, and passes
    * report to it. onMeasure and onDraw read this layout.
    */
   public final void loadAlphaNumeric(boolean report)
   {
      KbState st = this.state;
      st.category = KeyboardCategory.ALPHA_NUMERIC;
      final KeyRow[] layoutRows = layoutCalculator.layoutFor(st).rows(this.config);
      this.layout = new KeyboardLayout(this.getContext(), layoutRows, this.config, report);
      invalidate();
   }
   
   /**
    * The trackpad flag is set before the layout is built, so measuring and drawing see it. The
    * shared handler is given this view's touch tracker.
    */
   public final void loadLayout(String layout, boolean trackpad)
   {
      this.config.trackpadEnabled = trackpad;
      this.layoutName = layout;
      
      BaseKbView.handler.touchTracker = touchTracker;
      this.loadAlphaNumeric(true);
   }
   
   /**
    * Defers entirely to the base class; a size change does not rebuild rows here.
    */
   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
   }
}
