/*
 * Runs a chain of full-screen stages (timed logo screens, key-driven dialogs and pay screens)
 * described by sections of the INI data reached through JYWrapper.INI. Each section gives a type
 * "T", sprites, prompt lines, sounds and the name of the next section "N". run() is the loop: it
 * paints synchronously through EnginePaint, then calls EngineUpdate with the elapsed milliseconds.
 * Key presses are stored in a ring queue that the update methods drain. StageNext finalizes the
 * current section and initializes the next one. When a section is missing, StageInit either hands
 * control back to the game or stops the loop, and the MIDlet is then destroyed. Little-endian byte
 * helpers, RMS persistence and the PromptSimple text layout share the same static state.
 */
package com.dorverel.app;

import com.dorverel.lib.GLLib;
import com.dorverel.lib.zSprite;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * APICanvas类：时间轴（Logo、对话框、计费）画面的画板类。提供PromptSimple（画面消息对话框）功能
 * Tick：刷新定时器，它是时间轴更新的动力。每次Tick循环，APICanvas都会一压一更新时间轴
 * 第一压：EnginePaint依序从StageIntParam[0]（时间轴类型）读取当前画面类型。
 * 然后，向EnginePaint_xxx加载当前类型的画面内容
 * 随后，SprDraw方法绘制公用的精灵输出，PromptDraw绘制提示文字
 * 第二压：EngineUpdate首先查看是否已经接收到KeyCode值，
 * 如果接到则表示要进入下一时间轴(StageNext)，调用StageFinal结束当前的对话框
 */
public class APICanvas extends Canvas implements Runnable{
	public static final int SI_PAY_PROMPT		= 0;

	/**
	 * Set to "PAY" plus the index by StartPay and cleared by StageFinal_Pay.
	 */
	public static String PaySectionName;
	public static int Pay_Idx;
	/**
	 * Pay_OPCode, Pay_ItemID and Pay_Points are read from keys OP, ID and PT by StageInit_Pay.
	 */
	public static String Pay_OPCode;
	public static String Pay_ItemID;
	/**
	 * Created lazily by EngineUpdate_Pay from Pay_Idx and dropped by StageFinal_Pay, so each pay
	 * stage gets a fresh wrapper.
	 */
	public static PayWrapper pay;
	public static int Pay_Points;

	/**
	 * Set by the constructor. Static entry points such as StartStage, StartPay and SprLoad reach
	 * the instance through it, so a canvas must be constructed before any of them is called.
	 */
	public static APICanvas _self=null;


	/**
	 * 当前正播的"时间轴"名称。在INI中相应的INI项记录了时间轴的类型。值为null则表示需要从BEG开始执行
	 */
	public static String CurrentStageName = null;
	/**
	 * 时间轴完毕后的处理方式：
	 * 0=直接返回游戏（缺省方式）
	 * 1=退出游戏
	 */
	public static int StageEndAction = 0;
	/**
	 * 时间轴完毕后的处理URL。当值不为null时，表示退出时要访问StageEndURL。
	 */
	public static String StageEndURL = null;
	
	public final static int STAGE_TYPE_QUIT		= 255;

	public final static int STAGE_TYPE_LOGO		= 1;	//画面(例如Logo)带Timeout功能
	public final static int STAGE_TYPE_DIALOG	= 2;		//画面根据按键结果跳转
	public final static int STAGE_TYPE_PAY		= 3;	//画面（例如计费）根据计费结果跳转

	/**
	 * Slot 0 holds the current stage type read from key T. Slot 1 holds the logo time left in
	 * milliseconds, read from key D. StageInit zeroes slot 0 first, so a missing section selects
	 * no type-specific painting or updating.
	 */
	private static int[] StageIntParam = new int[2];
	private static String[] StageStrParam = new String[0];
	/**
	 * Slot 0 receives the mapped key result. Every stage start clears both slots, and the array is
	 * handed to PayWrapper.doAction when a payment completes.
	 */
	public  static int[] StageIntResult = new int[2];
	public  static String[] StageStrResult;

	public static final int STAGE_END_ACTION_RETURN_GAME = 0;
	public static final int STAGE_END_ACTION_EXIT  = 1;


	/**
	 * When this is non-null, a completed payment switches the display to it, and the end-of-chain
	 * path in StageInit finalizes the stage and clears it.
	 */
	public static Canvas ReturnCanvas;

	/**
	 * Holds the first Graphics passed to paint. StageInit uses it to blank the screen after
	 * returning to the game, so at least one paint must have happened before that point.
	 */
	public static Graphics s_g = null;

	/**
	 * Scrolling state for PromptSimple text. The flag is set when the body is taller than the
	 * space between the two bars. The offset moves in steps of 8 and stops once it reaches or
	 * passes -s_textOffsetYMax.
	 */
	public static boolean s_textOutScreen = false;
	public static int s_textOffsetY = 0;
	public static int s_textOffsetYMax = 0;

	/**
	 * Index of the first prompt entry that is not body text. Entries from this index on are drawn
	 * without the scroll offset. PromptSimple resets it to -1, which keeps every entry fixed until
	 * body lines have been placed.
	 */
	private static int s_titleAndSoftStartIndex = -1;

	private static int TITLE_COLOR = 0x20547A;
	private static int SOFTKEY_COLOR = 0x133272;
	private static int PAY_COLOR = 0xFF720E;
	private static int DES_COLOR = 0x323232;
	private static int TITLE_SOFTKEY_BG_COLOR = 0x9BC4E3;

	/**
	 * Every measurement and drawing call uses this font, with a line height of getHeight() + 1.
	 */
	static Font m_font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

