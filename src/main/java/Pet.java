/**
 * Models one creature whose state lives in the 59-slot integer array inherited from Actor, drawn
 * by eight companion sprites placed around it each frame. spawnFrom fills name, sex, age and
 * stats, either from random ranges keyed on GameData.level and sex or from child values a parent
 * stored during spawnChild. onTurnEnd then advances age, lifespan, pregnancy and mode. Position is
 * a base in slots 10/11 plus an offset in slots 8/9, with scale in slots 12/13; setOffset moves
 * sprite 0 and derives the depth the other sprites layer against. onEnter must run before any call
 * that touches sprites, and visual changes are applied through refreshSprites.
 */
final class Pet extends Actor
{
	/**
	 * Filled in onEnter: 0 is the body, 1 the overlay for slot 23 being 1, 2 and 3 the overlays
	 * for slots 39 and 40, and 4 to 6 the markers for slot 41. Bit 32 of slot 38 reuses 4 and 5,
	 * and 7 shows while slot 22 is positive.
	 */
	public Sprite[] sprites;
	/**
	 * Active state that refreshSprites gives every overlay it turns on; show and hide change it
	 * and then refresh.
	 */
	private boolean spriteVisible;
	/**
	 * Rebuilt from an empty string on each buildLabel call, so it holds only the latest result.
	 */
	private String label;
	/**
	 * Offset, not absolute position, copied from slots 8/9 when moveTo starts a move.
	 */
	private Point2 moveStart;
	private Point2 moveTarget;
	/**
	 * Length of the current move in update ticks.
	 */
	private int moveDuration;
	/**
	 * Ticks done so far; update increments it before interpolating.
	 */
	private int moveElapsed;
	/**
	 * Passed unchanged to MathUtil.ease as its third argument.
	 */
	private int moveCurve;
	/**
	 * True while no move runs; onEnter sets it so update does not interpolate before the first
	 * moveTo.
	 */
	private boolean moveDone;
	/**
	 * When true, update spawns stepEffectTable effects during the first four ticks of the move.
	 */
	private boolean stepPending;
	/**
	 * Incremented once per update; it drives the periodic sway of sprites 2, 3 and 7.
	 */
	private int animTick;

	/**
	 * Source rectangles for playRegion: sprite 2 reads entries 1 to 3 by tier, and sprite 3 reads
	 * entries 5 to 7 as tier + 4. Tier 0 hides those sprites, so entries 0 and 4 are not read.
	 */
	private static final Region[] rectTable =
	{
		new Region( 0, 0, 0, 0 ),
		new Region( 0, 0, 8, 7 ),
		new Region( 8, 0, 12, 11 ),
		new Region( 20, 0, 22, 20 ),
		new Region( 0, 0, 0, 0 ),
		new Region( 55, 0, 9, 13 ),
		new Region( 64, 0, 12, 16 ),
		new Region( 76, 0, 17, 22 )
	};

	/**
	 * Lift of sprite 1 above the body for each stage 0 to 5, scaled by slot 13 in 8.8 fixed point;
	 * stage 2 at scale 256 gives 20 * 256 >> 8 = 20 pixels.
	 */
	private static final int[] chiefIndicatorHeights = { 12, 16, 20, 22, 22, 21 };

	// indexed by stage * 36 + state * 6 + variant * 2 + sex
	private static final int[] frameTable =
	{
		0, 63, 1, 64, 2, 65,
		0, 63, 1, 64, 2, 65,
		0, 63, 1, 64, 2, 65,
		0, 63, 1, 64, 2, 65,
		0, 63, 1, 64, 2, 65,
		0, 63, 1, 64, 2, 65,
		3, 66, 4, 67, 5, 68,
		3, 66, 4, 67, 5, 68,
		6, 69, 7, 70, 8, 71,
		3, 66, 4, 67, 5, 68,
		3, 66, 4, 67, 5, 68,
		3, 66, 4, 67, 5, 68,
		9, 72, 10, 73, 11, 74,
		12, 75, 13, 76, 14, 77,
		15, 78, 16, 79, 17, 80,
		18, 81, 19, 82, 20, 83,
		21, 84, 22, 85, 23, 86,
		9, 87, 10, 88, 11, 89,
		24, 90, 25, 91, 26, 92,
		27, 93, 28, 94, 29, 95,
		30, 96, 31, 97, 32, 98,
		33, 99, 34, 100, 35, 101,
		36, 102, 37, 103, 38, 104,
		24, 105, 25, 106, 26, 107,
		39, 108, 40, 109, 41, 110,
		42, 111, 43, 112, 44, 113,
		45, 114, 46, 115, 47, 116,
		48, 117, 49, 118, 50, 119,
		51, 120, 52, 121, 53, 122,
		39, 123, 40, 124, 41, 125,
		54, 126, 55, 127, 56, 128,
		54, 126, 55, 127, 56, 128,
		57, 129, 58, 130, 59, 131,
		54, 126, 55, 127, 56, 128,
		60, 132, 61, 133, 62, 134,
		54, 126, 55, 127, 56, 128
	};

	/**
	 * Three effect ids per stage, read by update at elapsed ticks 0, 1 and 3 of a step move.
	 */
	private static final int[] stepEffectTable =
	{
		0, 0, 0,
		0, 0, 0,
		1, 0, 0,
		2, 1, 0,
		1, 0, 0
	};

	/**
	 * Maps mode (slot 24) to animation state (slot 15) in setMode; mode 3 gives state 0 and mode 0
	 * gives state 1.
	 */
	private static final int[] phaseTable =
	{
		1, 2, 3, 0, 4
	};

	public Pet()
	{
		// Slot 58 (death cause) is the highest index this class writes, hence 59 slots.
		count = 59;
		values = new int[ 59 ];
		values[ 0 ] = 6;
	}

