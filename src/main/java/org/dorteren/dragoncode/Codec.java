package org.dorteren.dragoncode;

/**
*  Codec class for dragoncode. Stores data in several arrays, and
*  can read and write dragoncode bytecodes.
*/
public class Codec
	{
	private int race;					// Player race.
	private int sex_vl;					// Vowel-length sex.
	private int sex_rl;					// Read-length sex.

	//THE FOLLOWING ARE SMALL VALUES, -1 means not set.
	private int size;
	private int weight;
	private int skin;
	private int age;
	private int breath_weapon;
	private int magic;
	private int mental;
	private int tech;

	private int home; 					// Home is 0-11 or -1 if not set.
	private int past;
	private int mating;
	private int sexual_orientation;

	private boolean[] missing = new boolean[5];			// Missing-limb flags, 5 entries.

	private int[][] color = new int[7][2];				// Color mapping.
	// 7 entries of [body part, color], -1 if unset.

	private static final int LAST_RACE = 30;	// Value for last player race.


	/**
	* Constructor. Initializes DC settings.
	*/
	public Codec()
		{
		initialize();
		}

	/**
	* Initializes DC settings.
	*/
	private void initialize()
		{
		race = 32;
		sex_rl = sex_vl = 0;

		size = -1;
		weight = -1;
		skin = -1;
		age = -1;
		breath_weapon = -1;
		magic = -1;
		mental = -1;
		tech = -1;

		home = -1;
		past = -1;
		mating = -1;
		sexual_orientation = -1;

		for (int n = 0; n < 7; n++) {color[n][0] = -1; color[n][1] = -1;}

		for (int n = 0; n < 5;  n++) missing[n] = false;
		}

	/**
	* Sets player race, 0 to LAST_RACE. Negative values store 31 (unknown).
	*
	* @param race Race number.
	*/
	public void setRace(int race)
		{
		if (race > LAST_RACE || race < 0)
			if (race >= 0) throw new IllegalArgumentException("Illegal race");
				else this.race = 31;
		else this.race = race;
		}

	/**
	* Sets read-length sex, only have 0 to 1.
	*
	* @param sex_rl Read-length sex value
	*/
	public void setSex_rl(int sex_rl)
		{
		if (sex_rl != 0 && sex_rl != 1) throw new IllegalArgumentException("");
		this.sex_rl = sex_rl;
		}

	/**
	* Sets vowel-length sex, only have 0 to 3.
	*
	* @param sex_vl Vowel-length-sex value
	*/
	public void setSex_vl(int sex_vl)
		{
		if (sex_vl < 0 || sex_vl > 3) throw new IllegalArgumentException("");
		this.sex_vl = sex_vl;
		}

	/**
	* Sets size, 8 values.
	*
	* @param size Size value
	*/
	public void setSize(int size)
		{
		if (size > 7) throw new IllegalArgumentException("Illegal size");
		else this.size = size;
		}

	/**
	* Sets weight, 8 values.
	*
	* @param weight Weight value
	*/
	public void setWeight(int weight)
		{
		if (weight > 7) throw new IllegalArgumentException("Illegal weight");
		else this.weight = weight;
		}


	/**
	* Sets skin, 4 values.
	*
	* @param skin Skin value
	*/
	public void setSkin(int skin)
		{
		if (skin > 3) throw new IllegalArgumentException("Illegal skin");
		else this.skin = skin;
		}

	/**
	* Sets age, 4 values.
	*
	* @param age Age value
	*/
	public void setAge(int age)
		{
		if (age > 3) throw new IllegalArgumentException("Illegal age");
		else this.age = age;
		}

	/**
	* Sets breath weapon, 5 values.
	*
	* @param breath_weapon Breath weapon value
	* @throws IllegalArgumentException If value too big.
	*/
	public void setBreath_weapon(int breath_weapon) throws IllegalArgumentException
		{
		if (breath_weapon > 4) throw new IllegalArgumentException("Illegal breath-weapon");
		else this.breath_weapon = breath_weapon;
		}

	/**
	* Sets magical power, 8 values.
	*
	* @param magic Magical power value
	* @throws IllegalArgumentException If value too big.
	*/
	public void setMagic(int magic) throws IllegalArgumentException
		{
		if (magic > 7) throw new IllegalArgumentException("Illegal magical power value");
		else this.magic = magic;
		}

	/**
	* Sets mental power, 8 values.
	*
	* @param mental Mental power value
	* @throws IllegalArgumentException If value too big.
	*/
	public void setMental(int mental) throws IllegalArgumentException
		{
		if (mental > 7) throw new IllegalArgumentException("Illegal mental power value");
		else this.mental = mental;
		}

	/**
	* Sets technical ability, 8 values.
	*
	* @param tech Technical pability
	* @throws IllegalArgumentException If value too big.
	*/
	public void setTech(int tech) throws IllegalArgumentException
		{
		if (tech > 7) throw new IllegalArgumentException("Illegal technical ability value");
		else this.tech = tech;
		}

	/**
	* Sets home planet, 12 values.
	*
	* @param home Home planet value
	* @throws IllegalArgumentException If value too big.
	*/
	public void setHome(int home) throws IllegalArgumentException
		{
		if (home > 11) throw new IllegalArgumentException("Illegal home");
		else this.home = home;
		}

	/**
	* Sets past life description, 4 values.
	*
	* @param past Past life description value
	* @throws IllegalArgumentException If value too big.
	*/
	public void setPast(int past)
		{
		if (past > 3) throw new IllegalArgumentException("Illegal past-life value");
		else this.past = past;
		}

	public void setMating(int mating)
		{
		if (mating > 3) throw new IllegalArgumentException("Illegal mating status");
		else this.mating = mating;
		}

	public void setSexual_orientation(int sexual_orientation)
		{
		if (sexual_orientation > 3) throw new IllegalArgumentException("Illegal sexual orientation");
		else this.sexual_orientation = sexual_orientation;
		}

	/**
	* Set missing limbs.
	*
	* @param missing Boolean array with the limbs missing.
	*/
	public void setMissing(boolean[] missing)
		{
		if (missing.length != 5) throw new IllegalArgumentException("Illegal missing-limbs format");
		else this.missing = missing;
		}

	/**
	* Sets coloration.
	*
	* @param color Integer array with coloration [entries][bodypart, color].
	*/
	public void setColor(int[][] color)
		{
		boolean ok = true;

		// Is it properly formated?
		if (color.length != 7) throw new IllegalArgumentException("Illegal coloration format");
		if (color[0].length != 2) throw new IllegalArgumentException("Illegal coloration format");
		for (int n = 0; n < 7; n++)
			{
			if (color[n][0] > 15) throw new IllegalArgumentException("Illegal body part for color tag");
			if (color[n][1] > 15) throw new IllegalArgumentException("Illegal color value for body part " + String.format("", color[n][0]));
			}
		this.color = color;
		}

	/**
	* Gets player race.
	*
	* @return Player's race.
	*/
	public int getRace()
		{
		if (race > LAST_RACE) return -1;
		else return race;
		}

	/**
	* Gets sex as read.
	*
	* @return Sex.
	*/
	public int getSex_rl()
		{
		return sex_rl;
		}

	/**
	* Gets vowel-length sex.
	*
	* @return Vowel-length sex.
	*/
	public int getSex_vl()
		{
		return sex_vl;
		}

	/**
	* Gets size.
	*
	* @return Size.
	*/
	public int getSize()
		{
		return size;
		}

	/**
	* Gets weight.
	*
	* @return Weight.
	*/
	public int getWeight()
		{
		return weight;
		}

	/**
	* Gets skin value.
	*
	* @return Skin.
	*/
	public int getSkin()
		{
		return skin;
		}

	/**
	* Gets age.
	*
	* @return Age.
	*/
	public int getAge()
		{
		return age;
		}

	/**
	* Gets breath-weapon value.
	*
	* @return Breath weapon.
	*/
	public int getBreath_weapon()
		{
		return breath_weapon;
		}

	/**
	* Gets magical power.
	*
	* @return Magical power.
	*/
	public int getMagic()
		{
		return magic;
		}

	/**
	* Gets mental power value.
	*
	* @return Mental power.
	*/
	public int getMental()
		{
		return mental;
		}

	/**
	* Gets technical ability.
	*
	* @return Technical ability.
	*/
	public int getTech()
		{
		return tech;
		}

	/**
	* Gets home planet.
	*
	* @return Home planet.
	*/
	public int getHome()
		{
		return home;
		}

	public boolean[] getMissing()
		{
		return missing;
		}

	public int getPast()
		{
		return past;
		}

	public int getMating()
		{
		return mating;
		}

	public int getSexual_orientation()
		{
		return sexual_orientation;
		}

	public int[][] getColor()
		{
		return color;
		}

	public byte[] getBytecode()
		{
		byte[] buffer = new byte[100];		// Longest string possible.
		int n = 0, c;

		// Check race is valid.
		if (race > 31) return null;

		// Header
		buffer[n++] = (byte) 109;	// 0110 1101  109
		buffer[n++] = (byte) 215;	// 1101 0111 -41
		buffer[n++] = (byte)  62;	// 0011 1110  62
		
		buffer[n] = (byte) ((sex_rl == 1)? 0x80 : 0x00);			// Read length sex
		buffer[n] |= sex_vl * 0x20;									// Vowel length sex
		buffer[n++] |= race;										// Race
		
		//Fields set to -1 are not stored.
  
		if (size >= 0)              buffer[n++] = (byte) (size         | 0x10);
		if (weight >= 0)            buffer[n++] = (byte) (weight       | 0x20);
		if (skin >= 0)              buffer[n++] = (byte) (skin         | 0x30);
		if (age >= 0)               buffer[n++] = (byte) (age          | 0x40);
		if (breath_weapon >= 0)     buffer[n++] = (byte) (breath_weapon| 0x50);
		if (magic >= 0)             buffer[n++] = (byte) (magic        | 0x60);
		if (mental >= 0)            buffer[n++] = (byte) (mental       | 0x70);
		if (past >= 0)              buffer[n++] = (byte) (past         | 0x18);
		if (mating >= 0)            buffer[n++] = (byte) (mating       | 0x28);
		if (sexual_orientation >=0) buffer[n++] = (byte) (sexual_orientation |0x38);

		int ncolor = 0;
		for (c = 0; c < 7; c++) if (color[c][0] >= 0 && color[c][1] >= 0) ncolor++;
		if (ncolor > 0)
			{
			buffer[n++] = (byte) (0x48 | ncolor);
			for (c = 0; c < 7; c++)
				if (color[c][0] >= 0 && color[c][1] >= 0)
					buffer[n++] = (byte) (color[c][0] | color[c][1] * 16);
			}

		if (tech >= 0)         buffer[n++] = (byte) (tech | 0x58);
		if (home >=0)          buffer[n++] = (byte) (home | 0x80);

		int[] imissing = new int[5];
		boolean ismissing = false;
		for (c = 0; c < 5; c++)
			if (missing[c])
				{ ismissing = true; imissing[c] = 1; }
			else
				imissing[c] = 0;
		if (ismissing) buffer[n++] = (byte) (0xc0 | imissing[3] | imissing[2] * 2 | imissing[1] * 4 | imissing[0] *8 | imissing[4] * 0x10);
		
		buffer[n++] = (byte) 0xff;  // 11111111 255/-1 End of code

		// Keep only what we use.
		byte[] output = new byte[n];
		for (c = 0; c < n; c++) output[c] = buffer[c];
		return output;
		}

	/**
	* Decodes dragoncode bytecodes, and loads these values.
	*
	* @param code Byte array with the dragoncode.
	* @throws IllegalArgumentException If it is not a dragoncode or values are not found properly in the bytecode.
	*/
	public void setBytecode(byte[] code) throws IllegalArgumentException
		{
		boolean hitend = false;

		if (code.length <= 4) throw new IllegalArgumentException("Code to small for a dragoncode.");
		if (code[0] != 109 || code[1] != -41 || code[2] != 62) throw new IllegalArgumentException("This code can't be decoded by this codec version.");
		initialize();
		setSex_rl((code[3] & 0x80) / 128);
		setSex_vl((code[3] & 0x60) / 32);
		if ((code[3] & 0x1f) == 31) setRace(-1);
			else setRace(code[3] & 0x1f);

		for (int c = 4; c < code.length; c++)
			{
			if (code[c] == -1) { hitend = true; break; }

			// Start loading current item
			if ((code[c] & 0x80) == 0)
				switch (code[c] & 0x78)
					{
					case 0x10: setSize(code[c]&0x7); break;
					case 0x18: setPast(code[c]&0x3); break;
					case 0x20: setWeight(code[c]&0x7); break;
					case 0x28: setMating(code[c]&0x3); break;
					case 0x30: setSkin(code[c]&0x3); break;
					case 0x38: setSexual_orientation(code[c]&0x3); break;
					case 0x40: setAge(code[c]&0x3); break;
					case 0x48:
						{
						int[][] coloration = new int[7][2];
						int ncolors;
						ncolors = code[c++] & 0x7;
						for (int n = 0; n < 7; n++) {coloration[n][0] = -1; coloration[n][1] = -1; }
						for (int n = 0; n < ncolors; n++)
							{
							if (c >= code.length) throw new IllegalArgumentException("Premature end of code.");
							coloration[n][0] = code[c]&0x0f;
							coloration[n][1] = (code[c++]&0xf0)/16;
							}
						this.setColor(coloration);
						c--;
						break;
						}
					case 0x50: setBreath_weapon(code[c]&0x7); break;
					case 0x58: setTech(code[c]&0x7); break;
					case 0x60: setMagic(code[c]&0x7); break;
					case 0x70: setMental(code[c]&0x7); break;
					default: throw new IllegalArgumentException("This code can't be decoded by this codec version.");
					}
			else
				switch (code[c] & 0xe0)
					{
					case 0x80: setHome(code[c]&0xf); break;
					case 0xc0:
					this.setMissing(new boolean[] {(code[c] & 0x8) != 0, (code[c] & 0x4) != 0, (code[c] & 0x2) != 0, (code[c] & 0x1) != 0, (code[c] & 0x10) != 0});
					break;
					default: throw new IllegalArgumentException("This code can't be decoded by this codec version");
					} // end of switch
			} // end of for

		if (!hitend) throw new IllegalArgumentException("Premature end of code.");
		}
	}