	public static String sDummy = "";
	/**
	 * Removes a two-character colour prefix, meaning a backslash followed by r, y, g, b or h in
	 * either case. Other text is returned unchanged. For example, "\rHello" becomes "Hello" and
	 * "\xHi" stays as it is.
	 */
	public static String getColorString(String str)
	{
		String ret = str;
		if (str.length() >= 2)
		{
			if (str.charAt(0) == '\\')
			{
				switch (str.charAt(1))
				{
					case 'r':
					case 'R':
					case 'y':
					case 'Y':
					case 'g':
					case 'G':
					case 'b':
					case 'B':
					case 'h':
					case 'H':
						ret = str.substring(2);
						break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Checks the same prefix letters as getColorString, so the prefix that is stripped is also the
	 * one that picks the colour. A missing or unknown prefix keeps currentColor.
	 */
	public static int getStringColor(String str, int currentColor)
	{
		int ret = currentColor;
		if (str.length() >= 2){
			if (str.charAt(0) == '\\'){
				switch (str.charAt(1)){
				   	case 'r':
				   	case 'R':
				   		ret = 0xFF0000;
				    	break;
				    case 'y':
				    case 'Y':
				    	ret = PAY_COLOR;
				    	break;
				    case 'g':
				        case 'G':
				        ret = 0x00FF00;
				    	break;
				    case 'b':
				        case 'B':
				    	ret = SOFTKEY_COLOR;
				    	break;
				    case 'h':
				    case 'H':
				    	ret = DES_COLOR;
				    	break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Splits text into lines no wider than width pixels. A line breaks at a real newline, at the
	 * two-character sequence backslash n, or before the character that would reach width. Each
	 * character starts at most one line, so the position arrays hold the text's length plus 2
	 * entries: the start after the last line is stored too. Empty text gives one empty line.
	 */
	public static String[] wrapText(String str, int width)
	{
		String[] s = null;

		int iW;
		int iWidth = 0;
		int iStartPos[] = new int[str.length() + 2];
		int iEndPos[] = new int[str.length() + 2];
		int iPos = 0;

		iPos = 1;

		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			iW = m_font.charWidth(c);
			// Both characters of the escape are consumed, so the next line starts just after the
			// 'n'.
			if ((c == '\\') && (i + 1 < str.length()) && (str.charAt(i + 1) == 'n'))
			{
				// 换行
				iEndPos[iPos - 1] = i;
				i = i + 1;
				iStartPos[iPos] = i + 1;
				iWidth = 0;
				iPos++;
			}
			else
			{
				if (c == '\n')
				{
					// 换行
					iEndPos[iPos - 1] = i;
					iStartPos[iPos] = i + 1;
					iWidth = 0;
					iPos++;
				}
				else
				{
					// The check runs before the width is added, so the character that would reach
					// the width starts the next line and its width is counted there. For example,
					// with a width of 10 and 4-pixel characters, "abcd" gives "ab" and "cd".
					// Breaks fall between any two characters, not only at spaces.
					if (iWidth + iW >= width)
					{
						iEndPos[iPos - 1] = i;
						iStartPos[iPos] = i;
						iWidth = 0;
						iPos++;
					}
					iWidth  += iW;
				}
			}
		}

		// Closes the last open line at the end of the text.
		iEndPos[iPos - 1] = str.length();
		iStartPos[iPos]   = str.length();

		s = new String[iPos];

		for (int i = 0; i < iPos; i++)
		{
			s[i] = str.substring(iStartPos[i], iEndPos[i]);
		}

		return s;
	}


	/**
	 * Ring buffer of raw key codes. A slot value of 0 means empty, so a key code of 0 can never be
	 * queued.
	 */
	public static int MQ_Head=0;
	public static int MQ_Tail=0;
	public static final int MAX_MSGQUEUE=16;
	public static int[] MsgQueue = new int[MAX_MSGQUEUE];

	/**
	 * 与结果处理相关的变量
	 */
	public static final int MAX_RESULT_COUNT=2;	//结果最多保持2个量
	//结果是一个整数
	public static final int RESULT_TYPE_KEY_CODE=0;

	//结果是一条Pay的结果，返回在StageIntResult数组中
	public static final int RESULT_TYPE_PAY_RET=1;

	/**
	 * Parallel arrays indexed from 0 to Sound_Count - 1, filled by SoundLoad.
	 */
	static int		Sound_Count;
	static String[]		Sound_Name;
	static String[]		Sound_Fmt;
	static Player[]		Sound_Player;

	/**
	 * Reads four bytes per int in little-endian order through Mem_GetInt; for example, bytes 01 00
	 * 00 00 give 1. The input length is expected to be a multiple of four.
	 */
	public static int[] BytesToInts(byte[] b) {
		int[] r = new int[b.length >> 2];//int 为4 byte
		for (int i = 0, j=0; i < b.length; j++, i+=4) {
			r[j] = Mem_GetInt(b, i);
		}
		return r;
	}

	/**
	 * Dialogs draw nothing of their own; EnginePaint draws sprites and prompts for every stage
	 * type.
	 */
	private void EnginePaint_Dialog(Graphics g)
	{
	}

	private void EnginePaint_Logo(Graphics g)
	{

	}

	/**
	 * While a payment is running, every repaint calls completePay; what that does is up to
	 * PayWrapper.
	 */
	private void EnginePaint_Pay(Graphics g) {
		if (pay != null && pay.isRunning()) {
			pay.completePay();
		}
	}

	/**
	 * Draws a white outline, then fills the triangle green when bFill is set. Both callers in this
	 * file pass true.
	 */
	private static void FillTriangle(Graphics g, boolean bFill, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.setColor(0xFFFFFF);

		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x3, y3, x2, y2);
		g.drawLine(x1, y1, x3, y3);

		if (bFill)
		{
			g.setColor(0x00FF00);
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
		else
		{
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x3, y3, x2, y2);
			g.drawLine(x1, y1, x3, y3);
		}

	}

	/**
	 * Returns the live array, so callers see and can change later results.
	 */
	public static int[] GetIntResult()
	{
		return StageIntResult;
	}
	public static String[] GetStrResult()
	{
		return StageStrResult;
	}

	/**
	 * The inverse of BytesToInts. Mem_SetInt returns the next write index, so j advances by 4 for
	 * each int.
	 */
	public static byte[] IntsToBytes(int[] p) {
		byte[] r = new byte[p.length << 2];
		for (int i = 0, j=0; i < p.length; i++) {
			j = Mem_SetInt(r, j, p[i]);
		}
		return r;
	}

	/**
	 * Linear search of the key table loaded by KeyResultLoad. Returns -1 when the key is not
	 * mapped or the table is empty.
	 */
	private static int KeyResultGet(int iKey)
	{
		for (int i=0; i<Dlg_Key_Count; i++)
		{
			if (Dlg_Key_Code[i]==iKey)
			{
				return Dlg_Key_Result[i];
			}
		}
		return -1;
	}



	static int		Dlg_Key_Count;
	static int[]		Dlg_Key_Code;
	static int[]		Dlg_Key_Result;

	/**
	 * Reads the count KC and the pairs K<i> and R<i>. When the count is 0 or less, no arrays are
	 * allocated and KeyResultGet finds nothing.
	 */
	private static void KeyResultLoad(String sName)
	{
		Dlg_Key_Count = JYWrapper.INI.GetInt(sName, "KC");
		if(Dlg_Key_Count>0)
		{
			Dlg_Key_Code=new int[Dlg_Key_Count];
			Dlg_Key_Result=new int[Dlg_Key_Count];
			for(int i=0; i<Dlg_Key_Count; i++)
			{
				Dlg_Key_Code[i]		= JYWrapper.INI.GetInt(sName, "K" + i);
				Dlg_Key_Result[i]	= JYWrapper.INI.GetInt(sName, "R" + i);
			}
		}
	}
	private static void KeyResultRelease()
	{
		Dlg_Key_Count=0;
		Dlg_Key_Code=null;
		Dlg_Key_Result=null;
	}

	static byte Mem_GetByte(byte[]bytes, int index) {
		return bytes[index];
	}

	/**
	 * Little-endian: the byte at index is the least significant.
	 */
	static int Mem_GetInt(byte[]bytes, int index) {
		byte b0 = bytes[index++];
		byte b1 = bytes[index++];
		byte b2 = bytes[index++];
		byte b3 = bytes[index++];
		return b0 & 0xff | (b1 & 0xff) << 8 | (b2 & 0xff) << 16 | (b3 & 0xff) << 24;
	}
	
	/**
	 * The cast restores the sign, so bytes FF FF give -1.
	 */
	static short Mem_GetShort(byte[]bytes, int index) {
		byte b0 = bytes[index++];
		byte b1 = bytes[index++];
		return (short)(b0 & 0xff | (b1 & 0xff) << 8);
	}

	static int Mem_SetByte(byte[]bytes, int index, byte v) {
		bytes[index++] = v;
		return index;
	}

	/**
	 * Writes v least significant byte first and returns index + 4, so calls can be chained.
	 */
	public static int Mem_SetInt(byte[]bytes, int index, int v) {

		bytes[index++] = (byte)(v & 0xff);
		bytes[index++] = (byte)((v >>> 8)  & 0xff);
		bytes[index++] = (byte)((v >>> 16) & 0xff);
		bytes[index++] = (byte)((v >>> 24) & 0xff);
		return index;
	}
	
	public static int Mem_SetShort(byte[]bytes, int index, short v) {
		bytes[index++] = (byte)(v & 0xff);
		bytes[index++] = (byte)((v >>> 8)  & 0xff);
		return index;
	}

	public static final int PI_STR_MAX=0;
	public static final int PI_INT_TYPE=0;
	public static final int PI_INT_REMAINING=1;
	public static final int PI_INT_MAX=2;


	/**
	 * Hashtable keyed by Class. PoolInit creates it only once, but overwrites the size on every
	 * call. PoolPurgeAll and PoolPurge need PoolInit to have run first.
	 */
	public static Hashtable _Pools;
	public static int MAX_POOL_SIZE=10;

	public static void PoolFinal()
	{
		PoolPurgeAll();
		_Pools=null;
	}
	public static void PoolInit(int maxSize)
	{
		if(_Pools==null)
		{
			_Pools=new Hashtable();
		}
		MAX_POOL_SIZE=maxSize;
	}
	/**
	 * Nulls the elements of the pooled array but leaves the array itself in the table.
	 */
	public static void PoolPurge(Class c)
	{
		Object[]objs=(Object[])_Pools.get(c);
		if(objs!=null)
		{
			for(int i=objs.length-1; i>=0; i--)
			{
				objs[i] = null;
			}
		}
	}
	public static void PoolPurgeAll()
	{
		_Pools.clear();
	}


	/**
	 * 精灵数据：SprDraw根据这些数组渲染精灵
	 */
	static int						Spr_Count;
	/**
	 * Parallel sprite arrays. X and Y are percentages stored as bytes, so the INI values must fit
	 * in a byte. The frame and frame-time arrays start at 0, so each animation begins at frame 0.
	 */
	static zSprite[]						SprAll;
	static byte[]							Spr_X;
	static byte[]							Spr_Y;
	static byte[]							Spr_Anchor;
	static int[]								Spr_AFrame;
	static int[]								Spr_AFrameTime;

	/**
	 * Starts playback of every listed sound at volume 60 and keeps the returned players, which are
	 * null on failure, for SoundRelease. The Graphics argument is not read.
	 */
	private static void SoundDraw(Graphics g)
	{
		for(int i=0; i<Sound_Count; i++)
		{
			Sound_Player[i] = SoundPlay(Sound_Name[i], Sound_Fmt[i], 60);
		}
	}

	/**
	 * Reads the count SC and the resource names SND<i>. Playback starts as soon as the stage
	 * initializes. The format is taken from the file header in SoundPlay.
	 */
	private static void SoundLoad(String sSect)
	{
		Sound_Count = JYWrapper.INI.GetInt(sSect, "SC");
		if(Sound_Count > 0)
		{
			Sound_Name	= new String[Sound_Count];
			Sound_Player	= new Player[Sound_Count];
			Sound_Fmt	= new String[Sound_Count];

			for(int i=0; i<Sound_Count; i++)
			{
				Sound_Name[i] = JYWrapper.INI.GetStr(sSect, "SND" + i);
			}
		}

		SoundDraw(null);
	}

	/**
	 * Returns null when sound is disabled or when any step throws. The first four bytes select
	 * MIDI ("MThd") or WAV ("RIFF"); any other header keeps the sFmt argument. VolumeControl is
	 * queried after realize(), the state from which a player exposes controls, and the player is
	 * prefetched before it starts.
	 */
	private static Player SoundPlay(String sResName, String sFmt, int iVol)
	{
		Player ret=null;
		if (!JYWrapper.bEnableSound)
			return ret;
		try
		{
			String sEntryName="/"+sResName;
			InputStream is=GLLib.GetResourceAsStream(sEntryName);
			byte[] buf=null;
			buf = GLLib.optimizeISRead(is);
			is.close();
			// 根据文件头识别格式
			String sHeader = "" + (char)buf[0] + (char)buf[1] + (char)buf[2] + (char)buf[3];
			if (sHeader.equals("MThd"))
			{
				sFmt = "audio/midi";
			}
			else if (sHeader.equals("RIFF"))
			{
				sFmt = "audio/x-wav";
			}
			ByteArrayInputStream a_is = new ByteArrayInputStream(buf);
			ret = Manager.createPlayer(a_is, sFmt);
			ret.realize();

			VolumeControl vc = (VolumeControl)ret.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(iVol);
			}

			ret.prefetch();
			ret.start();

			a_is.close();
			a_is = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
		}

		return ret;

	}

	/**
	 * Steps each player down its state chain. Each check reads the state again, so a started
	 * player is stopped, then deallocated, then closed in one pass. Exceptions are caught per
	 * player, so the remaining players are still released.
	 */
	private static void SoundRelease()
	{
		for(int i=0; i<Sound_Count; i++)
		{
			try
			{
				if (Sound_Player[i] != null)
				{
					if (Sound_Player[i].getState() == Player.STARTED)
					{
						Sound_Player[i].stop();
					}

					if (Sound_Player[i].getState() == Player.PREFETCHED)
					{
						Sound_Player[i].deallocate();
					}

					if (Sound_Player[i].getState() == Player.REALIZED)
					{
						Sound_Player[i].close();
					}

					Sound_Player[i] = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Sound_Player = null;
		Sound_Count = 0;
		Sound_Name = null;
	}

	/**
	 * Loads the sprite from the resource. When CNF/CACH is non-zero it builds cached images and
	 * frees the raw data. The loop body runs once, because bLoaded is set at its end.
	 */
	private void SprDirectLoad(zSprite spr, String resname)
	{
		boolean bLoaded=false;

		do
		{
			InputStream is = GLLib.GetResourceAsStream("/"+resname);
			String useBos = JYWrapper.INI.GetStr("CNF", "USEBOS");
			if(useBos!=null)
			{
				if(useBos.equals("0"))
				{

				}
			}
			spr.Load(GLLib.optimizeISRead(is), 0);
			try
			{
				is.close();
			}
			catch(Exception e)
			{
			}

			if(JYWrapper.INI.GetInt("CNF", "CACH")!=0)
			{
				spr.BuildCacheImages(0,0,-1,-1);
				spr.FreeCacheData();
			}
			bLoaded=true;
		}
		while(!bLoaded);

	}

	/**
	 * Fills the screen black only when there are no sprites. Y is always a percentage of the
	 * screen height. On screens wider than 240, X is a percentage of a centred 240-pixel column:
	 * at width 320, iOff is 40, so X = 50 lands at 120 + 40 = 160. Otherwise X is a percentage of
	 * the full width, so X = 50 at width 176 gives 88.
	 */
	private static void SprDraw(Graphics g)
	{
		if(Spr_Count<=0)
		{
			g.setColor(0);
			g.setClip(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
			g.fillRect(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
		}

		if (JYWrapper.SCR_WIDTH > 240)
		{
			int iOff = (JYWrapper.SCR_WIDTH - 240) / 2;

			for(int i=0; i<Spr_Count; i++)
			{
				SprAll[i].PaintAFrame(g, 0, Spr_AFrame[i],
					(Spr_X[i] * 240) / 100 + iOff,
					(JYWrapper.SCR_HEIGHT * Spr_Y[i]) / 100, Spr_Anchor[i]);
			}
		}
		else
		{
			for(int i=0; i<Spr_Count; i++)
			{
				SprAll[i].PaintAFrame(g, 0, Spr_AFrame[i],
					(JYWrapper.SCR_WIDTH * Spr_X[i]) / 100,
					(JYWrapper.SCR_HEIGHT * Spr_Y[i]) / 100, Spr_Anchor[i]);
			}
		}
	}

	/**
	 * Reads the count AC and, for each sprite, keys S<i>, AX<i>, AY<i> and AA<i>. Any exception
	 * ends loading at that point without a report.
	 */
	private static void SprLoad(String sSect)
	{
		try
		{
			Spr_Count = JYWrapper.INI.GetInt(sSect, "AC");
			if(Spr_Count>0)
			{
				SprAll=new zSprite[Spr_Count];
				 Spr_X=new byte[Spr_Count];
				 Spr_Y=new byte[Spr_Count];
				 Spr_Anchor=new byte[Spr_Count];
				 Spr_AFrame=new int[Spr_Count];
				 Spr_AFrameTime=new int[Spr_Count];

				for(int i=0; i<Spr_Count; i++)
				{
					SprAll[i]=new zSprite();
					_self.SprDirectLoad(SprAll[i], JYWrapper.INI.GetStr(sSect, "S"+i));
					Spr_X[i]		= (byte)JYWrapper.INI.GetInt(sSect,"AX"+i);
					Spr_Y[i]		= (byte)JYWrapper.INI.GetInt(sSect,"AY"+i);
					Spr_Anchor[i]	= (byte)JYWrapper.INI.GetInt(sSect,"AA"+i);
				}
			}
		}
		catch(Exception e)
		{

		}
	}
	/**
	 * Calling this twice is harmless, because after the first call the count is 0 and the loop
	 * does not run.
	 */
	private static void SprRelease()
	{
		try
		{
			for(int i=0; i<Spr_Count; i++)
			{
				SprAll[i]=null;
			}
			Spr_Count=0;
			SprAll=null;
			 Spr_X=null;
			 Spr_Y=null;
			 Spr_Anchor=null;
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * 更新精灵动画：帧计时达到当前帧的时长后切换到下一帧，到末尾后回到第0帧
	 */
	private static void SprUpdate(long lTick)
	{
		// The frame timer advances once per call, not by lTick, so frame times count update calls.
		// For example, a frame time of 3 moves to the next frame on every third update. After the
		// last frame, the animation wraps to frame 0.
		for(int i=0; i<Spr_Count; i++)
		{
			int iAFrameTime = SprAll[i].GetAFrameTime(0, Spr_AFrame[i]);
			Spr_AFrameTime[i]++;

			if(Spr_AFrameTime[i] >= iAFrameTime)
			{
				Spr_AFrameTime[i] = 0;
				Spr_AFrame[i]++;
				if(Spr_AFrame[i] >= SprAll[i].GetAFrames(0))
				{
					Spr_AFrame[i] = 0;
				}
			}
		}
	}
	



	/**
	 * Parallel prompt arrays. X is a percentage of the screen width, Y is in pixels, the anchor
	 * holds Graphics flags and the colour is RGB.
	 */
	static String[] Dlg_Prompt;
	static byte[] Dlg_Prompt_X;
	static short[] Dlg_Prompt_Y;
	static byte[] Dlg_Prompt_Anchor;
	static int[] Dlg_Prompt_Color;
	static int Dlg_Prompt_Count;

	/**
	 * When there are entries, draws a white page with a title bar and a softkey bar, each one line
	 * high. While scrolling, it adds a down arrow when more text lies below and an up arrow once
	 * the text has scrolled.
	 */
	private static void PromptDraw(Graphics g)
	{
		int lHeight = m_font.getHeight() + 1;
		if (Dlg_Prompt_Count > 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
			//标题和软键
			g.setColor(TITLE_SOFTKEY_BG_COLOR);
			g.fillRect(0, 0, JYWrapper.SCR_WIDTH, lHeight);
			g.fillRect(0, JYWrapper.SCR_HEIGHT - lHeight, JYWrapper.SCR_WIDTH, lHeight);

			if (s_textOutScreen)
			{
				if (s_textOffsetY > -s_textOffsetYMax)
				{
					FillTriangle(g, true,
						JYWrapper.SCR_WIDTH >> 1, JYWrapper.SCR_HEIGHT - 4,
						(JYWrapper.SCR_WIDTH >> 1) - 6, JYWrapper.SCR_HEIGHT - 10,
						(JYWrapper.SCR_WIDTH >> 1) + 6, JYWrapper.SCR_HEIGHT - 10);
				}

				if (s_textOffsetY < 0)
				{
					FillTriangle(g, true,
						JYWrapper.SCR_WIDTH >> 1, 4,
						(JYWrapper.SCR_WIDTH >> 1) - 6, 10,
						(JYWrapper.SCR_WIDTH >> 1) + 6, 10);
				}
			}
		}

		if (s_textOutScreen)
		{
			// Clips to the area between the bars so scrolled body lines cannot draw over them.
			// EnginePaint resets the clip on every frame.
			g.setClip(0, lHeight, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT - (lHeight << 1));
		}

		for(int i = 0; i < Dlg_Prompt_Count; i++)
		{
			g.setColor(Dlg_Prompt_Color[i]);
			g.setFont( m_font );
			int iY = Dlg_Prompt_Y[i];

			if(i >= s_titleAndSoftStartIndex)
			{
				// The first fixed entry widens the clip again, so the title and softkeys draw on
				// the bars.
				if (s_titleAndSoftStartIndex == i && s_textOutScreen)
				{
					g.setClip(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
				}
			}
			else
			{
				iY += s_textOffsetY;
			}

			g.drawString(Dlg_Prompt[i],
					(Dlg_Prompt_X[i] * JYWrapper.SCR_WIDTH) / 100,
					iY, Dlg_Prompt_Anchor[i]);
		}
	}

	/**
	 * Reads PC and, for each entry, P<i>, PX<i>, PY<i>, A<i> and C<i>.
	 */
	private static void PromptLoad(String sSect)
	{
		Dlg_Prompt_Count = JYWrapper.INI.GetInt(sSect, "PC");
		if(Dlg_Prompt_Count>0)
		{
			Dlg_Prompt=new String[Dlg_Prompt_Count];
			Dlg_Prompt_X=new byte[Dlg_Prompt_Count];
			Dlg_Prompt_Y=new short[Dlg_Prompt_Count];
			Dlg_Prompt_Anchor=new byte[Dlg_Prompt_Count];
			Dlg_Prompt_Color=new int[Dlg_Prompt_Count];
			for(int i=0; i<Dlg_Prompt_Count; i++)
			{
				Dlg_Prompt[i]		= JYWrapper.INI.GetStr(sSect, "P" + i);
				Dlg_Prompt_X[i]		= (byte)JYWrapper.INI.GetInt(sSect, "PX" + i);
				Dlg_Prompt_Y[i]		= (short)JYWrapper.INI.GetInt(sSect, "PY" + i);
				Dlg_Prompt_Anchor[i]= (byte)JYWrapper.INI.GetInt(sSect, "A" + i);

				Dlg_Prompt_Color[i]		= JYWrapper.INI.GetInt(sSect, "C" + i);
			}
		}
	}

	private static void PromptRelease()
	{
		Dlg_Prompt_Count = 0;
		Dlg_Prompt = null;
		Dlg_Prompt_X = null;
		Dlg_Prompt_Y = null;
		Dlg_Prompt_Anchor = null;
		Dlg_Prompt_Color = null;
	}

	/**
	 * Builds the prompt list in order: the wrapped body lines, then the title, OK, cancel and the
	 * third label. Null or empty strings are skipped. Only the title and body decide scrolling.
	 */
	public static void PromptSimple(String sTitle, String sPrompt, String sOk, String sCan, String sCrl)
	{
		s_textOutScreen = false;
		s_titleAndSoftStartIndex = -1;
		s_textOffsetYMax = 0;
		s_textOffsetY = 0;

		int iCount = 0;

		if(sTitle != null && !sTitle.equals(""))
		{
			iCount++;
		}

		String[] sOutStr = null;
		if(sPrompt != null && !sPrompt.equals(""))
		{
			sOutStr = wrapText(sPrompt, JYWrapper.SCR_WIDTH - 5);
			iCount += sOutStr.length;
		}

		// Example: with a font height of 11, a line is 12 pixels. On a 160-pixel screen, 160 - 24
		// = 136 pixels are available. A title plus 12 body lines needs 156, so the text scrolls
		// with a maximum offset of 20.
		int iHeight = (m_font.getHeight() + 1) * iCount;
		int i = JYWrapper.SCR_HEIGHT - ((m_font.getHeight() + 1) << 1);
		if (iHeight > i)
		{
			s_textOutScreen = true;
			s_textOffsetYMax = iHeight - i;
		}

		if(sOk != null && !sOk.equals(""))
		{
			iCount++;
		}
		if(sCan != null && !sCan.equals(""))
		{
			iCount++;
		}
		if(sCrl != null && !sCrl.equals(""))
		{
			iCount++;
		}

		if(iCount != 0)
		{
			// alloc
			String[] sStr = new String[iCount];
			byte[] bX = new byte[iCount];
			short[] sY = new short[iCount];
			byte[] bA = new byte[iCount];
			int[] iC = new int[iCount];

			int iActual = 0;

			if(sPrompt != null && !sPrompt.equals(""))
			{
				int iLastColor = DES_COLOR;
				// i held the available height above; from here on it is the line index.
				for(i = 0; i < sOutStr.length; i++)
				{
					sStr[i] = getColorString(sOutStr[i]);
					// Scrolling text starts one line below the top bar. Text that fits is centred
					// vertically: 3 lines of 12 pixels on a 160-pixel screen start at (160 - 36) /
					// 2 = 62, giving y values of 62, 74 and 86.
					if (s_textOutScreen)
					{
						bX[i] = 50;
						sY[i] = (short)((m_font.getHeight() + 1) * (i + 1));
						bA[i] = Graphics.HCENTER | Graphics.TOP;
					}
					else
					{
						bX[i] = 50;
						sY[i] = (short)((JYWrapper.SCR_HEIGHT -
							(sOutStr.length * (m_font.getHeight() + 1))) / 2 + (m_font.getHeight() + 1) * i);
						bA[i] = Graphics.HCENTER | Graphics.TOP;
					}
					// A line without a colour prefix takes the previous line's colour. The first
					// line defaults to the description colour.
					if (i > 0) iLastColor = iC[i - 1];
					iC[i] = getStringColor(sOutStr[i], iLastColor);
				}
				iActual += sOutStr.length;
			}
			
			// Entries from here on are the title and softkeys, which PromptDraw keeps in place.
			s_titleAndSoftStartIndex = iActual; 

			if(sTitle != null && !sTitle.equals(""))
			{
				// The title's prefix is stripped, but its colour is always TITLE_COLOR.
				sStr[iActual] = getColorString(sTitle);
				bX[iActual] = 0;
				sY[iActual] = 0;
				bA[iActual] = Graphics.LEFT | Graphics.TOP;
				iC[iActual] = TITLE_COLOR;
				iActual++;
			}
			if(sOk != null && !sOk.equals(""))
			{
				sStr[iActual] = getColorString(sOk);
				bX[iActual] = 50;
				// OK is centred in the bottom bar. The cancel label is anchored bottom-left and
				// the third label bottom-right. Each is green unless its prefix picks another
				// colour.
				sY[iActual] = (short)(JYWrapper.SCR_HEIGHT - m_font.getHeight()-1);
				bA[iActual] = Graphics.HCENTER | Graphics.TOP;
				iC[iActual] = getStringColor(sOk, 0x00FF00);
				iActual ++;
			}
			if(sCan != null && !sCan.equals(""))
			{
				sStr[iActual] = getColorString(sCan);
				bX[iActual] = 0;
				sY[iActual] = (short)JYWrapper.SCR_HEIGHT;
				bA[iActual] = Graphics.LEFT | Graphics.BOTTOM;
				iC[iActual] = getStringColor(sCan, 0x00FF00);
				iActual ++;
			}
			if(sCrl != null && !sCrl.equals(""))
			{
				sStr[iActual] = getColorString(sCrl);
				int iW = m_font.charsWidth(sCrl.toCharArray(), 0, sCrl.length());
				bX[iActual] = 100;
				sY[iActual] = (short)JYWrapper.SCR_HEIGHT;
				bA[iActual] = Graphics.RIGHT | Graphics.BOTTOM;
				iC[iActual] = getStringColor(sCrl, 0x00FF00);
				iActual ++;
			}
			// Makes the new list current for PromptDraw.
			PromptChangeCurrent(iCount, sStr, bX, sY, bA, iC);
		}
	}
	

	/**
	 * Scrolls the body by 8 pixels for translated key codes that match the masks. It does nothing
	 * when the text fits on screen.
	 */
	public static void PromptUpdate(int iKey)
	{
		if (s_textOutScreen)
		{
			// 向下滚动的按键
			if ((iKey & 0x4004) != 0)
			{
				if (s_textOffsetY > -s_textOffsetYMax)
				{
					s_textOffsetY -= 8;
				}
			}
			// 向上滚动的按键
			else if ((iKey & 0x102) != 0)
			{
				if (s_textOffsetY < 0)
				{
					s_textOffsetY += 8;
				}
			}
		}
	}

	/**
	 * Copies element by element into fresh arrays, so the caller may reuse its own. Each input
	 * array needs at least iCount entries. A count of 0 or less leaves the old arrays, but nothing
	 * is drawn.
	 */
	public static void PromptChangeCurrent(
		int iCount,
		String[] sStr,
		byte[] bX,
		short[] sY,
		byte[] bA,
		int[] iC)
	{
		Dlg_Prompt_Count = iCount;
		if(Dlg_Prompt_Count > 0)
		{
			Dlg_Prompt = new String[Dlg_Prompt_Count];
			Dlg_Prompt_X = new byte[Dlg_Prompt_Count];
			Dlg_Prompt_Y = new short[Dlg_Prompt_Count];
			Dlg_Prompt_Anchor = new byte[Dlg_Prompt_Count];
			Dlg_Prompt_Color = new int[Dlg_Prompt_Count];
			for(int i=0; i<Dlg_Prompt_Count; i++)
			{
				Dlg_Prompt[i]		= sStr[i];
				Dlg_Prompt_X[i]		= bX[i];
				Dlg_Prompt_Y[i]		= sY[i];
				Dlg_Prompt_Anchor[i]= bA[i];

				Dlg_Prompt_Color[i]		= iC[i];
			}
		}
	}


	/**
	 * Opens the store, creating it if needed, and reads only record 1. Returns null when the store
	 * has no records or when any error occurs.
	 */
	public static byte[] RMSLoadAsBytes(String sName)
	{
		byte[] log = null;
		RecordStore r;
		try
		{
			r=RecordStore.openRecordStore(sName, true);
			if(r.getNumRecords()>0)
			{
				log= r.getRecord(1);
			}
			r.closeRecordStore();
		}
		catch(Exception e)
		{
		}
		return log;
	}
	public static int[] RMSLoadAsInts(String sName)
	{
		byte[] log=RMSLoadAsBytes(sName);
		return log!=null ? BytesToInts(log) : null;
	}
	/**
	 * Overwrites record 1 when the store has records, otherwise adds the first record, which a new
	 * store numbers 1. Errors are ignored.
	 */
	public static void RMSSave(String sName,int[] d)
	{
		byte[]data=IntsToBytes(d);
		RecordStore r;
		try
		{
			r=RecordStore.openRecordStore(sName, true);
			if(r.getNumRecords()>0)
			{
				r.setRecord(1, data, 0, data.length);
			}
			else
			{
				r.addRecord(data, 0, data.length);
			}
			r.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * 清空执行结果
	 */
	public static void ResetIntResult()
	{
		if(StageIntResult!=null)
		{
			// Clears exactly MAX_RESULT_COUNT slots, which matches the array's initial length.
			for(int i=0; i<MAX_RESULT_COUNT; i++)
			{
				StageIntResult[i] = 0;
			}
		}
	}

	/**
	 * 保存第iIdx个整数结果
	 */
	public static void SetIntResult(int iIdx, int iValue)
	{
		// Allocates lazily. iIdx must be below MAX_RESULT_COUNT.
		if (StageIntResult == null)
		{
			StageIntResult = new int[MAX_RESULT_COUNT];
		}
		StageIntResult[iIdx] = iValue;
	}
	private static void SetStrResult(int iIdx, String sValue)
	{
		if (StageStrResult==null)
		{
			StageStrResult = new String[MAX_RESULT_COUNT];
		}
		StageStrResult[iIdx] = sValue;
	}

	/**
	 * The INI data must already be loaded, because the BEG section's BGCOLOR is read here. The
	 * pool size is set to 0.
	 */
	public APICanvas(MIDlet ma)
	{
		super();
		APICanvas._self=this;
		setFullScreenMode(true);
		JYWrapper.SCR_WIDTH=GLLib.GetScreenWidth();
		JYWrapper.SCR_HEIGHT=GLLib.GetScreenHeight();
		zGlobal.SetupDefaultKey();
		//Pools
		PoolInit(0);
		PayWrapper.Init();
		m_bgColor = JYWrapper.INI.GetHexInt("BEG", "BGCOLOR");
	}

	/**
	 * Setting bRunning to false ends run(), which exits the MIDlet. bSleeping makes the loop sleep
	 * in 100 ms steps with no painting or updating. A LastTick of 0 marks the first active frame.
	 */
	public boolean bRunning=true;
	public boolean bSleeping=false;
	public long LastTick=0, CurTick=0;
	/**
	 * The first paint reads the screen size again, because full-screen mode can change it after
	 * the constructor.
	 */
	public boolean bGetTrueScreenSize=false;

	public void hideNotify()
	{

	}
	/**
	 * Wakes the loop. Hiding the canvas does not put it to sleep.
	 */
	public void showNotify()
	{
		bSleeping=false;
	}
	@Override
	public void keyPressed(int iKey)
	{
		// Raw codes are queued here and translated only when an update method takes them from the
		// queue.
		PutMsg(iKey);
	}
	@Override
	protected void paint(Graphics g)
	{
		if (APICanvas.s_g == null)
		{
			APICanvas.s_g = g;
		}

		if (!bGetTrueScreenSize)
		{
			bGetTrueScreenSize = true;
			JYWrapper.SCR_WIDTH = GLLib.GetScreenWidth();
			JYWrapper.SCR_HEIGHT = GLLib.GetScreenHeight();
		}

		if(bRunning)
		{
			EnginePaint(g);
		}

	}

	/**
	 * Drawing order sets the layers: background, type-specific content, sprites, then prompts on
	 * top. SprDraw paints black and PromptDraw paints white over the background when they apply.
	 */
	public void EnginePaint(Graphics g)
	{
		//还原画面状态
		g.setColor(m_bgColor);
		g.setClip(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
		g.fillRect(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);

		//绘制不同主体
		switch(StageIntParam[0])
		{
			case STAGE_TYPE_LOGO:
				EnginePaint_Logo(g);
				break;
			case STAGE_TYPE_DIALOG:
				EnginePaint_Dialog(g);
				break;
			case STAGE_TYPE_PAY:
				EnginePaint_Pay(g);
				break;
		}
		//绘制精灵
		SprDraw(g);
		//绘制提示对话框
		PromptDraw(g);
	}
	/**
	 * Counts down slot 1 by the elapsed milliseconds. With D = 2000 and 100 ms updates, the next
	 * stage starts after about 20 updates.
	 */
	public void EngineUpdate_Logo(long lTick)
	{
		StageIntParam[1] -= lTick;
		if (StageIntParam[1] <= 0)
		{
			StageNext();
		}
		else
		{
			//精灵动作
			SprUpdate(lTick);
		}
	}
	/**
	 * Handles one queued key per update. A mapped result of 0 or more is stored in slot 0 and
	 * advances the stage. Unmapped keys are dropped.
	 */
	public void EngineUpdate_Dialog(long lTick)
	{
		
		int msg;
		boolean bChange=false;

		msg=GetMsg();

		if(msg!=0)
		{
			int iResult=KeyResultGet(zGlobal.TranslateKeyCode(msg));
			if(iResult>=0)
			{
				SetIntResult(0, iResult);

				if (!CurrentStageName.equals("SOF"))
				{
					// In MOREGAME, result 1 makes the end of the chain exit the MIDlet; any other
					// result returns to the game. In EXIT, any result other than 1 clears the URL
					// that run() would visit.
					if (CurrentStageName.equals("MOREGAME"))
					{
						if (iResult == 1)
						{
							StageEndAction = STAGE_END_ACTION_EXIT;
						}
						else
						{
							StageEndAction = STAGE_END_ACTION_RETURN_GAME;
						}
					}
					else
					{
						if (CurrentStageName.equals("EXIT"))
						{
							if (iResult != 1)
							{
								StageEndURL = null;
							}
						}
					}
				}

				bChange=true;
			}

			if (bChange)
			{
				//切换到下一个状态
				StageNext();
			}
		
		}
		//精灵动作
		SprUpdate(lTick);
	
	}
	/**
	 * Creates and starts the payment once. On completion it runs doAction with the results, then
	 * either shows ReturnCanvas and finalizes the stage, or moves to the next stage.
	 */
	public void EngineUpdate_Pay(long lTick)
	{
		if (pay == null)
		{
			pay = new PayWrapper(Pay_Idx);
		}

		if (!pay.isRunning() && !pay.isComplete())
		{
			pay.Start();
		}

		if (pay.isComplete())
		{
			PayWrapper.doAction(GetIntResult());
			if (ReturnCanvas != null)
			{
				Display.getDisplay(JYWrapper._self).setCurrent(ReturnCanvas);
				StageFinal(CurrentStageName);
			}
			else
			{
				StageNext();
			}
			return;
		}
		
		int msg;
		msg=GetMsg();
		// While a payment is running, keys also scroll the prompt. Unlike dialogs, only results
		// greater than 0 are stored and passed on through NotifyKey.
		if (msg != 0)
		{
			if (pay.isRunning())
			{
				PromptUpdate(zGlobal.TranslateKeyCode(msg));
			}
		
			int iResult=KeyResultGet(zGlobal.TranslateKeyCode(msg));
			if(iResult>0)
			{
				SetIntResult(0, iResult);
				pay.NotifyKey();
			}
		}
	}
	/**
	 * With no current stage, StageNext starts the chain at BEG.
	 */
	public void EngineUpdate(long lTick)
	{
		if(CurrentStageName==null)
		{
			StageNext();
		}
		else
		{
			//不同主体
			switch(StageIntParam[0])
			{
				case STAGE_TYPE_LOGO:
					EngineUpdate_Logo(lTick);
					break;
				case STAGE_TYPE_DIALOG:
					EngineUpdate_Dialog(lTick);
					break;
				case STAGE_TYPE_PAY:
					EngineUpdate_Pay(lTick);
					break;
			}
		}
	}
	/**
	 * 消息队列的处理方式：最简单的FIFO算法（后进者于尾队列里排队，先进者从头队列被取出），
	 * 如果队列封满，则新进者被忽略
	 */
	protected int GetMsg()
	{
		int msg=MsgQueue[MQ_Head];
		if(MsgQueue[MQ_Head]!=0)
		{
			MsgQueue[MQ_Head]=0;
			MQ_Head++;
			if(MQ_Head>=MAX_MSGQUEUE)
			{
				MQ_Head=0;
			}
		}
		return msg;
	}
	/**
	 * The queue is full when the tail slot is still occupied, and the new key is then dropped.
	 * With 16 keys queued and none read, the 17th is lost.
	 */
	protected void PutMsg(int msg)
	{
		if(MsgQueue[MQ_Tail]==0)
		{
			MsgQueue[MQ_Tail]=msg;
			MQ_Tail++;
			if(MQ_Tail>=MAX_MSGQUEUE)
			{
				MQ_Tail=0;
			}
		}
	}

	private void StageInit_Logo(String sSectName)
	{
		StageIntParam[1] = JYWrapper.INI.GetInt(sSectName, "D");
	}
	private void StageInit_Dialog(String sSectName)
	{
		//键与结果的检测表
		KeyResultLoad(sSectName);

	}
	private void StageInit_Pay(String sSectName)
	{
		//键与结果的检测表
		KeyResultLoad(sSectName);
		Pay_OPCode = JYWrapper.INI.GetStr(sSectName, "OP");
		Pay_ItemID = JYWrapper.INI.GetStr(sSectName, "ID");
		Pay_Points = JYWrapper.INI.GetInt(sSectName, "PT");
	}

	/**
	 * StageFinal releases prompts and sprites again afterwards, which has no further effect.
	 */
	private void StageFinal_Logo(String sSectName)
	{
		PromptRelease();
		SprRelease();
	}
	private void StageFinal_Dialog(String sSectName)
	{
		KeyResultRelease();
	}
	private void StageFinal_Pay(String sSectName)
	{
		KeyResultRelease();
		pay = null;
		PaySectionName = null;
	}

	/**
	 * 时间轴各项的初始化
	 * @param sSectName
	 * @return
	 */
	public int StageInit(String sSectName)
	{
		StageIntParam[0]=0;
		if(sSectName==null || JYWrapper.INI.GetSection(sSectName)==null)
		{
			switch(StageEndAction)
			{
				case STAGE_END_ACTION_RETURN_GAME:
					_self.bSleeping = true;

					if (ReturnCanvas != null)
					{
						_self.bSleeping = true;
						_self.StageFinal(CurrentStageName);
						ReturnCanvas = null;
						CurrentStageName = null;					
						repaint();
						serviceRepaints();
						JYWrapper._self.StartGame();
					}
					else
					{
						JYWrapper._self.StartGame();
					}

					_self.repaint();
					_self.serviceRepaints();
					s_g.setColor(0x000000);
					s_g.fillRect(0, 0, JYWrapper.SCR_WIDTH, JYWrapper.SCR_HEIGHT);
					break;
				case STAGE_END_ACTION_EXIT:
					bRunning=false;
					break;
			}
		}
		else
		{
			//所有的结果值都复位
			ResetIntResult();

			StageIntParam[0] = JYWrapper.INI.GetInt(sSectName, "T");
			SprLoad(sSectName);
			PromptLoad(sSectName);
			SoundLoad(sSectName);

			//不同的时间轴类型
			switch(StageIntParam[0])
			{
				case STAGE_TYPE_LOGO:
					StageInit_Logo(sSectName);
					break;
				case STAGE_TYPE_DIALOG:
					StageInit_Dialog(sSectName);
					break;
				case STAGE_TYPE_PAY:
					StageInit_Pay(sSectName);
					break;
			}
		}
		return 0;
	}

	/**
	 * Entry point from the game: shows this canvas, wakes the loop and pauses the game. A null
	 * nextURL keeps any URL set earlier.
	 */
	public static void StartStage(Canvas ret, String sStage, int endAction, String nextURL)
	{
		ReturnCanvas = ret;
		StageEndAction = endAction;
		_self.StageInit(CurrentStageName = sStage);
		if (nextURL != null)
		{
			StageEndURL = nextURL;
		}
		Display.getDisplay(JYWrapper._self).setCurrent(_self);
		_self.bSleeping = false;
		JYWrapper._self.PauseGame();

	}
	/**
	 * Index 3, for example, runs section "PAY3". ReturnCanvas is null again when this returns, so
	 * unless something sets it later, a completed payment continues through StageNext.
	 */
	public static void StartPay(Canvas ret, int idx)
	{
		ReturnCanvas = ret;
		Pay_Idx = idx;
		PaySectionName = "PAY" + Pay_Idx;
		_self.StageInit(CurrentStageName = PaySectionName);
		Display.getDisplay(JYWrapper._self).setCurrent(_self);
		_self.bSleeping = false;
		JYWrapper._self.PauseGame();		
		ReturnCanvas = null;
	}

	/**
	 * Yields until the current stage name differs from stageSect, and returns at once if it
	 * already does. This must not be called on the thread running run(), because that thread is
	 * the only one that advances stages.
	 */
	public static void Wait(String stageSect)
	{
		while (CurrentStageName != null && CurrentStageName.equals(stageSect))
		{
			Thread.yield();
		}
	}

	/**
	 * Runs the type-specific cleanup, then clears the stage name and releases sprites, prompts and
	 * sounds. The type in StageIntParam[0] is cleared only by the next StageInit.
	 */
	public int StageFinal(String sSectName)
	{
		switch(StageIntParam[0])
		{
			case STAGE_TYPE_LOGO:
				StageFinal_Logo(sSectName);
				break;
			case STAGE_TYPE_DIALOG:
				StageFinal_Dialog(sSectName);
				break;
			case STAGE_TYPE_PAY:
				StageFinal_Pay(sSectName);
				break;
		}

		CurrentStageName = null;
		SprRelease();
		PromptRelease();
		SoundRelease();
		return 0;
	}

	/**
	 * Background colour for EnginePaint, taken from each section's BGCOLOR.
	 */
	private int m_bgColor = 0x000000;
	public void StageNext()
	{
		if(CurrentStageName!=null)
		{
			// The next name is read before StageFinal, because StageFinal nulls CurrentStageName.
			String sNext=JYWrapper.INI.GetStr(CurrentStageName, "N");
			StageFinal(CurrentStageName);
			CurrentStageName = sNext;
			m_bgColor = JYWrapper.INI.GetHexInt(CurrentStageName, "BGCOLOR");
		}
		else
		{
			CurrentStageName = "BEG";
		}
		StageInit(CurrentStageName);
	}

	@Override
	protected void pointerPressed(int x, int y)
	{
		// Taps scroll only inside a band from a quarter of the width to 9/16 of it; at width 240
		// that is x from 60 to 135. The bottom two font heights scroll down and the top two scroll
		// up, in steps of 8.
		if (s_textOutScreen &&
			x >= (JYWrapper.SCR_WIDTH >> 2) && x <= (JYWrapper.SCR_WIDTH >> 1) + (JYWrapper.SCR_WIDTH >> 4))
		{
			if (y >= JYWrapper.SCR_HEIGHT - (m_font.getHeight() << 1))
			{
				if (s_textOffsetY > -s_textOffsetYMax)
				{
					s_textOffsetY -= 8;
				}
			}
			else if (y <= (m_font.getHeight() << 1))
			{
				if (s_textOffsetY < 0)
				{
					s_textOffsetY += 8;
				}
			}
		}
	}
	
	@Override
	protected void pointerReleased(int x, int y){
	  // Uses 50-pixel corner squares with strict bounds, so x = 0 and y = sizeY fall outside them.
	  int sizeX = zGame.GetScreenWidth();
	  int sizeY = zGame.GetScreenHeight();
	
	  int range = 50;
	
	  // 左下角/右下角分别模拟左/右软键
	  if(x> 0 && x<range && y>(sizeY-range) && y<sizeY){
	    keyPressed(-6);
	  }else if(x>(sizeX-range) && x<(sizeX) && y>(sizeY-range) && y<sizeY){
	    keyPressed(-7);
	  }
	}

	/**
	 * 线程的执行方法，它是引擎类的心跳和舵手
	 */
	public void run()
	{
		// Keeps updates at least 100 ms apart. A gap of 30 sleeps 70 ms but still passes 30 to
		// EngineUpdate, and the 70 ms shows up in the next gap. Gaps are capped at 200, so a long
		// stall cannot cut a logo short.
		try
		{
			while(bRunning)
			{
				if(bSleeping)
				{
					Thread.sleep(100);
				}
				else
				{
					CurTick=System.currentTimeMillis();
					if(LastTick==0)
					{
						LastTick=CurTick;
					}
					int iGap = (int)(CurTick-LastTick);
					LastTick = CurTick;
		
					if(iGap>200)
					{
						iGap=200;
					}
					else if(iGap<100)
					{
						Thread.sleep(100-iGap);
					}

					// The synchronous repaint runs before the update, so each frame shows the
					// state left by the previous update.
					this.repaint();
					this.serviceRepaints();
					
					EngineUpdate(iGap);
				}
			}
			// After a normal end, the loop visits StageEndURL if one is set, then destroys the
			// MIDlet. An exception inside the loop destroys the MIDlet without visiting the URL.
			if(StageEndURL!=null)
			{
				try
				{
					JYWrapper._self.platformRequest(StageEndURL);
				}
				catch(Exception e)
				{

				}
			}
			JYWrapper._self.destroyApp(true);
			JYWrapper._self.notifyDestroyed();
		}
		catch (Exception ex)
		{
			JYWrapper._self.destroyApp(true);
			JYWrapper._self.notifyDestroyed();
		}

	}

}