	/**
	 * Must precede update, setOffset and refreshSprites, which dereference sprites and the move
	 * points.
	 */
	public final void onEnter()
	{
		setAttr( 4160 );
		moveDone = true;
		spriteVisible = true;
		moveStart = new Point2( 0, 0 );
		moveTarget = new Point2( 0, 0 );
		// The sprites must exist before setScale, which loops over all eight and then calls
		// setOffset.
		sprites = new Sprite[ 8 ];
		for( int i = 0; i < 8; ++i )
		{
			sprites[ i ] = MathUtil.register( new Sprite() );
			sprites[ i ].setFlags( 1073741824 );
		}
		// 256 is unit scale in 8.8 fixed point; the call also places sprite 0 and sets its depth
		// through setOffset.
		setScale( 256, 256 );
		// Current and saved mode both start at 3, so restoreMode before any backupMode falls back
		// to mode 3.
		values[ 24 ] = 3;
		values[ 25 ] = 3;
	}

	/**
	 * Releases the eight sprites and drops the array, so onEnter must run again before anything
	 * that draws.
	 */
	public final void onExit()
	{
		for( int i = 0; i < 8; ++i )
		{
			sprites[ i ].release();
		}
		sprites = null;
	}

	public final void destroy()
	{
		// The partner's link is cleared only if it still points back here; a partner that has
		// linked elsewhere keeps its own link.
		if( getPartner() != null )
		{
			if( getPartner().getPartner() == this )
			{
				getPartner().setPartner( null );
			}
			setPartner( null );
		}
		// Hands the name text back to mainScene, which lent it in spawnFrom, before the base
		// destroy runs.
		GameData.mainScene.releaseText( buildLabel( false ) );
		super.destroy();
	}

