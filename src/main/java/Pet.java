final class Pet extends Actor
{
	public Sprite[] setup;
	private boolean active;
	private String label;
	private Point2 show;
	private Point2 hide;
	private int moveDuration;
	private int moveStep;
	private int moveEase;
	private boolean idle;
	private boolean walking;
	private int frame;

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

	private static final int[] offsetTable = { 12, 16, 20, 22, 22, 21 };

	// indexed by stage * 36 + state * 6 + variant * 2 + pool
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

	private static final int[] soundTable =
	{
		0, 0, 0,
		0, 0, 0,
		1, 0, 0,
		2, 1, 0,
		1, 0, 0
	};

	private static final int[] presetTable =
	{
		1, 2, 3, 0, 4
	};

	public Pet()
	{
		count = 59;
		values = new int[ 59 ];
		values[ 0 ] = 6;
	}

	public final void onEnter()
	{
		setAttr( 4160 );
		idle = true;
		active = true;
		show = new Point2( 0, 0 );
		hide = new Point2( 0, 0 );
		setup = new Sprite[ 8 ];
		for( int i = 0; i < 8; ++i )
		{
			setup[ i ] = MathUtil.register( new Sprite() );
			setup[ i ].setFlags( 1073741824 );
		}
		resize( 256, 256 );
		values[ 24 ] = 3;
		values[ 25 ] = 3;
	}

	public final void onExit()
	{
		for( int i = 0; i < 8; ++i )
		{
			setup[ i ].release();
		}
		setup = null;
	}

	public final void destroy()
	{
		if( getRival() != null )
		{
			if( getRival().getRival() == this )
			{
				getRival().setRival( null );
			}
			setRival( null );
		}
		GameData.mainScene.releaseText( buildLabel( false ) );
		super.destroy();
	}

	public final void update()
	{
		if( !idle )
		{
			if( walking && moveStep < 4 )
			{
				int sound = -1;
				int pet = getStage();
				if( moveStep == 0 )
				{
					sound = soundTable[ pet * 3 ];
				}
				else if( moveStep == 1 )
				{
					sound = soundTable[ pet * 3 + 1 ];
				}
				else if( moveStep == 3 )
				{
					sound = soundTable[ pet * 3 + 2 ];
				}
				if( sound != -1 )
				{
					GameData.mainScene.spawnEffect( 0, sound, getAbsolutePosition(), getDepth() );
				}
			}
			++moveStep;
			if( moveStep < moveDuration )
			{
				// interpolate between start and target in 8.8 fixed point
				int n = MathUtil.ease( moveDuration, moveStep, moveEase );
				setOffset( ( show.x << 8 ) + ( hide.x - show.x ) * n >> 8, ( show.y << 8 ) + ( hide.y - show.y ) * n >> 8 );
			}
			else
			{
				setOffset( hide.x, hide.y );
				idle = true;
			}
		}
		Pet pet = this;
		if( values[ 39 ] > 0 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 13 ];
			pet.setup[ 2 ].setPosition( stage + in_x1, values + in_y1 - ( tier * 36 >> 8 ) + ( 3 * MathUtil.sin( 45 * ( pet.frame % 8 ) ) >> 8 ) );
			pet.setup[ 2 ].setDepth( pet.getDepth() - 2 );
		}
		pet = this;
		if( values[ 40 ] > 0 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 12 ];
			int in_x2 = pet.values[ 13 ];
			pet.setup[ 3 ].setPosition( stage + in_x1 - ( tier * 8 >> 8 ) - ( 3 * MathUtil.sin( 9 * ( pet.frame % 10 ) ) >> 8 ), values + in_y1 - ( in_x2 * 10 >> 8 ) );
			pet.setup[ 3 ].setDepth( pet.getDepth() - 3 );
		}
		pet = this;
		if( values[ 41 ] > 0 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 12 ];
			int in_x2 = pet.values[ 13 ];
			pet.setup[ 4 ].setPosition( stage + in_x1 + ( tier * 8 >> 8 ), values + in_y1 - ( in_x2 * 26 >> 8 ) );
			pet.setup[ 4 ].setDepth( pet.getDepth() - 4 );
			pet.setup[ 5 ].setPosition( stage + in_x1 - ( tier * 8 >> 8 ), values + in_y1 - ( in_x2 * 16 >> 8 ) );
			pet.setup[ 5 ].setDepth( pet.getDepth() - 4 );
			pet.setup[ 6 ].setPosition( stage + in_x1 + ( tier * 8 >> 8 ), values + in_y1 - ( in_x2 * 6 >> 8 ) );
			pet.setup[ 6 ].setDepth( pet.getDepth() - 4 );
		}
		pet = this;
		if( values[ 23 ] == 1 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 13 ];
			pet.setup[ 1 ].setPosition( stage + in_x1, values + in_y1 - ( offsetTable[ pet.getStage() ] * tier >> 8 ) );
			pet.setup[ 1 ].setDepth( pet.getDepth() - 1 );
		}
		pet = this;
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 12 ];
			int in_x2 = pet.values[ 13 ];
			pet.setup[ 4 ].setPosition( stage + ( in_x1 * tier >> 8 ), values + ( ( in_y1 - 34 ) * in_x2 >> 8 ) );
			pet.setup[ 4 ].setDepth( pet.getDepth() - 1 );
			pet.setup[ 5 ].setPosition( stage + ( in_x1 * tier >> 8 ), values + ( in_y1 * in_x2 >> 8 ) );
			pet.setup[ 5 ].setDepth( pet.getDepth() + 1 );
		}
		pet = this;
		if( values[ 22 ] > 0 )
		{
			int stage = pet.values[ 10 ];
			int values = pet.values[ 11 ];
			int in_x1 = pet.values[ 8 ];
			int in_y1 = pet.values[ 9 ];
			int tier = pet.values[ 12 ];
			int in_x2 = pet.values[ 13 ];
			int x = stage + in_x1 + ( tier * 1 >> 8 );
			int y = values + in_y1 - ( ( 20 + ( 3 * MathUtil.sin( 36 * pet.frame % 360 ) >> 8 ) ) * in_x2 >> 8 );
			pet.setup[ 7 ].setPosition( x, y );
			pet.setup[ 7 ].setDepth( pet.getDepth() + 1 );
		}
		++frame;
	}

	public final void show()
	{
		active = true;
		refreshSprites();
	}

	public final void hide()
	{
		active = false;
		refreshSprites();
	}

	public final void spawn( int in_day, int in_age, int in_pool )
	{
		spawnFrom( in_day, in_age, in_pool, null );
	}

	public final void spawnFrom( int in_day, int in_age, int in_pool, Pet onZero )
	{
		if( onZero != null )
		{
			in_pool = onZero.values[ 51 ];
		}
		String s = GameData.mainScene.acquireText( in_pool );
		for( int i = 0; i < s.length(); ++i )
		{
			values[ i + 4 ] = s.charAt( i );
		}
		for( int i = s.length(); i < 4; ++i )
		{
			values[ i + 4 ] = 0;
		}
		values[ 17 ] = in_pool;
		values[ 18 ] = in_age;
		values[ 16 ] = MathUtil.nextRandom() % 3;
		if( onZero != null )
		{
			values[ 26 ] = onZero.values[ 1 ];
			values[ 27 ] = onZero.values[ 56 ];
		}
		else
		{
			values[ 26 ] = -1;
			values[ 27 ] = -1;
		}
		int in_value = 0;
		if( onZero != null )
		{
			in_value = onZero.values[ 49 ];
		}
		else
		{
			switch( GameData.level )
			{
			case 0:
			case 1:
				in_value = 400 + MathUtil.nextRandom() % 30;
				break;
			case 2:
				in_value = 600 + MathUtil.nextRandom() % 200;
				break;
			case 3:
				in_value = 800 + MathUtil.nextRandom() % 200;
				break;
			case 4:
				in_value = 1000 + MathUtil.nextRandom() % 200;
				break;
			case 5:
				in_value = 1200 + MathUtil.nextRandom() % 100;
				break;
			case 6:
				in_value = 1300 + MathUtil.nextRandom() % 100;
				break;
			case 7:
				in_value = 1450;
				break;
			}
		}
		values[ 30 ] = in_value;
		int in_limit;
		if( onZero != null )
		{
			in_limit = onZero.values[ 50 ];
		}
		else
		{
			in_limit = 24 + MathUtil.nextRandom() % 5;
		}
		setLimit( in_limit );
		int strength = 0;
		if( onZero != null )
		{
			strength = onZero.values[ 52 ];
		}
		else
		{
			switch( in_pool )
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
		if( onZero != null )
		{
			agility = onZero.values[ 53 ];
		}
		else
		{
			switch( in_pool )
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
		if( onZero != null )
		{
			stamina = onZero.values[ 54 ];
		}
		else
		{
			switch( in_pool )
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
		if( onZero != null )
		{
			hunger = onZero.values[ 55 ];
		}
		else
		{
			hunger = 4 + MathUtil.nextRandom() % 7;
		}
		setHunger( hunger );
		int flags;
		if( onZero != null )
		{
			flags = onZero.values[ 57 ];
			flags |= 12;
		}
		else
		{
			flags = 12;
		}
		values[ 38 ] = flags;
		values[ 29 ] = -1;
		values[ 21 ] = in_day;
		values[ 28 ] = -1;
		values[ 22 ] = 0;
		values[ 34 ] = 0;
		values[ 35 ] = 0;
		values[ 14 ] = 10;
		values[ 15 ] = -1;
		setMode( 3 );
		backupMode();
	}

	public final String buildLabel( boolean flag )
	{
		label = "";
		for( int i = 0; i < 4; ++i )
		{
			if( values[ i + 4 ] != 0 )
			{
				label += (char)values[ i + 4 ];
			}
		}
		if( flag )
		{
			label += TextUtil.toText( values[ 17 ] );
		}
		return label;
	}

	public final String getLabel()
	{
		return buildLabel( false );
	}

	public final void setOffset( int in_x1, int in_y1 )
	{
		values[ 8 ] = in_x1;
		values[ 9 ] = in_y1;
		setup[ 0 ].setPosition( values[ 10 ] + in_x1, values[ 11 ] + in_y1 );
		setup[ 0 ].setDepth( 24576 - ( values[ 11 ] + in_y1 ) * 10 );
	}

	public final void setOffset( Point2 in_to )
	{
		setOffset( in_to.x, in_to.y );
	}

	public final Point2 getOffset()
	{
		return new Point2( values[ 8 ], values[ 9 ] );
	}

	public final void setPosition( int in_x1, int in_y1 )
	{
		values[ 10 ] = in_x1;
		values[ 11 ] = in_y1;
		setOffset( values[ 8 ], values[ 9 ] );
	}

	public final void setPosition( Point2 in_to )
	{
		setPosition( in_to.x, in_to.y );
	}

	public final Point2 getPosition()
	{
		return new Point2( values[ 10 ], values[ 11 ] );
	}

	public final Point2 getAbsolutePosition()
	{
		return new Point2( values[ 10 ] + values[ 8 ], values[ 11 ] + values[ 9 ] );
	}

	public final void moveTo( int in_x1, int in_y1, int in_x2, int in_anchor )
	{
		moveTo( in_x1, in_y1, in_x2, in_anchor, false );
	}

	public final void moveTo( int in_x1, int in_y1, int in_x2, int in_anchor, boolean in_flags )
	{
		if( in_x2 == 0 )
		{
			setOffset( in_x1, in_y1 );
			return;
		}
		show.x = values[ 8 ];
		show.y = values[ 9 ];
		hide.x = in_x1;
		hide.y = in_y1;
		moveDuration = in_x2;
		moveStep = 0;
		moveEase = in_anchor;
		idle = false;
		walking = in_flags;
	}

	public final void finishMove()
	{
		idle = true;
		setOffset( hide );
	}

	public final void resize( int in_first, int in_second )
	{
		for( int i = 0; i < 8; ++i )
		{
			setup[ i ].setScale( in_first, in_second );
		}
		values[ 12 ] = in_first;
		values[ 13 ] = in_second;
		setOffset( getOffset() );
	}

	public final int getDepth()
	{
		return setup[ 0 ].getDepth();
	}

	public final void setAnimState( int state )
	{
		values[ 15 ] = state;
		refreshSprites();
	}

	public final void setLimit( int in_limit )
	{
		if( in_limit > 39 )
		{
			in_limit = 39;
		}
		values[ 19 ] = in_limit;
	}

	public final int getStage()
	{
		int p = values[ 18 ];
		switch( values[ 17 ] )
		{
		case 0:
			if( p < 3 )
				return 0;
			else if( p < 5 )
				return 1;
			else if( p < 16 )
				return 2;
			else if( p < 22 )
				return 3;
			else if( p < 28 )
				return 4;
			else
				return 5;
		case 1:
			if( p < 3 )
				return 0;
			else if( p < 5 )
				return 1;
			else if( p < 14 )
				return 2;
			else if( p < 25 )
				return 3;
			else if( p < 30 )
				return 4;
			else
				return 5;
		}
		return 5;
	}

	private void setStrength( int in_strength )
	{
		switch( values[ 17 ] )
		{
		case 0:
			if( in_strength > 99 )
			{
				in_strength = 99;
			}
			break;
		case 1:
			if( in_strength > 69 )
			{
				in_strength = 69;
			}
			break;
		}
		if( in_strength < 19 )
		{
			in_strength = 19;
		}
		values[ 31 ] = in_strength;
	}

	public final void growStrength( int in_growth )
	{
		setStrength( values[ 31 ] + 1 );
	}

	public final int getStrength()
	{
		if( isOwnerPresent() )
		{
			return values[ 31 ];
		}
		return values[ 31 ] / 2;
	}

	private void setAgility( int in_agility )
	{
		if( in_agility > 99 )
		{
			in_agility = 99;
		}
		if( in_agility < 19 )
		{
			in_agility = 19;
		}
		values[ 32 ] = in_agility;
	}

	public final void growAgility( int in_growth )
	{
		setAgility( values[ 32 ] + 1 );
	}

	public final int getAgility()
	{
		if( isOwnerPresent() )
		{
			return values[ 32 ];
		}
		return values[ 32 ] / 2;
	}

	private void setStamina( int in_stamina )
	{
		if( in_stamina > 99 )
		{
			in_stamina = 99;
		}
		if( in_stamina < 19 )
		{
			in_stamina = 19;
		}
		values[ 33 ] = in_stamina;
	}

	public final void growStamina( int in_growth )
	{
		setStamina( values[ 33 ] + 1 );
	}

	public final int getStamina()
	{
		return values[ 33 ];
	}

	public final void setMood( int in_mood )
	{
		if( in_mood > 99 )
		{
			in_mood = 99;
		}
		values[ 34 ] = in_mood;
	}

	public final void addMood( int in_add )
	{
		setMood( values[ 34 ] + in_add );
	}

	public final int getMood()
	{
		return values[ 34 ];
	}

	public final void setFocus( int in_focus )
	{
		if( in_focus > 99 )
		{
			in_focus = 99;
		}
		values[ 35 ] = in_focus;
	}

	public final int getFocus()
	{
		return values[ 35 ];
	}

	public final void setHunger( int in_hunger )
	{
		if( in_hunger < 0 )
		{
			in_hunger = 0;
		}
		if( in_hunger > 99 )
		{
			in_hunger = 99;
		}
		values[ 36 ] = in_hunger;
	}

	public final void addHunger( int in_add )
	{
		setHunger( values[ 36 ] + in_add );
	}

	private void refreshSprites()
	{
		int pet = values[ 16 ];
		int mDepth = values[ 17 ];
		int state = values[ 15 ];
		int stage = getStage();
		if( values[ 22 ] > 0 && state == 0 )
		{
			state = 5;
		}
		int depth = MathUtil.nextRandom() % 3;
		setup[ 0 ].startSequence( frameTable[ stage * 36 + ( state * 3 << 1 ) + ( pet << 1 ) + mDepth ], depth );
		setup[ 0 ].setActive( active );
		pet = values[ 23 ];
		if( pet == 1 )
		{
			setup[ 1 ].startSequence( 159, depth );
			setup[ 1 ].setActive( active );
		}
		else
		{
			setup[ 1 ].stopSequence();
			setup[ 1 ].setActive( false );
		}
		mDepth = values[ 39 ];
		if( mDepth > 3 )
		{
			mDepth = 3;
		}
		if( mDepth == 0 )
		{
			setup[ 2 ].setImage( -1 );
			setup[ 2 ].setActive( false );
		}
		else
		{
			setup[ 2 ].playRegion( 22, 8, rectTable[ mDepth ] );
			setup[ 2 ].setActive( active );
		}
		mDepth = values[ 40 ];
		if( mDepth > 3 )
		{
			mDepth = 3;
		}
		if( mDepth == 0 )
		{
			setup[ 3 ].setImage( -1 );
			setup[ 3 ].setActive( false );
		}
		else
		{
			setup[ 3 ].playRegion( 22, 6, rectTable[ mDepth + 4 ] );
			setup[ 3 ].setActive( active );
		}
		mDepth = values[ 41 ];
		if( mDepth > 3 )
		{
			mDepth = 3;
		}
		depth = 0;
		while( depth < mDepth )
		{
			setup[ depth + 4 ].playRegion( 22, 0, new Region( 42, 0, 13, 13 ) );
			setup[ depth + 4 ].setActive( active );
			depth++;
		}
		depth = mDepth;
		while( depth < 3 )
		{
			setup[ depth + 4 ].setImage( -1 );
			setup[ depth + 4 ].setActive( false );
			depth++;
		}
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			setup[ 4 ].startLoop( 176 );
			setup[ 4 ].setActive( active );
			setup[ 5 ].startLoop( 177 );
			setup[ 5 ].setActive( active );
		}
		if( values[ 22 ] > 0 )
		{
			setup[ 7 ].setImage( 146, 0 );
			setup[ 7 ].setActive( active );
		}
		else
		{
			setup[ 7 ].setActive( false );
		}
	}

	public final void setHome( Squad squad )
	{
		values[ 29 ] = squad != null ? squad.values[ 1 ] : -1;
	}

	private Squad getHome()
	{
		return (Squad)GameScreen.findNode( values[ 29 ] );
	}

	public final void setRival( Pet in_rival )
	{
		values[ 28 ] = in_rival != null ? in_rival.values[ 1 ] : -1;
	}

	public final Pet getRival()
	{
		return (Pet)GameScreen.findNode( values[ 28 ] );
	}

	public final void setAccessory( int in_accessory )
	{
		values[ 23 ] = in_accessory;
		refreshSprites();
	}

	public final void setMode( int in_tier )
	{
		values[ 24 ] = in_tier;
		setAnimState( presetTable[ in_tier ] );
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

	public final boolean canUseSkill( int in_use )
	{
		Squad home = getHome();
		int action = home != null ? home.getOwner().getAction() : 0;
		int stage = getStage();
		int accessory = values[ 23 ];
		int strength = values[ 41 ];
		int agility = values[ 39 ];
		int tier = values[ 22 ];
		switch( in_use )
		{
		case 0:
			if( stage < 2 || stage > 4 || tier != 0 || strength != 0 || agility != 0 )
			{
				break;
			}
			if( action != 6 && action != 5 )
			{
				return true;
			}
			if( home.hasFlag( 10 ) )
			{
				return true;
			}
			break;
		case 1:
			if( stage <= 0 || strength != 0 || agility != 0 )
			{
				break;
			}
			return true;
		case 2:
			if( stage >= 2 && stage <= 4 && strength == 0 && agility == 0 && home != null && home.hasFlag( 16 ) )
			{
				return true;
			}
			break;
		case 3:
			return true;
		case 4:
			if( accessory == 1 && stage >= 2 )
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
		boolean freeze = false;
		Squad home = pet.getHome();
		if( home != null )
		{
			freeze = home.hasFlag( 14 );
		}
		if( !freeze && pet.values[ 39 ] > 0 && pet.values[ 20 ] > 0 && MathUtil.nextRandom() % 100 < 50 )
		{
			pet.addTier( MathUtil.nextRandom() % 2 );
		}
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
		Squad squad = (Squad)GameScreen.findNode( pet.values[ 29 ] );
		if( squad != null && pet.values[ 21 ] == squad.getOwner().getParty().values[ 5 ] )
		{
			pet.values[ 18 ] += 1;
			pet.refreshSprites();
		}
		int value = pet.values[ 22 ];
		if( value != 0 )
		{
			value++;
			pet.values[ 22 ] = value;
		}
		pet = this;
		if( !pet.canUseSkill( pet.values[ 24 ] ) )
		{
			pet.setMode( 3 );
		}
		refreshSprites();
	}

	public final void updateOutcome()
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
			values[ 38 ] &= -9;
			refreshSprites();
		}
	}

	public final void setSubtype( int in_tier )
	{
		if( in_tier < 0 )
		{
			in_tier = 0;
		}
		if( in_tier > 4 )
		{
			in_tier = 4;
		}
		values[ 40 ] = in_tier;
		refreshSprites();
	}

	public final void setTier( int in_tier )
	{
		if( in_tier < 0 )
		{
			in_tier = 0;
		}
		if( in_tier > 4 )
		{
			in_tier = 4;
		}
		if( in_tier > values[ 39 ] )
		{
			values[ 20 ] += in_tier - values[ 39 ];
		}
		values[ 39 ] = in_tier;
		refreshSprites();
	}

	public final void addTier( int in_add )
	{
		setTier( values[ 39 ] + in_add );
	}

	public final void setCount( int in_count )
	{
		if( in_count < 0 )
		{
			in_count = 0;
		}
		if( in_count > 4 )
		{
			in_count = 4;
		}
		if( in_count > values[ 41 ] )
		{
			values[ 20 ] += in_count - values[ 41 ];
		}
		values[ 41 ] = in_count;
		refreshSprites();
	}

	public final void addCount( int in_add )
	{
		setCount( values[ 41 ] + in_add );
	}

	public final boolean isInBand()
	{
		int in_limit = values[ 18 ];
		switch( values[ 17 ] )
		{
		case 0:
			if( in_limit >= 5 && in_limit <= 39 )
			{
				return true;
			}
			break;
		case 1:
			if( in_limit >= 5 && in_limit <= 29 )
			{
				return true;
			}
			break;
		}
		return false;
	}

	public final boolean isReady()
	{
		if( ( values[ 38 ] & 8 ) != 0 )
		{
			return true;
		}
		return false;
	}

	public final boolean hasRival()
	{
		if( values[ 28 ] != -1 )
		{
			return true;
		}
		return false;
	}

	public final boolean isCooldown()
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

	public final void spawnChild()
	{
		if( values[ 17 ] == 1 )
		{
			Pet rival = getRival();
			if( rival != null )
			{
				values[ 38 ] &= -5;
				values[ 22 ] = 1;
				values[ 57 ] = 0;
				boolean seal = false;
				if( values[ 23 ] == 1 || rival.values[ 23 ] == 1 )
				{
					values[ 57 ] = 16;
					seal = true;
				}
				int fem = getHome() != null ? getHome().countByRole( 1 ) : 0;
				int mad = getHome() != null ? getHome().countByRole( 0 ) : 0;
				int pool = 0;
				if( fem >= 3 && mad >= 3 )
				{
					pool = MathUtil.nextRandom() % 2;
				}
				else
				{
					pool = fem > mad ? 0 : 1;
				}
				values[ 51 ] = pool;
				int iBonus = 0;
				if( seal )
				{
					iBonus += 20;
				}
				if( values[ 27 ] != values[ 28 ] )
				{
					switch( GameData.level )
					{
					case 0:
					case 1:
					case 2:
						iBonus += 25 + MathUtil.nextRandom() % 16;
						break;
					case 3:
					case 4:
						iBonus += 25 + MathUtil.nextRandom() % 21;
						break;
					case 5:
					case 6:
					case 7:
						iBonus += 30 + MathUtil.nextRandom() % 16;
						break;
					}
				}
				Squad home = getHome();
				if( home != null )
				{
					if( home.hasFlag( 3 ) )
					{
						iBonus += 2;
					}
					if( home.hasFlag( 8 ) )
					{
						iBonus += 2;
					}
					if( home.hasFlag( 13 ) )
					{
						iBonus += 2;
					}
					if( home.hasFlag( 7 ) )
					{
						iBonus += 2;
					}
					if( home.hasFlag( 9 ) )
					{
						iBonus += 2;
					}
					if( home.hasFlag( 6 ) )
					{
						iBonus += 2;
					}
				}
				int power = ( values[ 30 ] + rival.values[ 30 ] ) / 2 + iBonus;
				if( power > 1500 )
				{
					power = 1500;
				}
				values[ 49 ] = power;
				int limit = ( values[ 19 ] + rival.values[ 19 ] ) / 2;
				limit -= 2 + MathUtil.nextRandom() % 11;
				if( limit < 24 )
				{
					limit = 24;
				}
				values[ 50 ] = limit;
				int strength = ( rival.getStrength() + getStrength() + 30 ) / 2;
				strength += -20 + MathUtil.nextRandom() % 41;
				if( pool == 1 )
				{
					strength -= 30;
					if( strength > 69 )
					{
						strength = 69;
					}
				}
				if( seal )
				{
					strength += 3;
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
				int agility = ( rival.getAgility() + getAgility() ) / 2;
				switch( pool )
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
				if( seal )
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
				int stamina = ( rival.values[ 33 ] + values[ 33 ] ) / 2;
				stamina += -18 + MathUtil.nextRandom() % 37;
				if( seal )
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
				int social = 0;
				if( seal )
				{
					social += 20;
				}
				social = ( getStrength() + getAgility() + values[ 33 ] + ( rival.getStrength() + rival.getAgility() + rival.values[ 33 ] ) ) / 2 / 3 + ( values[ 36 ] + rival.values[ 36 ] ) / 2 - 150 + social;
				values[ 55 ] = social;
				values[ 47 ] += 1;
				if( values[ 24 ] == 0 )
				{
					setMode( 3 );
				}
				refreshSprites();
			}
		}
	}

	public final void cooldownEnd()
	{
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

	private boolean isOwnerPresent()
	{
		Squad home = getHome();
		return home != null ? home.isValidFormation() : true;
	}

	public final void setPoints( int PH )
	{
		if( getStage() > 1 && isPure() )
		{
			if( PH < 0 )
			{
				PH = 0;
			}
			if( PH > 99 )
			{
				PH = 99;
			}
			values[ 37 ] = PH;
		}
	}

	public final void addPoints( int in_add )
	{
		setPoints( values[ 37 ] + in_add );
	}

	public final int getPoints()
	{
		return values[ 37 ];
	}

	public final void enableFlag( int in_flag )
	{
		values[ 38 ] |= 32;
	}

	public final boolean hasFlag( int in_flag )
	{
		if( ( values[ 38 ] & 32 ) != 0 )
		{
			return true;
		}
		return false;
	}

	public final int getOutcome()
	{
		return values[ 58 ];
	}
}
