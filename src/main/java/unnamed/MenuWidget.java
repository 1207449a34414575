/*
 * Lays out, draws and activates one menu entry made of an optional picture cell (cellData) and
 * optional text, inside its parent's inner box. layout is called every frame with a shared
 * LayoutState cursor (d.x, d.y, rowHeight) and advances it past this widget, so following siblings
 * flow after it. The same call also steps the frame-based state (frameCounter, scrollOffset,
 * scrollPasses) and, when BaseCanvas.pointerHandled is set, rebuilds hitRects for containsPoint.
 * readAttributes fills the fields from markup. handleKeys and onActivate call runCommand, which
 * builds a command string, then opens a child form, sets the parent's focused InputField, or
 * dispatches an event, and then runs script hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuWidget extends Widget 
{
    /**
     * End colours of drawGradientFrame: the top half blends from TEXT_GRADIENT_TOP into 0x08344F,
     * and the bottom half from 0x08344F into TEXT_GRADIENT_BOTTOM.
     */
    private static final int TEXT_GRADIENT_BOTTOM = 0x117FCA;
    private static final int TEXT_GRADIENT_TOP = 0x55B4B8;
    
	/**
	 * Badge drawn over the parent cell only when greater than 0 and the parent is a TableCell;
	 * read from the "num" attribute.
	 */
	private byte		badgeIcon = 0;
	/**
	 * 0 by default; readAttributes maps "menu" to 1, "cell" to 2, "but" to 3, "chat" to 4 and "gd"
	 * to 6, and any other value leaves 0.
	 */
	private byte		type = 0;
	/**
	 * 0 flows text character by character, 1 ("pl=min") wraps and centres it, 2 ("pl=s") scrolls
	 * it.
	 */
	private byte		playMode = 0;
	/**
	 * -1 means no overlay; any other value draws sprite 266 over the cell.
	 */
	private byte		coverage = -1;
	/**
	 * Counts completed scroll cycles in play mode 2; while it equals 2, every layout call
	 * activates the root.
	 */
	private byte		scrollPasses = 0;
	/**
	 * Wraps from 127 back to 0 and drives the blinking focus rectangles and the three-frame menu
	 * cursor sprite.
	 */
	private byte		frameCounter;
	private short		scrollOffset;
	char 		hotkey = 0;
	/**
	 * Default theme text colour; while it is unchanged and a command is set, text uses theme slot
	 * 8 instead.
	 */
	private int			color = themeColors[ themeIndex ][ 2 ];
	/**
	 * A non-null command is what makes the widget focusable, and runCommand starts its string from
	 * it.
	 */
	String		command = null;
	/**
	 * Script run after any command other than the icon-10000 case, with the processed command in
	 * the "cmd" variable.
	 */
	private String		onCommand = null;
	/**
	 * Script run on the parent form's script after the command, without setting "cmd".
	 */
	private String		onTargetCommand = null;
	/**
	 * Script run only for icon 10000 cells, in place of dispatching.
	 */
	private String		onFinishCommand = null;
	String		value = null;

	public SceneMath	cellData = null;
	
	private boolean epic = false;

	public MenuWidget( Widget parent )
	{
		super();
		this.parent = parent;
	}


	/**
	 * Returns the same LayoutState it was given, advanced past this widget. It handles the picture
	 * cell first and then the text, so the text starts right after the cell on the same row.
	 */
	public final LayoutState layout( Graphics g, LayoutState d )
	{
		// Advanced even when nothing is drawn, so the blink phase keeps running.
		if( ++frameCounter >= 127 )
			frameCounter = 0;
		
		// With neither picture nor text, the cursor and hitRects are left as they were.
		if( cellData == null && ( "".equals( text ) || text == null ) )
			return d;

		// The widget always fills its parent's inner box horizontally; topEdge is then replaced by
		// the cursor's y.
		innerLeft = this.leftEdge = parent.innerLeft;	
		innerTop = topEdge = parent.innerTop;	
			innerWidth = this.boxWidth = parent.innerWidth;
			
		Vector rects = null;
		
		// rects exists only when pointerHandled, and every addElement below checks the same flag.
		if( BaseCanvas.pointerHandled )
		{
			rects = new Vector();
		}
		
		// Cleared so the block near the end rebuilds it from this frame's rectangles.
		hitRects = null;

		// Start row, compared with the final d.y near the end to decide the trailing 3 px gap.
		topEdge = d.y;
		
		boolean bFocused = getRoot().getFocused() == this;
		
		if( cellData != null )
		{
			if( parent instanceof TableCell )
			{
				TableCell cellParent = (TableCell)parent;

				// An image with no text in a width-unit 1 cell is centred in the parent, e.g.
				// innerLeft 10, innerWidth 40, width 20 gives x 20. Vertical centring is skipped when
				// innerHeight is -32768.
				if( cellParent.widthUnit == 1 && text == null )
				{
					d.x = (short)( innerLeft + ( innerWidth >> 1 ) - ( measureWidth( d ) >> 1 ) );
						
					if( parent.innerHeight != -32768 )
						d.y = (short)( innerTop + ( parent.innerHeight >> 1 ) - ( measureHeight( d ) >> 1 ) );
				}
				else if( d.x + measureWidth( d ) > innerLeft + innerWidth )
				{	
					d.y += d.rowHeight;
					d.x = innerLeft;
				}
				
				if( BaseCanvas.pointerHandled )
				{
					// Inside a table cell, the hit area spans the parent's whole inner box rather
					// than the picture's own size.
					rects.addElement(  
							new short[] { d.x, d.y, (short)( d.x + parent.innerWidth ), 
							( (short)( d.y + parent.innerHeight ) ) } );
				}
				
				// An "epic" cell gets sprite 10010 drawn 1 px up and left, behind the picture,
				// unless its own icon is already 10010.
				if( epic )
					if( cellData.iconId != 10010 )
					{
						d.renderer.drawSprite( g, 10010, d.x - 1, d.y - 1, 0 );
					}

				if( tag != 0 && tag < 5 )
				{
					// Tags 1 to 4 select a 21x14 icon from tagIconPixels, each 294 = 21*14 pixels
					// long, so tag 2 starts at 294. The icon is centred horizontally in the cell
					// at the cursor's row.
					g.drawRGB( ResourceUtil.tagIconPixels, 294 * ( tag - 1 ), 21, cellParent.innerLeft + ( (cellParent.boxWidth - 21 ) >> 1 ), d.y, 21, 14, true );
				}
			}
			else
			{
				if( d.x + measureWidth( d ) > innerLeft + innerWidth )
				{	
					d.y += d.rowHeight;
					d.x = innerLeft;
				}
				
				if( BaseCanvas.pointerHandled )
				{
					rects.addElement( 
							new short[] { d.x, d.y, (short)( d.x + measureWidth( d ) ), ( (short)( d.y + measureHeight( d ) ) ) } );
				}
			}

			// The row grows to the tallest item on it, so the next wrap clears this picture.
			if( d.rowHeight < measureHeight( d ) )
				d.rowHeight = (short)measureHeight( d );

			if( d.isInView() )
			{
				// type 6: "gd" box
				if( bFocused && type == 6 )
				{
					g.setColor( 0x9D5D3A );
					g.fillRect( parent.innerLeft, parent.innerTop, parent.innerWidth, parent.innerHeight - 2 );
				}	
			
				if( cellData.preview != null )
				{
					if( bFocused )
						cellData.preview.setState( 3 );
					else
						cellData.preview.setState( 1 );
				}

				if( type == 0 )
				{
					drawCell( g, d, d.x, d.y );

					if( bFocused )
					{
						g.setColor( 0xff00 );

						// On even frames the rectangle grows by 1 px on every side, which makes
						// the focus frame pulse.
						if( frameCounter % 2 == 0 )
							g.drawRect( d.x - 1, d.y - 1, measureWidth( d ) + 2, measureHeight( d ) + 2 );
						else
							g.drawRect( d.x, d.y, measureWidth( d ), measureHeight( d ) );
					}
				}
				else if( type == 1 )
				{
					if( bFocused )	
						d.renderer.drawSprite( g, ( frameCounter / 2 ) % 3, d.x, d.y + 3, 0 );
				} 
				else if( type == 4 )
				{
					d.renderer.drawSprite( g, cellData.iconId, d.x, d.y + 3, 0 );		
				}	
				else if( type == 2 || type == 6 )
				{
					drawCell( g, d, d.x, d.y ); 
				}
					
				if( coverage != -1 )
				{
					d.renderer.drawSprite( g, 266, d.x, d.y, 0 );	
				}	
				
				if( badgeIcon > 0 )
				{
					if( parent instanceof TableCell )
					{
						g.setColor( 0xFFFFFF );
						
						TableCell cellParent = (TableCell)parent;
						
						d.renderer.drawBadge( g, badgeIcon, cellParent.innerLeft, cellParent.innerTop );
					}
				}
			}
			
			// type 3: button
			if( type != 3 )
			{
				// Advances the cursor past the picture with a 2 px gap; buttons do not advance
				// here.
				d.x += measureWidth( d ) + 2;
			}
		}

		if( text != null )
		{
			// A text row is at least one font line high.
			if( d.rowHeight < d.lineHeight )
				d.rowHeight = (short)d.lineHeight;

			int len = text.length();
			// Focused text is always 0xA9FF00; otherwise the colour is the explicit colour or, for
			// an unchanged colour on a command link, theme slot 8.
			int textColor = bFocused ? 0xA9FF00 : ( command != null && color == themeColors[ themeIndex ][ 2 ] ? themeColors[ themeIndex ][ 8 ] : color );
			
			StringBuffer segment = new StringBuffer();

			g.setColor( textColor );
			
			// play mode 2: scrolling text
			if( playMode == 2 )
			{
				// Scrolls one pixel per frame. After the whole text width has passed, it restarts
				// and bumps scrollPasses, and at 2 passes the root is activated.
				scrollOffset--;

				// For a text 60 px wide, the offset runs 0, -1 … -61 and then resets to 0,
				// counting one pass.
				if( scrollOffset < -d.font.stringWidth( text ) )
				{
					scrollOffset = 0;
					scrollPasses++;
				}

				if( d.isInView() )
				{
					g.drawString( text, d.x + scrollOffset, d.y, 0 );
				}
			}
			// play mode 1: wrapped and centred
			else if( playMode == 1 )
			{
				// Lines are broken to fit boxWidth, and the whole block is drawn from the current
				// cursor.
				String[] lines = wrapText( text, boxWidth, d.font );
				
				if( BaseCanvas.pointerHandled ) 
				{ 
					rects.addElement(  
							new short[] {  d.x, d.y, (short)( d.x + boxWidth ), ( (short)( d.y + d.lineHeight ) ) } ); 
				}

				int offset = d.y;
				
				if( bFocused )
				{
					// The focus frame is as wide as the widest line and centred in boxWidth like
					// the text.
					short width = 0;
					for( int i = 0; i < lines.length; i++ )
						width = (short)Math.max( width, measureText( lines[ i ] ) );
					int x = d.x + ( ( boxWidth - width ) >> 1 );
					drawGradientFrame( g, x, offset, width, lines.length * d.lineHeight );
				}
				
				g.setColor( textColor );
				
				for( int i = 0; i < lines.length; i++ )
				{
					if( d.isInView() )
					{
						// Each line is centred on boxWidth / 2.
						g.drawString( lines[ i ], d.x + ( boxWidth >> 1 ), d.y, Graphics.HCENTER | Graphics.TOP );
					}
						
					if( i < lines.length - 1 )
					{
						// The first line step uses the current rowHeight; later steps use
						// lineHeight plus 4.
						d.y += d.rowHeight;
						d.rowHeight = (byte)( d.lineHeight + 4 );
						
						if( BaseCanvas.pointerHandled )
						{
							rects.addElement( new short[] {  d.x, d.y, (short)( d.x + boxWidth ), ( (short)( d.y + d.lineHeight ) ) } );
						}
					}
				}
			}
			else
			{
				char c;
				short[] bounds = null;
				
				if( isFocusable() && type == 3 )
				{
					// A button that does not fit moves to a new row, unless it already starts one,
					// so an oversized button still gets placed.
					if( d.x + measureText( text ) + 4 > innerLeft + boxWidth && d.x != innerLeft )
					{
						d.x = innerLeft;
						d.y += d.rowHeight;
						d.rowHeight = ( (byte)( d.lineHeight + 4 ) );
					}
					
					int lines = drawLabel( g, text, d.x, d.y, bFocused, boxWidth );
					
					if( BaseCanvas.pointerHandled )
					{
						// The hit width is estimated from the fixed LayoutState.charWidth times
						// the character count, and the height covers every drawn line.
						rects.addElement( new short[] {  d.x, d.y, (short)( d.x + ( text.length() * LayoutState.charWidth ) ), ( (short)( d.y + lines * d.lineHeight ) ) } );
					}
					
					// Buttons are spaced 4 px apart; passing the right edge after drawing starts a
					// new row.
					d.x += measureText( text ) + 4;
					
					if( d.x > innerLeft + boxWidth )
					{
						d.y += d.rowHeight;
						d.rowHeight = (byte)( d.lineHeight + 4 );
						d.x = innerLeft;
					}
					
					d.y += 3;
				}
				else
				{
					// Flowing text uses lineHeight plus 1 per row.
					d.rowHeight = (byte)( d.lineHeight + 1 );
					
					if( bFocused )
					{
						// First pass: it walks the text with the same wrap rules as the drawing
						// loop below to collect one rectangle per line, draws a gradient frame for
						// each, then restores d.x and d.y. The two loops must break lines
						// identically or the frames will not sit under the text.
						Vector v = new Vector();
						
						short tx = d.x;
						short ty = d.y;
						
						for( int i = 0; i < len; i++ )
						{
							c = text.charAt( i );
							
							// a backquote forces a line break
							if( d.x + d.charWidth > innerLeft + boxWidth || c == '`' )
							{
								d.y += d.rowHeight;
							
								if( bounds != null )
								{
									bounds[ 2 ] = d.x;
									bounds[ 3 ] = ( (short)( d.y ) );

									v.addElement( bounds );
									bounds = null;
								}

								d.x = innerLeft;
								
								if( c == '`' )
									continue;
							}
							
							if( bounds == null )
							{
								bounds = new short[ 4 ];
								bounds[ 0 ] = d.x; 
								bounds[ 1 ] = d.y;
							}
							
							// Characters below 0xff are measured by the font; others use the fixed
							// d.charWidth.
							if( c < 0xff )
							{
								d.x += d.font.charWidth( c );
							}
							else
							{
								d.x += d.charWidth;
							}
						}
						
						if( bounds != null )
						{
							bounds[ 2 ] = d.x;
							bounds[ 3 ] = (short)( d.y + d.rowHeight );

							v.addElement( bounds );
							bounds = null;
						}

						int size = v.size();
						
						for( int i = 0; i < size; i++ )
						{
							short[] bRect = (short[])v.elementAt( i );
							drawGradientFrame( g, bRect[ 0 ], bRect[ 1 ], bRect[ 2 ] - bRect[ 0 ], bRect[ 3 ] - bRect[ 1 ] );
						}
						
						d.x = tx;
						d.y = ty;
						
						g.setColor( textColor );
					}
					
					// Drawing pass: characters of the current line collect in segment, which is
					// drawn when the line breaks. Each line's bounds also becomes a hit rectangle.
					for( int i = 0; i < len; i++ )
					{
						c = text.charAt( i );
						
						if( d.x + d.charWidth > innerLeft + boxWidth || c == '`' )
						{
							d.y += d.rowHeight;

							if( bounds != null )
							{
								bounds[ 2 ] = d.x;
								bounds[ 3 ] = ( (short)( d.y ) );
								
								if( BaseCanvas.pointerHandled )
								{
									rects.addElement( bounds );
								}
								
								g.drawString( segment.toString(), bounds[ 0 ], bounds[ 1 ], 0 );
							
								bounds = null;
								segment = new StringBuffer();
							}

							d.x = innerLeft;
							
							if( c == '`' )
								continue;
						}
						
						if( bounds == null )
						{
							bounds = new short[ 4 ];
							bounds[ 0 ] = d.x; 
							bounds[ 1 ] = d.y;
						}
						
						if( d.isInView() )
						{
							segment.append( c );
						}
						
						if( c < 0xff )
						{
							d.x += d.font.charWidth( c );
						}
						else
						{
							d.x += d.charWidth;
						}
					}
				}
				
				// Flushes the last line, whose bottom is the current row plus rowHeight.
				if( bounds != null )
				{
					bounds[ 2 ] = d.x;
					bounds[ 3 ] = (short)( d.y + d.rowHeight );

					g.drawString( segment.toString(), bounds[ 0 ], bounds[ 1 ], 0 );

					if( BaseCanvas.pointerHandled )
					{
						rects.addElement( bounds );
					}
				}
				
			}
		}

		// Focused "cell" widgets get a pulsing green frame around the whole parent box rather than
		// the picture.
		if( d.isInView() && bFocused && type == 2 )
		{
			g.setColor( 0xff00 );
			
			if( frameCounter % 2 == 0 )
				g.drawRect( parent.innerLeft - 1, parent.innerTop - 1, parent.innerWidth + 2, 
						parent.innerHeight );
			else
				g.drawRect( parent.innerLeft, parent.innerTop, parent.innerWidth, 
						parent.innerHeight - 2 );
		}
		
		if( BaseCanvas.pointerHandled ) 
		{
			// The collected rectangles become hitRects, and the widget's corner moves to the first
			// one so it matches what was actually placed.
			if( hitRects == null )
			{
				if( rects.size() > 0 )
				{
					hitRects = new short[ rects.size() ][ 4 ];
					rects.copyInto( hitRects );
					
					leftEdge = hitRects[ 0 ][ 0 ];
					topEdge = hitRects[ 0 ][ 1 ];
				}
			}
		}
			
		// When topEdge equals the final cursor row, 3 px of horizontal spacing is added after the
		// widget.
		if( topEdge == d.y )
			d.x += 3;

		if( scrollPasses == 2 )
			getRoot().activate();
		
		return d;
	}


    /**
     * halfHeight = (height - 2) / 2; for height 16 that is 7, filling 14 one-pixel rows from top +
     * 1, each width - 1 wide. Each row's colour comes from blendColor with step i of halfHeight,
     * and a rounded outline closes the frame.
     */
    private static void drawGradientFrame(Graphics g, int left, int top, int width, int height)
    {
        int halfHeight = (height - 2) >> 1;

        for (int i = 0; i < halfHeight; i++)
        {
            g.setColor(blendColor(TEXT_GRADIENT_TOP, 0x08344F, i, halfHeight));
            g.fillRect(left, top + 1 + i, width - 1, 1);

            g.setColor(blendColor(0x08344F, TEXT_GRADIENT_BOTTOM, i, halfHeight));
            g.fillRect(left, top + 1 + i + halfHeight, width - 1, 1);
        }

        g.setColor(0xFAD793);
        g.drawRoundRect(left - 2, top, width + 2, halfHeight << 1, 6, 6);
    }


	/**
	 * Uses the hitRects from the last layout; the comparisons are strict, so edge points miss, and
	 * without any rectangles the result is false.
	 */
	public final boolean containsPoint( int x, int y )
	{
		if( hitRects != null )
		{
			for( int i = 0; i < hitRects.length; i++ )
			{
				if( x > hitRects[ i ][ 0 ] && y > hitRects[ i ][ 1 ] && x < hitRects[ i ][ 2 ] && y < hitRects[ i ][ 3 ] )
					return true;
			}
		}

		return false;
	}


	public final boolean isFocusable()
	{
		return ( command != null );
	}


	public final void handleKeys()
	{
		FormElement f = getRoot();

		if( f.canvas != null )
		{
			// Fire (14) or the left soft key (17) consumes the keys and runs this widget's command.
			if( f.canvas.wasActionTriggered( (byte)14 ) || f.canvas.wasActionTriggered( (byte)17 ) )
			{
				f.canvas.clearKeys();
				runCommand();
			}
		}
	}


	public final void onActivate()
	{
		runCommand();
	}


	/**
	 * Reads the entry's markup attributes and its body text, then skips ahead to the closing "a"
	 * tag.
	 */
	public final void readAttributes( MarkupParser p )
	{
		String attr;
		
		if( ( attr = p.getAttributeValue( null, "pic" ) ) != null ) 
		{
			// A "pic" of "-1" or "" leaves the widget without a picture cell.
			if( !"-1".equals( attr ) && !"".equals( attr ) )
				setPicture( attr );
		}
		
		if( ( attr = p.getAttributeValue( null, "epic" ) ) != null ) 
		{
			if( !"".equals( attr ) ) 
			{
				epic = true;
			}			
		}
		
		try
		{
			// "c" and "qc" are hexadecimal. A bad "c" is printed and also skips "qc", since both
			// share this try block.
			if( ( attr = p.getAttributeValue( null, "c" ) ) != null ) 
				if( !"".equals( attr ) )
					setColor( Integer.parseInt( attr, 16 ) );
			
			if( ( attr = p.getAttributeValue( null, "qc" ) ) != null ) 
				if( !"".equals( attr ) )
					tag = Integer.parseInt( attr, 16 );

		}
		catch( Exception pEx )
		{
			pEx.printStackTrace();
		}
		
		readName( p );
		
		attr = p.getAttributeValue( null, "pl" );
		
		if( attr != null && attr.equals( "min" ) )
		{
			playMode = 1;
		}
		
		if( attr != null && attr.equals( "s" ) )
		{
			playMode = 2;
		}
		
		command = p.getAttributeValue( null, "cmd" );

		// Unlike "c" and "qc", "num" and "cov" are parsed outside the try, so a malformed value
		// throws out of readAttributes.
		if( ( attr = p.getAttributeValue( null, "num" ) ) != null ) 
		{
			if( !"".equals( attr ) )
				badgeIcon = Byte.parseByte( attr );
		}

		if( ( attr = p.getAttributeValue( null, "type" ) ) != null )
		{
			if( attr.equals( "menu" ) )
				type = 1;
			else if( attr.equals( "cell" ) )  
				type = 2; 
			else if( attr.equals( "but" ) )
				type = 3;
			else if( attr.equals( "chat" ) )
				type = 4;
			else if( attr.equals( "gd" ) )
				type = 6;
		}

		link = p.getAttributeValue( null, "alt" );

		// Any "isa" attribute, even an empty one, marks the widget focused.
		if( ( attr = p.getAttributeValue( null, "isa" ) ) != null ) 
			focused = true;

		if( ( attr = p.getAttributeValue( null, "hk" ) ) != null ) 
		{
			if( attr.length() > 0 )
				hotkey = attr.charAt( 0 );
		}

		onCommand = p.getAttributeValue( null, "oc" );
		onTargetCommand = p.getAttributeValue( null, "ot" );
		onFinishCommand = p.getAttributeValue( null, "of" );

		value = p.getAttributeValue( null, "val" );

		if( ( attr = p.getAttributeValue( null, "cov" ) ) != null )
		{
			if( !"".equals( attr ) )
			coverage = Byte.parseByte( attr );
		}

		String body = p.nextText();
		
		// The hotkey character is prepended to the body, so it shows as the first character of the
		// text.
		if( hotkey != 0 )
			body = hotkey + body;

		// Whitespace-only bodies leave the text unset.
		if( body.trim().length() != 0 )
			setText( body );
		
		waitForTag( p, "a" );
	}


	public final void setColor( int color )
	{
		// An explicit 0xff00 is replaced by 0xC2B1.
		if( color == 0xff00 ) { color = 0xC2B1; }
		
		this.color = color;
	}


	/**
	 * Nothing happens for icon 10010. Otherwise command must be non-null, because
	 * StringBuffer(String) throws NullPointerException on null.
	 */
	final void runCommand()
	{
		if( cellData != null && cellData.iconId == 10010 )
			return;
		
		FormElement f = getRoot();

		// Built as command, then ":name=value" per InputField leaf, then ":label". For example,
		// "m:shop" with leaf qty=2 becomes "m:shop:qty=2".
		StringBuffer cmd = new StringBuffer( command );
		
		Vector cont = FormElement.collectLeaves( f, null );
		Widget m;
		
		for( int i = 0; i < cont.size(); i++ )
		{
			m = (Widget)cont.elementAt( i );

			if( m instanceof InputField )
			{
				InputField p = ( (InputField)m );

				cmd.append( ':' );
				cmd.append( p.name );
				cmd.append( '=' );
				cmd.append( p.value );
			}
		}

		if( f.label != null )
		{
			cmd.append( ':' );
			cmd.append( f.label );
		}
		
		// Icon-10000 cells only run onFinishCommand with the full built string and then return,
		// skipping dispatch and the other hooks.
		if( cellData != null && cellData.iconId == 10000 )
		{
			if( onFinishCommand != null )
			{
				( f.getScript() ).setVariable( "cmd", new StringValue( cmd.toString() ) );
				( f.getScript() ).runScript( onFinishCommand );
			}
			
			return;
		}
		
		// The first token is consumed. "m" opens the named child form with the remainder as its
		// label; "s" writes this text and the next token into the parent's focused InputField.
		String programName = readToken( cmd, ':' );

		// After "m", the next token names the child form. If findChild returns null, no form
		// opens, but the hooks below still run.
		if( programName.equals( "m" ) ) // mode
		{
			programName = readToken( cmd, ':' );
			FormElement newForm = f.findChild( programName );

			if( newForm != null )
			{
				if( cmd.length() > 0 )
					newForm.label = cmd.toString();

				f.addChild( newForm );
				newForm.running = true;
			}
		} 
		else if( programName.equals( "s" ) ) // set value
		{
			// The current form is activated before its parent's focused InputField receives this
			// widget's text and the next token as its value.
			f.activate();

			Container p = f.getParent();
			
			if( p instanceof FormElement )
			{
				FormElement parentForm = (FormElement)p;

				if( parentForm != null )
				{
				    if( parentForm.getFocused() instanceof InputField )
				    {
					    InputField pi = (InputField)(parentForm.getFocused());
					    
					    pi.text = getText();
					    pi.value = readToken( cmd, ':' );
				    }
				}
			}
		}
		else
		{
			// The consumed first token is put back, so the event carries the whole built string;
			// e.g. "buy:7" is read as "buy" and restored to "buy:7".
			cmd.insert( 0, ':' );
			cmd.insert( 0, programName );

			f.dispatchEvent( this, cmd.toString() );
		}
		
		// For "m" and "s", cmd has already lost its consumed tokens, e.g. "m:shop:qty=2" leaves
		// "qty=2" in the "cmd" variable.
		if( onCommand != null )
		{
			( f.getScript() ).setVariable( "cmd", new StringValue( cmd.toString() ) );
			( f.getScript() ).runScript( onCommand );
		}
		
		if( onTargetCommand != null )
		{
			Container p = f.getParent();
			
			if( p instanceof FormElement )
			{
				( ( (FormElement)p ).getScript() ).runScript( onTargetCommand );
			}
		}
	}


	/**
	 * Removes characters from the front of buf up to and including the first ':' and returns those
	 * before it. Without a ':' it empties buf and returns all of it; an empty buf gives "".
	 */
	public static final String readToken( StringBuffer buf, char delim )
	{
		StringBuffer sb = new StringBuffer();
		
		char c;

		while( buf.length() > 0 )
		{
			c = buf.charAt( 0 );
			
			buf.deleteCharAt( 0 );
			
			// tokens are always split at ':'
			if( c == ':' )
				return sb.toString();
			else
				sb.append( c );
		}
		
		return sb.toString();
	}


	public final void setCommand( String cmd )
	{
		command = cmd;
	}


	public final String getCommand()
	{
		return command;
	}


	/**
	 * The addressee of the chat "send" link, as "id:name" (GameCanvas sets it for a private line):
	 * kept as the link's command, where the chat form's script reads it (getCmd).
	 */
	public final void setTarget( String target )
	{
		command = target;
	}


	/**
	 * The cast keeps only the low byte, e.g. 200 becomes -56, which the badgeIcon > 0 check then
	 * does not draw.
	 */
	public final void setBadgeIcon( int num )
	{
		badgeIcon = (byte)num;		
	}
	
	public final int getBadgeIcon()
	{
		return badgeIcon;
	}


	/**
	 * Passing -1 hides the coverage overlay.
	 */
	public final void setCoverage( int val )
	{
		this.coverage = (byte)val;
	}


	public final void setValue( String val )
	{
		value = val;
	}


	/**
	 * Creates the picture cell on first use; a numeric id also reloads the cell's preview model,
	 * if one exists.
	 */
	public final void setPicture( String text )
	{
		if( cellData == null )
			cellData = new SceneMath( this );

		// Strings over 10 characters go to setStats. Shorter ones must parse as a short or
		// NumberFormatException is thrown.
		if( text.length() > 10 )
			cellData.setStats( text );
		else
		{
			cellData.iconId = Short.parseShort( text );

			if( cellData.preview != null )
				cellData.preview.loadModel( null, Short.parseShort( text ) );
		}
	}


	/**
	 * Returns -1 when there is no picture cell.
	 */
	public final int getPicture()
	{
		return cellData != null ? cellData.iconId : -1;
	}


	/**
	 * Returns 0 without a picture cell, so text-only widgets take no space here.
	 */
	private int measureWidth( LayoutState d )
	{
		if( cellData != null )
        {
		    return d.renderer.cellWidth( cellData );
        }

		return 0;
	}


	private int measureHeight( LayoutState d )
	{
		if( cellData != null )
        {
		    return d.renderer.cellHeight( cellData );
        }	

		return 0;
	}

	/**
	 * Draws the cell scaled to the parent's inner box. Icons 4 to 9 also get three nested frames,
	 * 26, 28 and 30 px wide, one pixel apart.
	 */
	private void drawCell( Graphics g, LayoutState d, int x, int y )
	{
		d.renderer.drawCell( g, cellData, x, y, parent.innerWidth, parent.innerHeight, 0 );

		if( cellData.iconId > 3 && cellData.iconId < 10 )
		{
			g.setColor( 0xFFDA7B );
			g.drawRect( x, y, 26, 26 );

			g.setColor( 0xCE6400 );
			g.drawRect( x - 1, y - 1, 28, 28 );
			
			g.setColor( 0xA85201 );
			g.drawRect( x - 2, y - 2, 30, 30 );
		}
	}
}