	/**
	 * Per-frame step: advances an active move, then places each active overlay relative to the
	 * body using the current base, offset and scale.
	 */
	public final void update()
	{
		if( !moveDone )
		{
			// Effects fire only in the first four ticks; at tick 2 sound stays -1, so nothing
			// spawns.
			if( stepPending && moveElapsed < 4 )
			{
				int sound = -1;
				int stage = getStage();
				if( moveElapsed == 0 )
				{
					sound = stepEffectTable[ stage * 3 ];
				}
				else if( moveElapsed == 1 )
				{
					sound = stepEffectTable[ stage * 3 + 1 ];
				}
				else if( moveElapsed == 3 )
				{
					sound = stepEffectTable[ stage * 3 + 2 ];
				}
				if( sound != -1 )
				{
					GameData.mainScene.spawnEffect( 0, sound, getAbsolutePosition(), getDrawDepth() );
				}
			}
			// Incremented first, so the first frame drawn is already tick 1; the last tick snaps
			// exactly to the target so rounding leaves no residue.
			++moveElapsed;
			if( moveElapsed < moveDuration )
			{
				// interpolate between start and target in 8.8 fixed point
				int eased = MathUtil.ease( moveDuration, moveElapsed, moveCurve );
				// Java precedence makes this (start << 8) + delta * eased, all shifted right by 8;
				// start 10, target 30, eased 128 gives (2560 + 2560) >> 8 = 20.
				setOffset( ( moveStart.x << 8 ) + ( moveTarget.x - moveStart.x ) * eased >> 8, ( moveStart.y << 8 ) + ( moveTarget.y - moveStart.y ) * eased >> 8 );
			}
			else
			{
				setOffset( moveTarget.x, moveTarget.y );
				moveDone = true;
			}
		}
		// Each overlay block scales its distances by slot 12 or 13 (256 = 1.0) and takes a depth
		// just below or above sprite 0's.
		Pet pet = this;
		if( values[ 39 ] > 0 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleY = pet.values[ 13 ];
			// At scale 256 this sits 36 pixels above the body, with a vertical sway whose angle
			// steps 45 per tick over an eight-tick cycle.
			pet.sprites[ 2 ].setPosition( posX + offsetX, posY + offsetY - ( scaleY * 36 >> 8 ) + ( 3 * MathUtil.sin( 45 * ( pet.animTick % 8 ) ) >> 8 ) );
			pet.sprites[ 2 ].setDepth( pet.getDrawDepth() - 2 );
		}
		pet = this;
		if( values[ 40 ] > 0 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleX = pet.values[ 12 ];
			int scaleY = pet.values[ 13 ];
			// Offset 8 left and 10 up at unit scale, with a horizontal sway repeating every ten
			// ticks.
			pet.sprites[ 3 ].setPosition( posX + offsetX - ( scaleX * 8 >> 8 ) - ( 3 * MathUtil.sin( 9 * ( pet.animTick % 10 ) ) >> 8 ), posY + offsetY - ( scaleY * 10 >> 8 ) );
			pet.sprites[ 3 ].setDepth( pet.getDrawDepth() - 3 );
		}
		pet = this;
		if( values[ 41 ] > 0 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleX = pet.values[ 12 ];
			int scaleY = pet.values[ 13 ];
			// Sprites 4, 5 and 6 are stacked at 26, 16 and 6 scaled units up, alternating right
			// and left by 8; all three are positioned, and refreshSprites decides which are
			// visible.
			pet.sprites[ 4 ].setPosition( posX + offsetX + ( scaleX * 8 >> 8 ), posY + offsetY - ( scaleY * 26 >> 8 ) );
			pet.sprites[ 4 ].setDepth( pet.getDrawDepth() - 4 );
			pet.sprites[ 5 ].setPosition( posX + offsetX - ( scaleX * 8 >> 8 ), posY + offsetY - ( scaleY * 16 >> 8 ) );
			pet.sprites[ 5 ].setDepth( pet.getDrawDepth() - 4 );
			pet.sprites[ 6 ].setPosition( posX + offsetX + ( scaleX * 8 >> 8 ), posY + offsetY - ( scaleY * 6 >> 8 ) );
			pet.sprites[ 6 ].setDepth( pet.getDrawDepth() - 4 );
		}
		pet = this;
		if( values[ 23 ] == 1 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleY = pet.values[ 13 ];
			pet.sprites[ 1 ].setPosition( posX + offsetX, posY + offsetY - ( chiefIndicatorHeights[ pet.getStage() ] * scaleY >> 8 ) );
			pet.sprites[ 1 ].setDepth( pet.getDrawDepth() - 1 );
		}
		pet = this;
		// Runs after the slot 41 block, so its positions win for sprites 4 and 5 when both apply;
		// here the offset itself is multiplied by scale, unlike the other blocks.
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleX = pet.values[ 12 ];
			int scaleY = pet.values[ 13 ];
			pet.sprites[ 4 ].setPosition( posX + ( offsetX * scaleX >> 8 ), posY + ( ( offsetY - 34 ) * scaleY >> 8 ) );
			pet.sprites[ 4 ].setDepth( pet.getDrawDepth() - 1 );
			pet.sprites[ 5 ].setPosition( posX + ( offsetX * scaleX >> 8 ), posY + ( offsetY * scaleY >> 8 ) );
			pet.sprites[ 5 ].setDepth( pet.getDrawDepth() + 1 );
		}
		pet = this;
		if( values[ 22 ] > 0 )
		{
			int posX = pet.values[ 10 ];
			int posY = pet.values[ 11 ];
			int offsetX = pet.values[ 8 ];
			int offsetY = pet.values[ 9 ];
			int scaleX = pet.values[ 12 ];
			int scaleY = pet.values[ 13 ];
			int x = posX + offsetX + ( scaleX * 1 >> 8 );
			// 36 * animTick % 360 evaluates as (36 * animTick) % 360, a ten-tick cycle; the
			// 20-unit height plus the sway is then scaled by slot 13.
			int y = posY + offsetY - ( ( 20 + ( 3 * MathUtil.sin( 36 * pet.animTick % 360 ) >> 8 ) ) * scaleY >> 8 );
			pet.sprites[ 7 ].setPosition( x, y );
			pet.sprites[ 7 ].setDepth( pet.getDrawDepth() + 1 );
		}
		// Advanced last, so every overlay in this frame uses the same tick.
		++animTick;
	}

	/**
	 * Visibility is applied only inside refreshSprites, hence the refresh, which also restarts the
	 * body sequence with a new random second argument.
	 */
	public final void show()
	{
		spriteVisible = true;
		refreshSprites();
	}

	public final void hide()
	{
		spriteVisible = false;
		refreshSprites();
	}

	public final void spawn( int birthQuarter, int age, int sex )
	{
		spawnFrom( birthQuarter, age, sex, null );
	}

	/**
	 * With a parent, the sex argument is replaced by the parent's slot 51, and every stat is
	 * copied from slots 49 to 57 that spawnChild filled. The random ranges below hold for a
	 * non-negative MathUtil.nextRandom.
	 */
	public final void spawnFrom( int birthQuarter, int age, int sex, Pet parent )
	{
		if( parent != null )
		{
			sex = parent.values[ 51 ];
		}
		// Up to four characters go into slots 4 to 7 as char codes, and unused slots are zeroed so
		// buildLabel skips them.
		String name = GameData.mainScene.acquireText( sex );
		for( int i = 0; i < name.length(); ++i )
		{
			values[ i + 4 ] = name.charAt( i );
		}
		for( int i = name.length(); i < 4; ++i )
		{
			values[ i + 4 ] = 0;
		}
		values[ 17 ] = sex;
		values[ 18 ] = age;
		// Variant 0 to 2, used as a frameTable column.
		values[ 16 ] = MathUtil.nextRandom() % 3;
		if( parent != null )
		{
			values[ 26 ] = parent.values[ 1 ];
			values[ 27 ] = parent.values[ 56 ];
		}
		else
		{
			values[ 26 ] = -1;
			values[ 27 ] = -1;
		}
		int cost = 0;
		if( parent != null )
		{
			cost = parent.values[ 49 ];
		}
		else
		{
			// Level 3, for example, gives 800 + 0..199; a level outside 0 to 7 leaves cost at 0.
			switch( GameData.level )
			{
			case 0:
			case 1:
				cost = 400 + MathUtil.nextRandom() % 30;
				break;
			case 2:
				cost = 600 + MathUtil.nextRandom() % 200;
				break;
			case 3:
				cost = 800 + MathUtil.nextRandom() % 200;
				break;
			case 4:
				cost = 1000 + MathUtil.nextRandom() % 200;
				break;
			case 5:
				cost = 1200 + MathUtil.nextRandom() % 100;
				break;
			case 6:
				cost = 1300 + MathUtil.nextRandom() % 100;
				break;
			case 7:
				cost = 1450;
				break;
			}
		}
		values[ 30 ] = cost;
		int lifespan;
		if( parent != null )
		{
			lifespan = parent.values[ 50 ];
		}
		else
		{
			// 24 to 28 before setLifespan's cap of 39.
			lifespan = 24 + MathUtil.nextRandom() % 5;
		}
		setLifespan( lifespan );
		int strength = 0;
		if( parent != null )
		{
			strength = parent.values[ 52 ];
		}
		else
		{
			// Sex 0 gets 50 to 99 and sex 1 gets 40 to 69; any other value stays 0, which
			// setStrength raises to 19.
			switch( sex )
			{
			case 0:
				strength = 50 + MathUtil.nextRandom() % 50;
				break;
			case 1:
				strength = 40 + MathUtil.nextRandom() % 30;
				break;
			}
		}
		setStrength( strength );
		int agility = 0;
		if( parent != null )
		{
			agility = parent.values[ 53 ];
		}
		else
		{
			// Agility trades off against the strength just rolled: sex 0 with strength 70 or more
			// gets 30 to 49, otherwise 50 to 99.
			switch( sex )
			{
			case 0:
				if( strength >= 70 )
				{
					agility = 30 + MathUtil.nextRandom() % 20;
				}
				else
				{
					agility = 50 + MathUtil.nextRandom() % 50;
				}
				break;
			case 1:
				if( strength >= 50 )
				{
					agility = 50 + MathUtil.nextRandom() % 20;
				}
				else
				{
					agility = 70 + MathUtil.nextRandom() % 30;
				}
				break;
			}
		}
		setAgility( agility );
		int stamina = 0;
		if( parent != null )
		{
			stamina = parent.values[ 54 ];
		}
		else
		{
			switch( sex )
			{
			case 0:
				stamina = 40 + MathUtil.nextRandom() % 50;
				break;
			case 1:
				stamina = 30 + MathUtil.nextRandom() % 70;
				break;
			}
		}
		setStamina( stamina );
		int hunger;
		if( parent != null )
		{
			hunger = parent.values[ 55 ];
		}
		else
		{
			hunger = 4 + MathUtil.nextRandom() % 7;
		}
		setHunger( hunger );
		int flags;
		if( parent != null )
		{
			flags = parent.values[ 57 ];
			// Bits 4 and 8 are always set on spawn, so isLocked and isAlive start true; a parent's
			// stored bits (0 or 16 from spawnChild) are kept.
			flags |= 12;
		}
		else
		{
			flags = 12;
		}
		values[ 38 ] = flags;
		// No tribe or partner yet (-1). Slot 21 keeps the birth quarter that onTurnEnd and
		// updateDeathCause compare against.
		values[ 29 ] = -1;
		values[ 21 ] = birthQuarter;
		values[ 28 ] = -1;
		values[ 22 ] = 0;
		values[ 34 ] = 0;
		values[ 35 ] = 0;
		values[ 14 ] = 10;
		values[ 15 ] = -1;
		// setMode refreshes the sprites, so onEnter must already have run; backupMode makes mode 3
		// the restore point.
		setMode( 3 );
		backupMode();
	}

	/**
	 * Zero slots are skipped, so a short name yields a shorter label; the suffix is TextUtil's
	 * text for the sex value.
	 */
	public final String buildLabel( boolean withSexSuffix )
	{
		label = "";
		for( int i = 0; i < 4; ++i )
		{
			if( values[ i + 4 ] != 0 )
			{
				label += (char)values[ i + 4 ];
			}
		}
		if( withSexSuffix )
		{
			label += TextUtil.toText( values[ 17 ] );
		}
		return label;
	}

	public final String getLabel()
	{
		return buildLabel( false );
	}

	/**
	 * This is where sprite 0 moves; depth is 24576 minus ten times the absolute y, so absolute y
	 * 100 gives 23576, and lower positions get smaller depths.
	 */
	public final void setOffset( int x, int y )
	{
		values[ 8 ] = x;
		values[ 9 ] = y;
		sprites[ 0 ].setPosition( values[ 10 ] + x, values[ 11 ] + y );
		sprites[ 0 ].setDepth( 24576 - ( values[ 11 ] + y ) * 10 );
	}

	public final void setOffset( Point2 point )
	{
		setOffset( point.x, point.y );
	}

	public final Point2 getOffset()
	{
		return new Point2( values[ 8 ], values[ 9 ] );
	}

	/**
	 * Re-applies the stored offset so sprite 0 follows the new base.
	 */
	public final void setPosition( int x, int y )
	{
		values[ 10 ] = x;
		values[ 11 ] = y;
		setOffset( values[ 8 ], values[ 9 ] );
	}

	public final void setPosition( Point2 point )
	{
		setPosition( point.x, point.y );
	}

	public final Point2 getPosition()
	{
		return new Point2( values[ 10 ], values[ 11 ] );
	}

	public final Point2 getAbsolutePosition()
	{
		return new Point2( values[ 10 ] + values[ 8 ], values[ 11 ] + values[ 9 ] );
	}

	public final void moveQuietly( int destX, int destY, int duration, int curve )
	{
		moveTo( destX, destY, duration, curve, false );
	}

	/**
	 * A zero duration jumps at once and leaves the move fields untouched. Otherwise the start is
	 * the current offset, so calling mid-move continues from the interpolated point.
	 */
	public final void moveTo( int destX, int destY, int duration, int curve, boolean stepEffects )
	{
		if( duration == 0 )
		{
			setOffset( destX, destY );
			return;
		}
		moveStart.x = values[ 8 ];
		moveStart.y = values[ 9 ];
		moveTarget.x = destX;
		moveTarget.y = destY;
		moveDuration = duration;
		moveElapsed = 0;
		moveCurve = curve;
		moveDone = false;
		stepPending = stepEffects;
	}

	/**
	 * Snaps to the stored target; before any move that target is (0, 0) from onEnter.
	 */
	public final void finishMove()
	{
		moveDone = true;
		setOffset( moveTarget );
	}

	/**
	 * Overlays pick up the new scale on the next update; only sprite 0 is repositioned here,
	 * through setOffset.
	 */
	public final void setScale( int scaleX, int scaleY )
	{
		for( int i = 0; i < 8; ++i )
		{
			sprites[ i ].setScale( scaleX, scaleY );
		}
		values[ 12 ] = scaleX;
		values[ 13 ] = scaleY;
		setOffset( getOffset() );
	}

	/**
	 * Returns the depth setOffset gave sprite 0; overlay depths are derived from it.
	 */
	public final int getDrawDepth()
	{
		return sprites[ 0 ].getDepth();
	}

	public final void setAnimation( int state )
	{
		values[ 15 ] = state;
		refreshSprites();
	}

	/**
	 * Only an upper cap of 39; lower values are stored as given.
	 */
	public final void setLifespan( int limit )
	{
		if( limit > 39 )
		{
			limit = 39;
		}
		values[ 19 ] = limit;
	}

	/**
	 * Age thresholds differ by sex: age 14 is stage 2 for sex 0 but stage 3 for sex 1, and any
	 * other sex value gives stage 5. The result indexes frameTable, stepEffectTable and
	 * chiefIndicatorHeights.
	 */
	public final int getStage()
	{
		int age = values[ 18 ];
		switch( values[ 17 ] )
		{
		case 0:
			if( age < 3 )
				return 0;
			else if( age < 5 )
				return 1;
			else if( age < 16 )
				return 2;
			else if( age < 22 )
				return 3;
			else if( age < 28 )
				return 4;
			else
				return 5;
		case 1:
			if( age < 3 )
				return 0;
			else if( age < 5 )
				return 1;
			else if( age < 14 )
				return 2;
			else if( age < 25 )
				return 3;
			else if( age < 30 )
				return 4;
			else
				return 5;
		}
		return 5;
	}

	/**
	 * The cap is 99 for sex 0 and 69 for sex 1; every sex has a floor of 19.
	 */
	private void setStrength( int strength )
	{
		switch( values[ 17 ] )
		{
		case 0:
			if( strength > 99 )
			{
				strength = 99;
			}
			break;
		case 1:
			if( strength > 69 )
			{
				strength = 69;
			}
			break;
		}
		if( strength < 19 )
		{
			strength = 19;
		}
		values[ 31 ] = strength;
	}

	/**
	 * Adds one to the stored value through setStrength, so the caps and floor still apply.
	 */
	public final void growStrength( int amount )
	{
		setStrength( values[ 31 ] + 1 );
	}

	/**
	 * Halved with integer division when isClimateMild is false, so 75 reads as 37; the stored slot
	 * 31 is unchanged.
	 */
	public final int getStrength()
	{
		if( isClimateMild() )
		{
			return values[ 31 ];
		}
		return values[ 31 ] / 2;
	}

	private void setAgility( int agility )
	{
		if( agility > 99 )
		{
			agility = 99;
		}
		if( agility < 19 )
		{
			agility = 19;
		}
		values[ 32 ] = agility;
	}

	public final void growAgility( int amount )
	{
		setAgility( values[ 32 ] + 1 );
	}

	/**
	 * Halved in the same way as strength when isClimateMild is false.
	 */
	public final int getAgility()
	{
		if( isClimateMild() )
		{
			return values[ 32 ];
		}
		return values[ 32 ] / 2;
	}

	private void setStamina( int stamina )
	{
		if( stamina > 99 )
		{
			stamina = 99;
		}
		if( stamina < 19 )
		{
			stamina = 19;
		}
		values[ 33 ] = stamina;
	}

	public final void growStamina( int amount )
	{
		setStamina( values[ 33 ] + 1 );
	}

	public final int getStamina()
	{
		return values[ 33 ];
	}

	/**
	 * Capped at 99 with no lower bound, so addEnergy can take it negative.
	 */
	public final void setEnergy( int energy )
	{
		if( energy > 99 )
		{
			energy = 99;
		}
		values[ 34 ] = energy;
	}

	public final void addEnergy( int amount )
	{
		setEnergy( values[ 34 ] + amount );
	}

	public final int getEnergy()
	{
		return values[ 34 ];
	}

	public final void setFocus( int focus )
	{
		if( focus > 99 )
		{
			focus = 99;
		}
		values[ 35 ] = focus;
	}

	public final int getFocus()
	{
		return values[ 35 ];
	}

	/**
	 * Clamped to 0 to 99 in both directions.
	 */
	public final void setHunger( int hunger )
	{
		if( hunger < 0 )
		{
			hunger = 0;
		}
		if( hunger > 99 )
		{
			hunger = 99;
		}
		values[ 36 ] = hunger;
	}

	public final void addHunger( int amount )
	{
		setHunger( values[ 36 ] + amount );
	}

	/**
	 * Rebuilds every sprite's animation and visibility from slots 15 to 41 and the body's stage.
	 */
	private void refreshSprites()
	{
		int animFrame = values[ 16 ];
		int sex = values[ 17 ];
		int state = values[ 15 ];
		int stage = getStage();
		// While slot 22 is positive, the idle state 0 is drawn as state 5.
		if( values[ 22 ] > 0 && state == 0 )
		{
			state = 5;
		}
		int direction = MathUtil.nextRandom() % 3;
		// The index equals stage * 36 + state * 6 + variant * 2 + sex; stage 2, state 3, variant 1
		// and sex 1 give 72 + 18 + 2 + 1 = 93, which holds 82.
		sprites[ 0 ].startSequence( frameTable[ stage * 36 + ( state * 3 << 1 ) + ( animFrame << 1 ) + sex ], direction );
		sprites[ 0 ].setActive( spriteVisible );
		if( values[ 23 ] == 1 )
		{
			sprites[ 1 ].startSequence( 159, direction );
			sprites[ 1 ].setActive( spriteVisible );
		}
		else
		{
			sprites[ 1 ].stopSequence();
			sprites[ 1 ].setActive( false );
		}
		// Slot 39 may hold 4 (setTier allows it), but display uses at most tier 3.
		int tier = values[ 39 ];
		if( tier > 3 )
		{
			tier = 3;
		}
		if( tier == 0 )
		{
			sprites[ 2 ].setImage( -1 );
			sprites[ 2 ].setActive( false );
		}
		else
		{
			sprites[ 2 ].playRegion( 22, 8, rectTable[ tier ] );
			sprites[ 2 ].setActive( spriteVisible );
		}
		tier = values[ 40 ];
		if( tier > 3 )
		{
			tier = 3;
		}
		if( tier == 0 )
		{
			sprites[ 3 ].setImage( -1 );
			sprites[ 3 ].setActive( false );
		}
		else
		{
			sprites[ 3 ].playRegion( 22, 6, rectTable[ tier + 4 ] );
			sprites[ 3 ].setActive( spriteVisible );
		}
		tier = values[ 41 ];
		if( tier > 3 )
		{
			tier = 3;
		}
		// The first tier markers are shown and the rest hidden; tier 2 shows sprites 4 and 5 and
		// hides 6.
		int index = 0;
		while( index < tier )
		{
			sprites[ index + 4 ].playRegion( 22, 0, new Region( 42, 0, 13, 13 ) );
			sprites[ index + 4 ].setActive( spriteVisible );
			index++;
		}
		index = tier;
		while( index < 3 )
		{
			sprites[ index + 4 ].setImage( -1 );
			sprites[ index + 4 ].setActive( false );
			index++;
		}
		// Handled after the markers, so these loops on sprites 4 and 5 win over whatever the
		// marker step set.
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			sprites[ 4 ].startLoop( 176 );
			sprites[ 4 ].setActive( spriteVisible );
			sprites[ 5 ].startLoop( 177 );
			sprites[ 5 ].setActive( spriteVisible );
		}
		if( values[ 22 ] > 0 )
		{
			sprites[ 7 ].setImage( 146, 0 );
			sprites[ 7 ].setActive( spriteVisible );
		}
		else
		{
			sprites[ 7 ].setActive( false );
		}
	}

	public final void setTribe( Squad tribe )
	{
		// Stores the squad's slot 1 as an id that getTribe resolves through GameScreen.findNode;
		// -1 means none.
		values[ 29 ] = tribe != null ? tribe.values[ 1 ] : -1;
	}

	private Squad getTribe()
	{
		return (Squad)GameScreen.findNode( values[ 29 ] );
	}

	public final void setPartner( Pet partner )
	{
		// Sets only this side of the link; destroy clears both sides.
		values[ 28 ] = partner != null ? partner.values[ 1 ] : -1;
	}

	public final Pet getPartner()
	{
		return (Pet)GameScreen.findNode( values[ 28 ] );
	}

	public final void setChief( int chief )
	{
		values[ 23 ] = chief;
		refreshSprites();
	}

	/**
	 * The phase must be 0 to 4 to index phaseTable; setAnimation then refreshes the sprites.
	 */
	public final void setMode( int phase )
	{
		values[ 24 ] = phase;
		setAnimation( phaseTable[ phase ] );
	}

	public final void backupMode()
	{
		values[ 25 ] = values[ 24 ];
	}

	public final void restoreMode()
	{
		setMode( values[ 25 ] );
		refreshSprites();
	}

	/**
	 * Decides whether a mode is allowed now. Mode 3 always is, which makes it the fallback in
	 * onTurnEnd and spawnChild, and an unknown phase returns false.
	 */
	public final boolean canUseSkill( int phase )
	{
		Squad tribe = getTribe();
		int cellKind = tribe != null ? tribe.getOwner().getTerrain() : 0;
		int stage = getStage();
		int chief = values[ 23 ];
		int injury = values[ 41 ];
		int illness = values[ 39 ];
		int pregnancy = values[ 22 ];
		switch( phase )
		{
		case 0:
			if( stage < 2 || stage > 4 || pregnancy != 0 || injury != 0 || illness != 0 )
			{
				break;
			}
			// With no tribe, cellKind is 0, so this returns before tribe is dereferenced.
			if( cellKind != 6 && cellKind != 5 )
			{
				return true;
			}
			if( tribe.hasFlag( 10 ) )
			{
				return true;
			}
			break;
		case 1:
			if( stage <= 0 || injury != 0 || illness != 0 )
			{
				break;
			}
			return true;
		case 2:
			if( stage >= 2 && stage <= 4 && injury == 0 && illness == 0 && tribe != null && tribe.hasFlag( 16 ) )
			{
				return true;
			}
			break;
		case 3:
			return true;
		case 4:
			if( chief == 1 && stage >= 2 )
			{
				return true;
			}
			break;
		}
		return false;
	}

	public final int getPower()
	{
		return values[ 30 ];
	}

	/**
	 * Same conditions as mode 0 in canUseSkill, without the terrain and tribe-flag checks.
	 */
	public final boolean isMidGame()
	{
		int stage = getStage();
		if( stage >= 2 && stage <= 4 && values[ 22 ] == 0 && values[ 41 ] == 0 && values[ 39 ] == 0 )
		{
			return true;
		}
		return false;
	}

	public final void onTurnEnd()
	{
		Pet pet = this;
		boolean hasIllnessTech = false;
		Squad tribe = pet.getTribe();
		if( tribe != null )
		{
			hasIllnessTech = tribe.hasFlag( 14 );
		}
		// Without tribe flag 14, a pet with slot 39 above zero and pending slot 20 has a 50
		// percent chance of gaining 0 or 1 tier, and setTier can add to slot 20 again.
		if( !hasIllnessTech && pet.values[ 39 ] > 0 && pet.values[ 20 ] > 0 && MathUtil.nextRandom() % 100 < 50 )
		{
			pet.addTier( MathUtil.nextRandom() % 2 );
		}
		// Slot 20 collects level increases from setTier and setCount and is taken off the
		// lifespan, but never below age + 1; lifespan 30, age 28 and pending 5 gives pending 1 and
		// lifespan 29.
		if( values[ 19 ] - values[ 20 ] < values[ 18 ] )
		{
			values[ 20 ] = values[ 19 ] - values[ 18 ] - 1;
		}
		if( values[ 20 ] > 0 )
		{
			values[ 19 ] = values[ 19 ] - values[ 20 ];
		}
		values[ 20 ] = 0;
		pet = this;
		// Age grows only on the turn whose party slot 5 equals this pet's birth quarter.
		Squad currentTribe = (Squad)GameScreen.findNode( pet.values[ 29 ] );
		if( currentTribe != null && pet.values[ 21 ] == currentTribe.getOwner().getParty().values[ 5 ] )
		{
			pet.values[ 18 ] += 1;
			pet.refreshSprites();
		}
		// Once started by spawnChild, the counter grows each turn until endPregnancy clears it at
		// 4.
		int pregnancy = pet.values[ 22 ];
		if( pregnancy != 0 )
		{
			pregnancy++;
			pet.values[ 22 ] = pregnancy;
		}
		pet = this;
		// A mode that is no longer allowed falls back to mode 3.
		if( !pet.canUseSkill( pet.values[ 24 ] ) )
		{
			pet.setMode( 3 );
		}
		refreshSprites();
	}

	/**
	 * Checks in priority order: slot 40, then 41, then 39 reaching 4, then age past lifespan, or
	 * age equal to lifespan once GameData.kills is at or below the birth quarter. A cause already
	 * set is never cleared here.
	 */
	public final void updateDeathCause()
	{
		if( values[ 40 ] >= 4 )
		{
			values[ 58 ] = 3;
		}
		else if( values[ 41 ] >= 4 )
		{
			values[ 58 ] = 2;
		}
		else if( values[ 39 ] >= 4 )
		{
			values[ 58 ] = 1;
		}
		else if( values[ 18 ] > values[ 19 ] )
		{
			values[ 58 ] = 4;
		}
		else if( values[ 18 ] == values[ 19 ] && values[ 21 ] >= GameData.kills )
		{
			values[ 58 ] = 4;
		}
		if( values[ 58 ] != 0 )
		{
			// Clears only bit 8, so isAlive turns false while the other flags stay.
			values[ 38 ] &= -9;
			refreshSprites();
		}
	}

	/**
	 * Clamped to 0 to 4; unlike setTier and setCount, an increase does not add to slot 20.
	 */
	public final void setSubtype( int level )
	{
		if( level < 0 )
		{
			level = 0;
		}
		if( level > 4 )
		{
			level = 4;
		}
		values[ 40 ] = level;
		refreshSprites();
	}

	/**
	 * Only increases add to the pending lifespan loss in slot 20; going from 1 to 3 adds 2, and
	 * decreases add nothing.
	 */
	public final void setTier( int level )
	{
		if( level < 0 )
		{
			level = 0;
		}
		if( level > 4 )
		{
			level = 4;
		}
		if( level > values[ 39 ] )
		{
			values[ 20 ] += level - values[ 39 ];
		}
		values[ 39 ] = level;
		refreshSprites();
	}

	public final void addTier( int amount )
	{
		setTier( values[ 39 ] + amount );
	}

	public final void setCount( int level )
	{
		if( level < 0 )
		{
			level = 0;
		}
		if( level > 4 )
		{
			level = 4;
		}
		if( level > values[ 41 ] )
		{
			values[ 20 ] += level - values[ 41 ];
		}
		values[ 41 ] = level;
		refreshSprites();
	}

	public final void addCount( int amount )
	{
		setCount( values[ 41 ] + amount );
	}

	/**
	 * Inclusive age band by sex: 5 to 39 for sex 0 and 5 to 29 for sex 1; other sex values return
	 * false.
	 */
	public final boolean isInBand()
	{
		int age = values[ 18 ];
		switch( values[ 17 ] )
		{
		case 0:
			if( age >= 5 && age <= 39 )
			{
				return true;
			}
			break;
		case 1:
			if( age >= 5 && age <= 29 )
			{
				return true;
			}
			break;
		}
		return false;
	}

	public final boolean isAlive()
	{
		if( ( values[ 38 ] & 8 ) != 0 )
		{
			return true;
		}
		return false;
	}

	public final boolean hasPartner()
	{
		if( values[ 28 ] != -1 )
		{
			return true;
		}
		return false;
	}

	public final boolean isPregnant()
	{
		if( values[ 22 ] != 0 )
		{
			return true;
		}
		return false;
	}

	public final boolean isLocked()
	{
		if( ( values[ 38 ] & 4 ) != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs only for sex 1 with a resolvable partner. It starts the pregnancy counter at 1, clears
	 * bit 4, and stores the child's stats in slots 49 to 57 for a later spawnFrom(parent).
	 */
	public final void spawnChild()
	{
		if( values[ 17 ] == 1 )
		{
			Pet partner = getPartner();
			if( partner != null )
			{
				values[ 38 ] &= -5;
				values[ 22 ] = 1;
				values[ 57 ] = 0;
				boolean chiefParent = false;
				if( values[ 23 ] == 1 || partner.values[ 23 ] == 1 )
				{
					values[ 57 ] = 16;
					chiefParent = true;
				}
				int females = getTribe() != null ? getTribe().countByRole( 1 ) : 0;
				int males = getTribe() != null ? getTribe().countByRole( 0 ) : 0;
				int childSex = 0;
				// The child gets the role with the smaller tribe count unless both counts reach 3,
				// and ties give role 1.
				if( females >= 3 && males >= 3 )
				{
					childSex = MathUtil.nextRandom() % 2;
				}
				else
				{
					childSex = females > males ? 0 : 1;
				}
				values[ 51 ] = childSex;
				int costBonus = 0;
				if( chiefParent )
				{
					costBonus += 20;
				}
				// The bonus applies when slot 27 (copied from a parent's slot 56 at spawn) differs
				// from the current partner id.
				if( values[ 27 ] != values[ 28 ] )
				{
					switch( GameData.level )
					{
					case 0:
					case 1:
					case 2:
						costBonus += 25 + MathUtil.nextRandom() % 16;
						break;
					case 3:
					case 4:
						costBonus += 25 + MathUtil.nextRandom() % 21;
						break;
					case 5:
					case 6:
					case 7:
						costBonus += 30 + MathUtil.nextRandom() % 16;
						break;
					}
				}
				Squad tribe = getTribe();
				if( tribe != null )
				{
					if( tribe.hasFlag( 3 ) )
					{
						costBonus += 2;
					}
					if( tribe.hasFlag( 8 ) )
					{
						costBonus += 2;
					}
					if( tribe.hasFlag( 13 ) )
					{
						costBonus += 2;
					}
					if( tribe.hasFlag( 7 ) )
					{
						costBonus += 2;
					}
					if( tribe.hasFlag( 9 ) )
					{
						costBonus += 2;
					}
					if( tribe.hasFlag( 6 ) )
					{
						costBonus += 2;
					}
				}
				// Average of both costs plus the bonus, capped at 1500; 900 and 1000 with bonus 30
				// gives 980.
				int cost = ( values[ 30 ] + partner.values[ 30 ] ) / 2 + costBonus;
				if( cost > 1500 )
				{
					cost = 1500;
				}
				values[ 49 ] = cost;
				// Average lifespan minus 2 to 12, floored at 24; parents at 28 and 30 give 17 to
				// 27, raised to 24 where lower.
				int limit = ( values[ 19 ] + partner.values[ 19 ] ) / 2;
				limit -= 2 + MathUtil.nextRandom() % 11;
				if( limit < 24 )
				{
					limit = 24;
				}
				values[ 50 ] = limit;
				// Uses the effective, possibly halved strengths; 60 and 80 give (140 + 30) / 2 =
				// 85, then -20 to +20. The value is stored unclamped and clamped later by
				// setStrength in spawnFrom.
				int strength = ( partner.getStrength() + getStrength() + 30 ) / 2;
				strength += -20 + MathUtil.nextRandom() % 41;
				if( childSex == 1 )
				{
					strength -= 30;
					if( strength > 69 )
					{
						strength = 69;
					}
				}
				if( chiefParent )
				{
					strength += 3;
					// A remainder of at most 0 is a 1-in-100 chance for a non-negative random
					// value.
					if( MathUtil.nextRandom() % 100 <= 0 )
					{
						strength += 30;
					}
					else if( MathUtil.nextRandom() % 100 < 2 )
					{
						strength -= 15;
					}
				}
				else if( MathUtil.nextRandom() % 100 < 3 )
				{
					strength -= 30;
				}
				values[ 52 ] = strength;
				int agility = ( partner.getAgility() + getAgility() ) / 2;
				switch( childSex )
				{
				case 0:
					if( strength >= 70 )
					{
						agility += -30 + MathUtil.nextRandom() % 41;
					}
					if( strength <= 69 )
					{
						agility += -20 + MathUtil.nextRandom() % 41;
					}
					break;
				case 1:
					if( strength >= 50 )
					{
						agility += -10 + MathUtil.nextRandom() % 21;
					}
					if( strength <= 49 )
					{
						agility += -10 + MathUtil.nextRandom() % 41;
					}
					break;
				}
				if( chiefParent )
				{
					if( MathUtil.nextRandom() % 100 <= 0 )
					{
						agility += 30;
					}
					if( MathUtil.nextRandom() % 100 < 2 )
					{
						agility -= 15;
					}
				}
				else if( MathUtil.nextRandom() % 100 < 3 )
				{
					agility -= 30;
				}
				values[ 53 ] = agility;
				int stamina = ( partner.values[ 33 ] + values[ 33 ] ) / 2;
				stamina += -18 + MathUtil.nextRandom() % 37;
				if( chiefParent )
				{
					stamina += 3;
					if( MathUtil.nextRandom() % 100 <= 0 )
					{
						stamina += 30;
					}
					else if( MathUtil.nextRandom() % 100 < 2 )
					{
						stamina -= 15;
					}
				}
				else if( MathUtil.nextRandom() % 100 < 3 )
				{
					stamina -= 30;
				}
				values[ 54 ] = stamina;
				int hunger = 0;
				if( chiefParent )
				{
					hunger += 20;
				}
				// The 0 or 20 chief term is added last; the result may be far outside 0 to 99
				// until setHunger clamps it at the child's spawn.
				hunger = ( getStrength() + getAgility() + values[ 33 ] + ( partner.getStrength() + partner.getAgility() + partner.values[ 33 ] ) ) / 2 / 3 + ( values[ 36 ] + partner.values[ 36 ] ) / 2 - 150 + hunger;
				values[ 55 ] = hunger;
				values[ 47 ] += 1;
				// Mode 0 is not allowed during pregnancy, so the mode switches to 3.
				if( values[ 24 ] == 0 )
				{
					setMode( 3 );
				}
				refreshSprites();
			}
		}
	}

	public final void endPregnancy()
	{
		// Clears only at counter 4, which onTurnEnd reaches by incrementing.
		if( values[ 17 ] == 1 && values[ 22 ] == 4 )
		{
			values[ 22 ] = 0;
			refreshSprites();
		}
	}

	public final boolean isPure()
	{
		if( values[ 41 ] == 0 && values[ 39 ] == 0 && values[ 40 ] == 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * A pet with no tribe counts as mild, so getStrength and getAgility return full values.
	 */
	private boolean isClimateMild()
	{
		Squad tribe = getTribe();
		return tribe != null ? tribe.isValidFormation() : true;
	}

	public final void setPoints( int points )
	{
		// Ignored unless past stage 1 and slots 39, 40 and 41 are all zero; accepted values are
		// clamped to 0 to 99.
		if( getStage() > 1 && isPure() )
		{
			if( points < 0 )
			{
				points = 0;
			}
			if( points > 99 )
			{
				points = 99;
			}
			values[ 37 ] = points;
		}
	}

	public final void addPoints( int amount )
	{
		setPoints( values[ 37 ] + amount );
	}

	public final int getPoints()
	{
		return values[ 37 ];
	}

	public final void enableFlag( int flag )
	{
		// Sets bit 32 of slot 38, which update and refreshSprites check for the sprite 4 and 5
		// loops.
		values[ 38 ] |= 32;
	}

	public final boolean hasFlag( int flag )
	{
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * 0 until updateDeathCause records cause 1 to 4.
	 */
	public final int getDeathCause()
	{
		return values[ 58 ];
	}
}
