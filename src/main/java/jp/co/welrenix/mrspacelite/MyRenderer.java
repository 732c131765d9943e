/*
 * Runs a fixed 480x800 touch game as a GLSurfaceView renderer in which each frame is one step of a
 * scene state machine. onDrawFrame first latches the touch and back input left in the *_tmp
 * fields, then calls func to advance the scene named by si_scn, then calls draw to render the
 * layer named by si_lyr through Graphics. Almost all scene state lives in the shared givar array,
 * whose slot meanings change from scene to scene, alongside kabe, tiri, ase, ten and the name
 * arrays. setScene resets the slots a scene needs and builds its text textures. save and load
 * write and read the same fields in the same order, while rank_t and link make blocking HTTP calls
 * from inside func, so the frame waits for them.
 */
package jp.co.welrenix.mrspacelite;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Touch-point tables with KEYMAX rows of {state, x, y}: onDrawFrame copies key_tmp into
	 * key_tbl once per frame and zeroes key_tmp, and moves key_cnt into key_cnt2 before restarting
	 * it at zero. SCN_G_MAIN reads only the first key_cnt2 rows of key_tbl, treating state 1 with
	 * y at or below 695 as a press on the bottom strip.
	 */
	static final int KEYMAX=10;
	int key_cnt2;
	int key_cnt;
	int key_tbl[][]=new int[KEYMAX][3];
	int key_tmp[][]=new int[KEYMAX][3];
	/**
	 * Queue of pending column moves, where 1 means left, 2 means right and 0 marks a free slot.
	 * SCN_G_MAIN appends after the first zero, jiki pops from index 0 by shifting the rest down,
	 * and the queue silently drops presses once all 10 slots are full.
	 */
	int key_buf[]=new int[10];
	Context context;
	Graphics g;
	Graphics3D g3d;
	Random random=new Random(System.currentTimeMillis());
	/**
	 * The 16 text slots are built by createText. The string and size are kept next to each texture
	 * because save writes them and load rebuilds the textures from them.
	 */
	Texture text_tex[]=new Texture[16];
	String text_str[]=new String[16];
	int text_size[]=new int[16];
	int ondraw_cnt;
	int fps_cnt;
	long fps_time;
	/**
	 * si_x and si_y are touch coordinates compared directly against the 480x800 layout rectangles
	 * in bt. si_scn selects the logic in func and si_lyr selects the drawing in draw; setScene
	 * always sets both together and keeps the previous pair in the *_p fields.
	 */
	int si_x,si_y,si_scn,si_lyr,si_menu,si_cnt,si_w,si_h;
	int si_x_p,si_y_p,si_scn_p,si_lyr_p;
	int si_x_tmp,si_y_tmp;
	/**
	 * si_touch stays 1 while a finger is down, si_down and si_up are set for only the frame of the
	 * press or release, and si_back for only the frame of a back press. The *_tmp twins are
	 * written between frames and consumed in onDrawFrame.
	 */
	int si_touch,si_down,si_up,si_back;
	int si_down_tmp,si_up_tmp,si_back_tmp,si_menu_tmp;
	int si_x_down,si_y_down,si_x_down_tmp,si_y_down_tmp;
	/**
	 * Control mode 0..3, chosen by the first four option buttons. Mode 1 moves by tapping a target
	 * column; the other modes use two 124-pixel zones on the bottom strip, placed at x 0 and 356
	 * for mode 0, 0 and 124 for mode 2, and 232 and 356 for mode 3.
	 */
	int sousa;
	/**
	 * Slots 0..2 hold the three best counters, kept highest first, and slot 3 holds the latest
	 * run's counter. Slot 4 is reset to 0 by saveinit and by a successful upload, and in
	 * SCN_M_K1/K2 button 19 takes touches only while it is nonzero.
	 */
	int ten[]=new int[5];
	/**
	 * Letterboxed viewport computed on the first frame of SCN_I_MAIN, so the 480x800 layout keeps
	 * its aspect ratio on any surface size.
	 */
	int view_x,view_y,view_w,view_h;
	/**
	 * Per name slot: name_e is an index into name_str, name_c is the reel offset in pixels at 54
	 * per character, and name_v is the fling velocity applied each frame until it decays to zero.
	 */
	int name_e[]=new int[5];
	int name_c[]=new int[5];
	int name_v[]=new int[5];
	/**
	 * Two ranking tables filled by rank_t, each with 100 rows of one score and five name_str
	 * indices; get_rank holds the rank returned by an upload for each table.
	 */
	int get_rank[]=new int[2];
	int get_score[][][]=new int[2][100][1];
	int get_name[][][]=new int[2][100][5];
	/**
	 * load_flag stays true for the whole of load so that any save triggered while state is half
	 * restored returns at once.
	 */
	boolean load_flag;
	boolean save_flag;
	/**
	 * When koukoku is 1, the in-game menu button tests bt[29] instead of bt[13], and the SCN_M_K7
	 * header, buttons and list all move down by 74 pixels.
	 */
	static int koukoku=1;

	/**
	 * load accepts files whose first int is SAVE_VER or 1; any other version resets to defaults.
	 */
	static final int SAVE_VER=2;
	
	/**
	 * Scene ids. The hundreds digit groups them: save skips every scene whose si_scn/100 is 0, and
	 * load sends every id from SCN_M_K1 upward back to the title.
	 */
	static final int SCN_I_MAIN=0;
	static final int SCN_I_LOAD=10;
	static final int SCN_T_MAIN=100;
	static final int SCN_T_OPT=110;
	static final int SCN_G_MAIN=200;
	static final int SCN_G_OPT=210;
	static final int SCN_TAIKEN=250;
	static final int SCN_M_K1=300;
	static final int SCN_M_K2=301;
	static final int SCN_M_K3=302;
	static final int SCN_M_K4=303;
	static final int SCN_M_K5=304;
	static final int SCN_M_K6=305;
	static final int SCN_M_K7=307;

	/**
	 * Ten ints per stage, read as sdat[givar[15]*10+k]. k=0 is the maximum random row height,
	 * k=1..2 the minimum and maximum crack count, k=3..4 the minimum and maximum crack depth, k=5
	 * the gap that sets givar[30]=560-value, k=6 the step-5 countdown, k=7 the per-mille growth of
	 * the step-6 speed, k=8 the step-7 shake length and k=9 the number of particles. Stage 0, for
	 * example, gives flat rows, one crack 68 deep, a gap of 240, a countdown of 166 and 2
	 * particles. The stage count is sdat.length/10.
	 */
	int sdat[]=new int[]{
		0,1,
		
		1,68,
		68,240,
		166,150,
		30,2,
		
		8,1,
		1,59,
		68,240,
		65,200,
		30,4,
		
		9,1,
		2,45,
		60,240,
		65,220,
		27,3,
		
		30,1,
		2,45,
		59,240,
		60,240,
		27,5,
		
		12,2,
		2,45,
		57,240,
		55,260,
		26,3,
		
		27,1,
		2,45,
		56,240,
		50,280,
		25,2,
		
		45,2,
		2,45,
		54,240,
		48,300,
		24,8,
		
		17,2,
		2,36,
		53,240,
		46,320,
		23,3,
		
		12,2,
		3,27,
		38,240,
		44,340,
		22,8,
		
		20,1,
		2,36,
		50,240,
		42,360,
		21,5,
		
		36,2,
		2,45,
		48,240,
		41,380,
		20,4,
		
		42,2,
		2,39,
		47,240,
		40,400,
		20,7,
		
		60,3,
		3,60,
		68,240,
		39,420,
		20,8,
		
		8,1,
		2,27,
		27,240,
		38,440,
		20,3,
		
		27,2,
		2,36,
		45,240,
		37,460,
		20,8,
		
		38,2,
		2,45,
		68,240,
		36,480,
		19,5,
		
		15,1,
		2,36,
		45,240,
		35,500,
		19,9,
		
		32,2,
		2,45,
		68,240,
		35,520,
		18,5,
		
		45,2,
		2,36,
		45,240,
		34,540,
		18,2,
		
		57,2,
		2,45,
		53,240,
		34,560,
		17,4,
		
		15,1,
		1,27,
		38,240,
		33,580,
		17,3,
		
		23,2,
		2,36,
		51,242,
		33,600,
		16,5,
		
		39,2,
		2,45,
		60,243,
		32,700,
		15,3,
		
		36,2,
		2,36,
		45,245,
		32,800,
		14,2,
		
		8,1,
		2,27,
		36,246,
		31,1000,
		13,8,
		
		38,2,
		2,36,
		45,248,
		31,1500,
		12,3,
		
		45,2,
		2,36,
		68,249,
		30,2000,
		11,8,
		
		30,1,
		1,36,
		45,251,
		30,2500,
		10,5,
		
		42,2,
		2,39,
		48,252,
		29,3000,
		9,8,
		
		32,2,
		2,36,
		45,254,
		29,3000,
		9,7,
		
		38,2,
		2,42,
		51,255,
		29,3000,
		8,8,
		
		15,2,
		2,27,
		36,257,
		28,3000,
		8,3,
		
		38,1,
		2,36,
		51,263,
		28,3000,
		7,8,
		
		18,2,
		3,36,
		48,270,
		28,3000,
		6,5,
		
		15,2,
		2,27,
		42,278,
		28,3000,
		5,9,
		
		30,2,
		3,36,
		45,285,
		28,3000,
		4,5,
		
		8,2,
		3,27,
		39,293,
		28,3000,
		4,8,
		
		36,2,
		3,36,
		45,300,
		28,3000,
		4,8,
		
		23,1,
		1,36,
		36,300,
		26,3000,
		40,2,
		
		23,1,
		1,36,
		36,300,
		26,3000,
		9,2,
		
		23,1,
		1,36,
		36,300,
		26,3000,
		9,2,
	};

	static final int IS_BGM=1;
	static final int IS_SE=2;
	static final int IS_LOOP=4;
	/**
	 * Flags for each sound index. Indices 0 and 1 are looping music played through MediaPlayer,
	 * and every other index is an effect played through SoundPool.
	 */
	static final int snd_ele[]={
		IS_BGM+IS_LOOP,IS_BGM+IS_LOOP,
		IS_SE,IS_SE,IS_SE,IS_SE,IS_SE,
		IS_SE,IS_SE,IS_SE,IS_SE,IS_SE,
		IS_SE,IS_SE,IS_SE,IS_SE,IS_SE,
		IS_SE,IS_SE,IS_SE,IS_SE,
	};

	/**
	 * Volumes run from 1 to VOL_MAX and are divided by VOL_MAX to give the 0..1 float the players
	 * take.
	 */
	static final int VOL_MAX=15;
	/**
	 * snd_play_bgm is the music now playing, or -1. snd_bak_bgm keeps the last music even when it
	 * is muted or stopped with bak set, so unmuting in SCN_G_OPT can restart it.
	 */
	int snd_bak_bgm;
	int snd_play_bgm;
	int snd_vol_bgm;
	int snd_vol_se;
	int snd_mute_bgm;
	int snd_mute_se;
	/**
	 * stream_id holds the last SoundPool stream for each sound index, with 0 meaning none. snd
	 * holds the SoundPool sample ids and snd_list the raw resource ids, all indexed like snd_ele.
	 */
	int stream_id[];
	MediaPlayer mp;
	SoundPool sp;
	static int snd_list[];
	int snd[];

	/**
	 * General scene slots. During play, [2] is the horizontal scroll, [3] and [4] are the y
	 * positions of the upper and lower kabe rows, [5] is the speed times 1000, [6] is the cover
	 * phase driven by kiri_s, [7] is a step timer, [13] is the step, [14] is the counter shown on
	 * screen, [15] is the stage and [18] to [23] hold the character state for jiki and p_kaku.
	 */
	int givar[]=new int[50];
	/**
	 * Rows 0 (upper) and 1 (lower) hold heights 0..90 for columns 0..9, then in columns 10 and 11
	 * the texture source x and y, and in column 12 the img index. Row 2 holds the crack depth for
	 * each column, where 0 means no crack.
	 */
	int kabe[][]=new int[3][13];
	/**
	 * Particles stored as {kind 1..4, x, y, fall speed}, with kind 0 marking a free slot. Each
	 * frame adds the speed to y, and a particle is freed once y reaches 800.
	 */
	int tiri[][]=new int[30][4];
	/**
	 * Sprites stored as {pattern 1..2, x, y, frame}, with pattern 0 marking a free slot. The frame
	 * advances once per game frame and the slot is freed after six frames.
	 */
	int ase[][]=new int[10][4];
	/**
	 * Button rectangles {x, y, w, h} in layout pixels. Every hit test is half-open, so a touch at
	 * x+w or y+h misses.
	 */
	static final int bt[][]=new int[][]{
			{94,528,292,68},		// 0
			{94,596,292,68},
			{94,664,292,68},
			{404,714,74,74},
			{26,125,214,68},
			{240,125,214,68},	// 5
			{26,201,214,68},
			{240,201,214,68},
			{64,340,143,68},
			{64,428,143,68},
			{94,528,292,68},	// 10
			{94,596,292,68},
			{94,664,292,68},
			{0,0,124,74},
			{29,401,210,74},
			{241,401,210,74},	// 15
			{94,528,292,68},
			{94,596,292,68},
			{94,664,292,68},
			{94,528,292,68},
			{94,596,292,68},	// 20
			{94,664,292,68},
			{19,663,214,68},
			{247,663,214,68},
			{-9,258,129,74},		// 24
			{360,258,129,74},
			{-9,20,129,74},		// 26
			{360,20,129,74},
			{2,714,74,74},		// 28
			{0,62,124,86},
	};
	/**
	 * kiri_s walks this table downward from index length-1 to 1 during the shake phase and adds
	 * each value to both rows.
	 */
	static final int yure_t[]=new int[]{
		0,-1,1,-2,2,-3,-3,3,3,-6,-6,6,6,
	};
	/**
	 * In step 5 the upper row sits at givar[30] minus this entry, indexed by the falling countdown
	 * and clamped to the last index while the countdown is still larger than the table.
	 */
	static final int yure_t2[]=new int[]{
		0,3,6,3,0,3,6,3,0,3,6,3,0,1,2,1,0,1,2,1,0,1,2,1,0,
	};
	/**
	 * Added to both rows in steps 7 and 9 as givar[7] counts up. Past the end the index stays on
	 * the final 0, so the rows settle.
	 */
	static final int yure_t3[]=new int[]{
		6,6,-6,-6,3,3,-3,-3,2,-2,1,-1,0,
	};
	/**
	 * Starting scroll for each landing column. Because each row of k_t3 sums to k_t2, every column
	 * ends at scroll 24: column 0 starts at 312, adds 192 and gives 504 mod 480 = 24, while column
	 * 9 starts at 264, adds -240 and gives 24.
	 */
	static final int k_t1[]=new int[]{
			312,360,408,456,24,72,120,168,216,264
	};
	/**
	 * Total scroll applied to each column during step 4. kabe_s also uses it to narrow the texture
	 * x range so that the shifted source stays inside the image.
	 */
	static final int k_t2[]=new int[]{
			192,144,96,48,0,-48,-96,-144,-192,-240
	};
	/**
	 * Per-frame scroll steps for step 4, one row per column. The index is clamped to the final 0,
	 * so once a row is used up the scroll stops moving.
	 */
	static final int k_t3[][]=new int[][]{
			{39,36,30,24,20,16,12,8,4,2,1,0},
			{26,24,24,20,16,12,9,6,4,2,1,0},
			{17,14,13,12,11,9,7,6,4,2,1,0},
			{7,6,5,5,5,5,5,4,3,2,1,0},
			{0,0,0,0,0,0,0,0,0,0,0,0},
			{-7,-6,-5,-5,-5,-5,-5,-4,-3,-2,-1,0},
			{-17,-14,-13,-12,-11,-9,-7,-6,-4,-2,-1,0},
			{-26,-24,-24,-20,-16,-12,-9,-6,-4,-2,-1,0},
			{-39,-36,-30,-24,-20,-16,-12,-8,-4,-2,-1,0},
			{-47,-44,-42,-34,-26,-19,-13,-8,-4,-2,-1,0},
	};
	/**
	 * Step sizes for moving the rows apart and together. kabe_s pushes them off screen with
	 * growing steps, and step 4 brings them back by choosing the largest step that does not pass
	 * 560.
	 */
	static final int k_t4[]=new int[]{
			1,2,5,10,20,40,
	};
	/**
	 * Per-frame fall distances for character state 7, indexed by its timer and clamped to the
	 * final 45.
	 */
	static final int p_t1[]=new int[]{
		0,0,0,0,1,1,2,3,4,5,10,20,30,45,
	};
	/**
	 * Per-frame rise distances for character state 5. The timer is incremented before it is read,
	 * so the first move uses index 1.
	 */
	static final int p_t2[]=new int[]{
		0,50,35,20,10,5,4,3,2,1,
	};
	/**
	 * Frame indices for pattern 23, cycled by the timer. Values of 21 and above are drawn flipped
	 * after 21 is subtracted.
	 */
	static final int p_t3[]=new int[]{
		20,19,18,17,16,15,14,13,12,11,
		10,9,8,7,6,5,4,3,2,1,
		0,
		1,2,3,4,5,6,7,8,9,10,
		11,12,13,14,15,16,17,18,19,20,
		40,39,38,37,36,35,34,33,32,31,
		30,29,28,27,26,25,24,23,22,21,
		22,23,24,25,26,27,28,29,30,31,
		32,33,34,35,36,37,38,39,40,
	};
	/**
	 * Vertical bounce offsets for the stage-0 caption, indexed by t%16.
	 */
	static final int k_moji[]=new int[]{
		0,16,16,10,6,3,1,0,0,0,0,0,0,0,0,0,
	};
	// three values per sweat pattern: x offset 1, x offset 2, y offset
	static final int ase_t[]=new int[]{
		-16,29,-2,
		-12,33,4,
		-14,31,10,
		-15,41,16,
	};

	/**
	 * The 38 selectable characters: index 0 is a blank, 1..26 are letters, 27..36 are digits and
	 * 37 is a period. These match the indices convChar returns.
	 */
	static final String name_str[]={
		" ","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z",
		"0","1","2","3","4","5","6","7","8","9",".",
	};
	/**
	 * The same characters as name_str except that index 0 is '+', which form-style query decoding
	 * reads as a space. It is used only to build the uploaded name.
	 */
	static final String name_str2[]={
		"+","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z",
		"0","1","2","3","4","5","6","7","8","9",".",
	};
	/**
	 * Maps a character index to a cell in a 13-wide glyph sheet, with column cell%13 and row
	 * cell/13. For example, index 1 maps to 13, which is column 0, row 1.
	 */
	static final int narabi[]={
		10,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,0,
		1,2,3,4,5,6,7,8,9,39,
	};

	/**
	 * Clears the state column of both touch tables so that no stale press is read before the first
	 * latch.
	 */
	MyRenderer(Context ct)
	{
		context=ct;
		for(int i=0;i<KEYMAX;i++)
		{
			key_tbl[i][0]=0;
			key_tmp[i][0]=0;
		}
		key_cnt=0;
	}
	/**
	 * Creating the surface wraps the new GL in Graphics and Graphics3D and restarts from
	 * SCN_I_MAIN, which clears givar and kabe, so every texture is loaded again.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config){
		g=new Graphics(gl);
		g3d=new Graphics3D(gl);
		setScene(SCN_I_MAIN);
	}
	public void onSurfaceChanged(GL10 gl, int width, int height){
	}
	
	/**
	 * img is filled by SCN_I_LOAD. is and os are shared by load, save, rank_t and link, so at most
	 * one of them may use a stream at a time.
	 */
	Texture img[];
	InputStream is;
	OutputStream os;
	int d_auto,d_stop;
	static int d_fps1=0;
	static long d_fps2=0;
	static int d_fps3=0;
	/**
	 * Advances the logic of the scene in si_scn by one frame. A common pattern runs through it:
	 * givar[10] holds the button under the finger this frame, givar[11] holds last frame's, and
	 * givar[6] nonzero hands control to kiri_s until the cover closes.
	 */
	void func(GL10 gl)
	{
		switch(si_scn){
		case SCN_I_MAIN:
			if(givar[0]==0){
				// Fits 480x800 inside the surface. On a 1080x1920 surface, 800*1080/480 = 1800
				// fits the height, so the view is 1080x1800 at y=(1920-1800)/2=60.
				int sw=480;
				int sh=800;
				int dw=((SpaceActivity)context).glview.getWidth();
				int dh=((SpaceActivity)context).glview.getHeight();
				if(sh*dw/sw<=dh){
					view_w=dw;
					view_h=sh*dw/sw;
					view_x=0;
					view_y=(dh-view_h)/2;
				}else{
					view_w=sw*dh/sh;
					view_h=dh;
					view_x=(dw-view_w)/2;
					view_y=0;
				}
				si_w=dw;
				si_h=dh;
				g.init(view_x,view_y,view_w,view_h);
			}
			// After the viewport is set, the scene waits 5 frames before loading starts.
			if(++givar[0]>=5)
			{
				setScene(SCN_I_LOAD);
			}
			break;
		case SCN_I_LOAD:
			// givar[1] is the next image to load, givar[2] counts loaded images and givar[3] is
			// the total for the progress bar. An exception abandons the frame's batch without
			// advancing givar[1], so the next frame starts that batch again.
			try{
				if(givar[0]==0)
				{
					R.drawable con=new R.drawable();
					if(givar[1]==0)
					{
						int i=0;
						// Counts consecutive three-digit fields img000, img001, and so on in
						// R.drawable; the first missing name ends the count.
						while(true)
						{
							try
							{
								con.getClass().getField("img"+(i/100)+(i/10%10)+(i%10));
								i++;
							}catch(Exception e){
								break;
							}
						}
						img=new Texture[i];
						givar[3]=img.length;
					}
					int i=givar[1];
					// Loads at most 10 images per frame, so draw can show the progress bar between
					// batches.
					while(i<givar[1]+10 && i<img.length){
						Field fld=con.getClass().getField("img"+(i/100)+(i/10%10)+(i%10));
						is=context.getResources().openRawResource(fld.getInt(con));
						img[i]=new Texture(gl,BitmapFactory.decodeStream(is));
						is.close();
						i++;
						givar[2]++;
					}
					if(i==img.length){
						for(i=0;i<img.length;i++)
						{
							g.drawImage(img[i],-2,-2,0,0,1,1);
						}

						// load replaces si_scn with either the saved scene or SCN_T_MAIN, which is
						// how the loader is left; the break skips storing givar[1].
						load("save.dat");
						break;
					}
					givar[1]=i;
				}
			}catch(Exception e){
			}
			break;
			
		case SCN_T_MAIN:
			// givar[1]=1 is set on release, so draw shows message 3 for one frame before this
			// branch runs the blocking link call. A failure moves to state 2, which shows message
			// 4 until the next release.
			if(givar[1]==1)
			{
				givar[1]=0;
				int r;
				if(givar[10]==4){
					r=link(0);
				}else{
					r=link(1);
				}
				if(r<0){
					givar[1]=2;
				}
			}else if(givar[1]==2){
				if(si_up!=0){
					givar[1]=0;
					soundPlay(4);
				}
			}else{
				if(givar[6]==0)
				{
					if(si_back!=0){
						((SpaceActivity)context).finish();
					}else{
						// Hit-tests five buttons: 1..3 are bt[0..2], 4 is bt[3] and 5 is bt[28].
						// The press is acted on only at si_up, and only when the finger is still
						// over a button.
						givar[11]=givar[10];
						givar[10]=0;
						if(si_up!=0 || si_down!=0 || si_touch!=0){
							for(int i=0;i<5;i++){
								int j=i;
								if(j==4){
									j=28;
								}
								if(si_x>=bt[j][0] && si_x<bt[j][0]+bt[j][2]
		                       		&& si_y>=bt[j][1] && si_y<bt[j][1]+bt[j][3]){
									givar[10]=i+1;
									break;
								}
							}
							if(si_up!=0 && givar[10]!=0){
								if(givar[10]==1){
									// kabe_s(0) starts the cover transition. givar[10] keeps the
									// chosen button, and the kiri_s branch below reads it once the
									// cover has closed.
									kabe_s(0);
									soundPlay(3);
								}else if(givar[10]==2){
									kabe_s(0);
									soundPlay(4);
								}else if(givar[10]==3){
									kabe_s(0);
									soundPlay(4);
								}else if(givar[10]==4 || givar[10]==5){
									givar[1]=1;
									soundPlay(4);
								}
							}
						}
						// Plays the hover sound only when the finger enters a different button,
						// not on every frame it stays there.
						if(givar[10]!=0 && givar[10]!=givar[11]){
							soundPlay(2);
						}
					}
				}else{
					// kiri_s returns 1 exactly once, when the cover has finished shaking, so the
					// scene switch happens while the screen is covered.
					int r=kiri_s();
					if(r==1){
						if(givar[10]==1){
							setScene(SCN_G_MAIN);
							game_s();
						}else if(givar[10]==2){
							setScene(SCN_M_K1);
						}else if(givar[10]==3){
							setScene(SCN_T_OPT);
						}
					}
				}
			}
			break;
		case SCN_T_OPT:
		case SCN_G_OPT:
			// Options screen for both the title and in-game paths. givar[12] marks a slider being
			// dragged (1 for music, 2 for effects), and givar[1] marks the confirm dialog (1 for
			// button 8, 2 for button 9 in SCN_G_OPT).
			if(givar[6]==0){
				if(si_back!=0){
					if(si_scn==SCN_T_OPT){
						kabe_s(0);
						givar[10]=9;
						soundPlay(4);
					}else{
						if(givar[1]==0){
							setScene(SCN_G_MAIN);
							soundPlay(4);
							// givar[27] is the mode saved on entry. If the mode changed, leaving
							// mode 1 clears the press queue, and entering mode 1 sets the tap
							// target to the current column.
							if(sousa!=givar[27]){
								if(givar[27]==1){
									for(int i=0;i<key_buf.length;i++){
										key_buf[i]=0;
									}
									givar[24]=givar[25]=0;
								}else if(sousa==1){
									givar[24]=givar[20];
									givar[25]=0;
								}
							}
						}else{
							givar[1]=0;
							soundPlay(4);
						}
					}
				}else{
					if(givar[1]==0)
					{
						givar[11]=givar[10];
						givar[10]=0;
						if(givar[12]==0){
							if(si_up!=0 || si_down!=0 || si_touch!=0){
								// A press on a slider row locks dragging to that row until release
								// and sets the volume immediately from the press position.
								if(si_down==1){
									if(si_x>=226 && si_x<451){
										if(si_y>=334 && si_y<414){
											givar[12]=1;
										}else if(si_y>=422 && si_y<502){
											givar[12]=2;
										}
										// Volume is (si_x-241)/15+1, clamped to 1..VOL_MAX. For
										// example, x=300 gives 59/15+1=4, and any x below 241
										// gives 1.
										int v=1;
										int d=si_x-241;
										if(d>=0){
											v=d/15+1;
											if(v>=VOL_MAX){
												v=VOL_MAX;
											}
										}
										if(givar[12]==1){
											snd_vol_bgm=v;
										}else if(givar[12]==2){
											snd_vol_se=v;
										}
										setVolume();
									}
								}
								if(givar[12]==0){
									// Buttons bt[4..12] map to givar[10] values 1..9. In
									// SCN_T_OPT, bt[10] and bt[11] are skipped, so their grey
									// labels cannot be pressed.
									for(int i=4;i<13;i++){
										if(si_scn==SCN_T_OPT && (i==10 || i==11)){
											continue;
										}
										if(si_x>=bt[i][0] && si_x<bt[i][0]+bt[i][2]
		                        		      && si_y>=bt[i][1] && si_y<bt[i][1]+bt[i][3]){
											givar[10]=i-4+1;
											break;
										}
									}
									if(si_up!=0 && givar[10]!=0){
										givar[12]=0;
										if(givar[10]>=1 && givar[10]<=4){
											sousa=givar[10]-1;
										}else if(givar[10]==5){
											// Unmuting in SCN_G_OPT restarts the remembered music.
											// Muting stops the music with bak set, so snd_bak_bgm
											// survives for that restart.
											snd_mute_bgm^=1;
											if(snd_mute_bgm==0){
												if(si_scn==SCN_G_OPT && snd_bak_bgm!=-1){
													soundPlay(snd_bak_bgm);
												}
											}else{
												soundStop(IS_BGM,1);
											}
										}else if(givar[10]==6){
											snd_mute_se^=1;
										}else if(givar[10]==7){
											setScene(SCN_G_MAIN);
											soundPlay(4);
											if(sousa!=givar[27]){
												if(givar[27]==1){
													for(int i=0;i<key_buf.length;i++){
														key_buf[i]=0;
													}
													givar[24]=givar[25]=0;
												}else if(sousa==1){
													givar[24]=givar[20];
													givar[25]=0;
												}
											}
										}else if(givar[10]==8){
											// Opens the confirm dialog and clears its hover.
											// givar[10] stays at 8 or 9 through the dialog, and
											// the transition reads it later.
											givar[1]=1;
											givar[28]=givar[29]=0;
											soundPlay(4);
										}else if(givar[10]==9){
											if(si_scn==SCN_T_OPT){
												kabe_s(0);
												soundPlay(4);
											}else{
												givar[1]=2;
												givar[28]=givar[29]=0;
												soundPlay(4);
											}
										}
									}
								}
							}
							if(givar[10]!=0 && givar[10]!=givar[11]){
								soundPlay(2);
							}
						}else if(givar[12]==1 || givar[12]==2){
							int v=1;
							int d=si_x-241;
							if(d>=0){
								v=d/15+1;
								if(v>=VOL_MAX){
									v=VOL_MAX;
								}
							}
							if(givar[12]==1){
								snd_vol_bgm=v;
							}else{
								snd_vol_se=v;
							}
							setVolume();
							if(si_up!=0 || si_touch==0){
								givar[12]=0;
							}
						}
					}else{
						// Dialog buttons: bt[14] confirms by starting the cover with givar[10]
						// still 8 or 9, and bt[15] closes the dialog.
						givar[29]=givar[28];
						givar[28]=0;
						if(si_up!=0 || si_down!=0 || si_touch!=0){
							for(int i=14;i<16;i++){
								if(si_x>=bt[i][0] && si_x<bt[i][0]+bt[i][2]
	                		      && si_y>=bt[i][1] && si_y<bt[i][1]+bt[i][3]){
									givar[28]=i;
									break;
								}
							}
							if(si_up!=0 && givar[28]!=0){
								if(givar[28]==14){
									kabe_s(0);
									soundPlay(4);
								}else if(givar[28]==15){
									givar[1]=0;
									soundPlay(4);
								}
							}
						}
						if(givar[28]!=0 && givar[28]!=givar[29]){
							soundPlay(2);
						}
					}
				}
			}else{
				// Once the cover is closed, value 8 starts a new game and value 9 returns to the
				// title and stops the music.
				int r=kiri_s();
				if(r==1){
					if(givar[10]==8){
						setScene(SCN_G_MAIN);
						game_s();
					}else if(givar[10]==9){
						setScene(SCN_T_MAIN);
						soundStop(IS_BGM);
					}
				}
			}
			break;
		case SCN_G_MAIN:
			{
				// givar[0] counts frames here; draw uses it to pick one of ten background images.
				givar[0]++;
				if(givar[6]==0){
					if(givar[37]==0){
						if(si_back!=0){
							soundPlay(4);
							setScene(SCN_G_OPT);
							break;
						}
						givar[11]=givar[10];
						givar[10]=0;
						// The menu button rectangle depends on koukoku. Either a back press or a
						// release over the button opens SCN_G_OPT.
						int f=13;
						if(koukoku==1){
							f=29;
						}
						if(si_up!=0 || si_down!=0 || si_touch!=0)
						{
							if(si_x>=bt[f][0] && si_x<bt[f][0]+bt[f][2]
                        		      && si_y>=bt[f][1] && si_y<bt[f][1]+bt[f][3]){
								givar[10]=13;
							}
						}
						if(si_up!=0 && givar[10]==13){
							soundPlay(4);
							setScene(SCN_G_OPT);
							break;
						}
						if(givar[10]!=0 && givar[10]!=givar[11]){
							soundPlay(2);
						}
					}
					// givar[33] runs from 1 to 14 and then wraps to 0, where it stops until it is
					// set to 1 again.
					if(givar[33]!=0){
						givar[33]=(givar[33]+1)%15;
					}
					// Moves particles and ages sprites every frame during play, including while no
					// input is taken.
					for(int i=0;i<tiri.length;i++){
						if(tiri[i][0]!=0){
							tiri[i][2]+=tiri[i][3];
							if(tiri[i][2]>=800){
								tiri[i][0]=0;
							}
						}
					}
					for(int i=0;i<ase.length;i++){
						if(ase[i][0]!=0){
							ase[i][3]++;
							if(ase[i][3]>=6){
								ase[i][0]=0;
							}
						}
					}
					if(givar[31]!=0){
						givar[31]++;
						if(givar[31]>100){
							givar[31]=100;
						}
					}
					if(givar[37]==0){
						// Outside mode 1, givar[24] and givar[25] show whether the single-touch
						// point is on the left or right zone this frame, and draw uses them to
						// highlight the zones.
						if(sousa!=1){
							givar[24]=givar[25]=0;
							if(si_up!=0 || si_down!=0 || si_touch!=0){
								if(si_y>=695){
									int a=0;
									if(sousa==3){
										a=232;
									}
									if(si_x>=a && si_x<a+124){
										givar[24]=1;
									}
									a=356;
									if(sousa==2){
										a=124;
									}
									if(si_x>=a && si_x<a+124){
										givar[25]=1;
									}
								}
							}
							if(givar[13]>=5 && givar[13]<=6){
								if(si_down!=0 && (givar[24]==1 || givar[25]==1)){
									soundPlay(8);
								}
							}
							// Finds the first free queue slot, then appends one entry per
							// touch-table point that lies in a zone. It stops as soon as the 10
							// slots are full.
							int i;
							for(i=0;i<key_buf.length;i++){
								if(key_buf[i]==0){
									break;
								}
							}
							for(int j=0;j<key_cnt2;j++){
								if(i==key_buf.length){
									break;
								}
								if(key_tbl[j][0]==1 && key_tbl[j][2]>=695){
									int a=0;
									if(sousa==3){
										a=232;
									}
									if(key_tbl[j][1]>=a && key_tbl[j][1]<a+124){
										key_buf[i]=1;
										i++;
										if(i==key_buf.length){
											break;
										}
									}
									a=356;
									if(sousa==2){
										a=124;
									}
									if(key_tbl[j][1]>=a && key_tbl[j][1]<a+124){
										key_buf[i]=2;
										i++;
										if(i==key_buf.length){
											break;
										}
									}
								}
							}
						}else{
							// In mode 1, givar[25] is a 10-frame fade for the target marker, and
							// givar[24] is the target column.
							if(givar[25]>0){
								givar[25]--;
							}
							if(givar[13]>=5 && givar[13]<=6){
								if(si_up!=0 || si_down!=0 || si_touch!=0){
									if(si_y>=400){
										int a=givar[24];
										givar[24]=9;
										// The column is (si_x-24)/48, and x below 24 selects
										// column 9 because the columns wrap around. For example,
										// x=130 gives 106/48=2. A tap at y=400 or below would give
										// a column up to 9.
										if(si_x>=24){
											givar[24]=(si_x-24)/48;
										}
										if(a!=givar[24]){
											soundPlay(8);
										}
										givar[25]=10;
									}
								}
							}
						}
					}
					// jiki runs every frame during play, before the step logic, and consumes the
					// input gathered above.
					jiki();
					// Step 4 closes the rows onto the landing position while scrolling by k_t3.
					// givar[8] accumulates the same scroll, which kabe_k subtracts from the
					// texture x.
					if(givar[13]==4){
						int a=givar[7];
						if(a>k_t3[givar[9]].length-1){
							a=k_t3[givar[9]].length-1;
						}
						a=k_t3[givar[9]][a];
						givar[2]+=a;
						givar[2]=(givar[2]+480)%480;
						givar[8]+=a;
						givar[7]++;
						// Picks the largest k_t4 step that keeps the lower row at or beyond 560.
						// For example, at 575: 575-40 and 575-20 both land below 560, but
						// 575-10=565 does not, so the step is 10. The search stops at index 0
						// without testing it, so a step of 1 is the fallback.
						if(givar[4]>560){
							int a1=k_t4.length-1;
							while(true){
								if(givar[4]-k_t4[a1]>=560){
									break;
								}
								if(--a1==0){
									break;
								}
							}
							givar[3]+=k_t4[a1];
							givar[4]-=k_t4[a1];
						}
						// Step 5 starts only when the lower row has reached 560, the scroll is
						// exactly 24, and the character is not in states 5..8.
						if(givar[4]>560 || givar[2]!=24 || (givar[18]>=5 && givar[18]<=8)){
						}else{
							givar[13]=5;
							givar[7]=sdat[givar[15]*10+6];
							if(givar[7]<=0){
								givar[7]=1;
							}
							givar[34]=0;
						}
					}else if(givar[13]==5){
						// Step 5 counts down from sdat k=6, holding the upper row at givar[30]
						// minus the yure_t2 offset.
						givar[7]--;
						int a=givar[7];
						if(a>yure_t2.length-1){
							a=yure_t2.length-1;
						}
						givar[3]=givar[30]-yure_t2[a];
						// givar[34] makes the particle burst happen once, when the countdown
						// enters the table range.
						if(givar[34]==0 && givar[7]<=yure_t2.length-1){
							givar[34]=1;
							for(a=0;a<sdat[givar[15]*10+9];a++){
								for(int j=0;j<tiri.length;j++){
									if(tiri[j][0]==0){
										tiri[j][0]=rand(4)+1;
										tiri[j][1]=rand(475);
										tiri[j][2]=givar[30]-90-rand(40);
										tiri[j][3]=rand(11)+12;
										break;
									}
								}
							}
						}
						if(givar[7]==0){
							givar[13]=6;
						}
					}else if(givar[13]==6){
						// Step 6 moves the upper row down by givar[5]/1000 pixels and grows
						// givar[5] by sdat k=7 per mille, capped at 800000. In stage 0, 6000
						// becomes 6900 and then 7935, so the moves are 6, 6, 6, 7 pixels and so
						// on. A negative result from overflow also resets givar[5] to the cap.
						givar[3]+=givar[5]/1000;
						if(sdat[givar[15]*10+7]==10000){
							givar[5]=800000;
						}else{
							givar[5]=givar[5]*(sdat[givar[15]*10+7]+1000)/1000;
							if(givar[5]>800000 || givar[5]<0){
								givar[5]=800000;
							}
						}
						// Contact at 560. The crack depth under the character's column decides
						// what happens: a nonzero depth chooses a survival pose from the depth and
						// the held pose in givar[38], and zero ends the stage.
						if(givar[3]>=560){
							soundPlay(5);
							givar[3]=560;
							givar[7]=0;
							givar[13]=7;
							// Deeper cracks take earlier branches. In state 11, givar[35] is the
							// per-frame percent chance for ase_set and givar[36] selects the ase_t
							// row.
							int f=kabe[2][givar[20]];
							if(f!=0){
								if(f>=54){
									if(givar[38]==0){
										givar[18]=9;
										givar[22]=rand(6);
										givar[19]=0;
									}else if(givar[38]==1){
										if(f>=60){
											givar[18]=15;
										}else{
											givar[18]=9;
											givar[22]=rand(6);
											givar[19]=0;
										}
									}else{
										givar[18]=11;
										givar[22]=givar[38]+10;
										givar[35]=5;
										givar[36]=3;
										givar[19]=0;
									}
								}else if(f>=50){
									givar[18]=10;
									givar[22]=rand(4)+2;
									givar[19]=0;
									if(givar[38]>=2 && givar[38]<=5){
										givar[18]=11;
										givar[22]=givar[38]+10;
										givar[35]=10;
										givar[36]=3;
									}
								}else if(f>=47){
									givar[18]=11;
									givar[22]=20;
									givar[35]=20;
									givar[36]=0;
									givar[19]=0;
									if(givar[38]>=2 && givar[38]<=5){
										givar[22]=givar[38]+10;
										givar[36]=3;
									}
								}else if(f>=41){
									givar[18]=11;
									givar[22]=21;
									givar[35]=25;
									givar[36]=1;
									givar[19]=0;
									if(givar[38]>=2 && givar[38]<=5){
										givar[22]=givar[38]+10;
										givar[36]=3;
									}
								}else if(f>=36){
									givar[18]=11;
									givar[22]=22;
									givar[35]=30;
									givar[36]=2;
									givar[19]=0;
									if(givar[38]>=2 && givar[38]<=5){
										givar[22]=givar[38]+10;
										givar[36]=3;
									}
								}else{
									givar[18]=11;
									givar[22]=rand(4)+12;
									givar[35]=35;
									givar[36]=3;
									givar[19]=0;
									if(givar[38]>=2 && givar[38]<=5){
										givar[22]=givar[38]+10;
									}
								}
							}else{
								// A crush without a crack. givar[17] starts the stage ramp, and
								// givar[16] remembers the stage, raised to at least 11.
								soundPlay(6);
								givar[13]=9;
								givar[18]=14;
								givar[19]=10;
								if(givar[17]==0){
									givar[16]=givar[15];
									if(givar[16]<11){
										givar[16]=11;
									}
								}
								givar[17]=1;
								// The run ends when givar[32] is not positive. game_s sets it to 0
								// and only step 10 lowers it.
								if(givar[32]<=0){
									givar[37]=1;
									givar[24]=givar[25]=0;
									givar[39]=3;
									// Inserts the counter into the sorted top three, and givar[39]
									// records the rank 0..2, or 3 when it is not placed. For
									// example, {9,5,2} with 6 becomes {9,6,5} with rank 1.
									for(int i=0;i<3;i++){
										if(ten[i]<givar[14]){
											givar[39]=i;
											for(int j=2;j>i;j--){
												ten[j]=ten[j-1];
											}
											ten[i]=givar[14];
											break;
										}
									}
									ten[3]=givar[14];
									ten[4]=0;
								}
								soundStop(IS_BGM);
							}
							givar[38]=0;
							koe_stop();
						}
					}else if(givar[13]==7){
						// Step 7 is the shake after contact, lasting sdat k=8 frames.
						int a=givar[7];
						if(a>yure_t3.length-1){
							a=yure_t3.length-1;
						}
						givar[3]+=yure_t3[a];
						givar[4]+=yure_t3[a];
						givar[7]++;
						// Jumps both rows 40 pixels apart, sets the character to state 5, and
						// spawns a burst of particles.
						if(givar[7]>=sdat[givar[15]*10+8]){
							givar[3]-=40;
							givar[4]+=40;
							givar[13]=8;
							givar[18]=5;
							givar[19]=0;
							for(a=0;a<sdat[givar[15]*10+9];a++){
								for(int j=0;j<tiri.length;j++){
									if(tiri[j][0]==0){
										tiri[j][0]=rand(4)+1;
										tiri[j][1]=rand(475);
										tiri[j][2]=givar[30]-150-rand(50);
										tiri[j][3]=rand(11)+12;
										break;
									}
								}
							}
						}
					}else if(givar[13]==8){
						// Step 8 moves both rows 80 pixels per frame until the upper row is at or
						// above 0 and the lower row is at or below 890; the counter then advances
						// once.
						givar[3]-=80;
						givar[4]+=80;
						if(givar[3]<=0 && givar[4]>=890){
							givar[14]++;
							// Reaching 40 records the counter like a finished run and closes the
							// cover. The kiri_s branch then moves to SCN_TAIKEN.
							if(givar[14]>=40){
								givar[39]=3;
								for(int i=0;i<3;i++){
									if(ten[i]<givar[14]){
										givar[39]=i;
										for(int j=2;j>i;j--){
											ten[j]=ten[j-1];
										}
										ten[i]=givar[14];
										break;
									}
								}
								ten[3]=givar[14];
								ten[4]=0;
								
								kabe_s(0);
							}else{
								if(givar[17]==0)
								{
									givar[15]++;
								}else{
									// During the ramp the stage climbs back toward givar[16] over
									// ten rounds. With givar[16]=21 the stages are 3, 5, 7 and so
									// on up to 21, after which givar[17] returns to 0.
									givar[15]=(givar[16]-1)*givar[17]/10+1;
									givar[17]++;
									if(givar[17]>=11)
									{
										givar[15]=givar[16];
										givar[17]=0;
									}
								}
								// Clamps the stage to the last sdat entry, so later rounds repeat
								// it.
								if(givar[15]>=sdat.length/10-1){
									givar[15]=sdat.length/10-1;
								}
								kabe_s(1);
							}
						}
					}else if(givar[13]==9){
						// Step 9 shakes the rows for 60 frames after a crush, then goes to step
						// 10, or to step 11 when the run is over.
						int a=givar[7];
						if(a>yure_t3.length-1){
							a=yure_t3.length-1;
						}
						givar[3]+=yure_t3[a];
						givar[4]+=yure_t3[a];
						givar[7]++;
						if(givar[7]>=60){
							givar[13]=10;
							if(givar[37]==1){
								givar[13]=11;
								givar[11]=givar[10]=0;
							}
							givar[7]=0;
							givar[18]=12;
							givar[19]=0;
							givar[21]=430-120;
							for(a=0;a<sdat[givar[15]*10+9];a++){
								for(int j=0;j<tiri.length;j++){
									if(tiri[j][0]==0){
										tiri[j][0]=rand(4)+1;
										tiri[j][1]=rand(475);
										tiri[j][2]=givar[30]-150-rand(50);
										tiri[j][3]=rand(11)+12;
										break;
									}
								}
							}
							soundPlay(1);
						}
					}else if(givar[13]==10){
						// Step 10 opens the rows. After 120 frames of state 12 the character is
						// switched to state 13, which jiki turns into state 6 after 17 frames.
						if(givar[3]>0){
							givar[3]-=80;
						}
						if(givar[4]<890){
							givar[4]+=80;
						}
						givar[7]++;
						if(givar[18]==12 && givar[7]>=120)
						{
							soundStop(IS_BGM);
							soundPlay(7);
							givar[18]=13;
							givar[19]=0;
							givar[32]--;
							givar[33]=1;
						}else if(givar[18]==6)
						{
							// Reached when jiki has moved state 13 to 6, and restarts play from
							// stage 1.
							givar[15]=1;
							kabe_s(1);
							soundPlay(0);
							
						}
					}else if(givar[13]==11){
						// Step 11 is the result screen. A press between frames 30 and 164 skips to
						// 165, and the buttons respond from frame 225.
						if(givar[3]>0){
							givar[3]-=80;
						}
						if(givar[4]<890){
							givar[4]+=80;
						}
						givar[7]++;
						if(givar[7]>=30 && givar[7]<165){
							if(si_down!=0){
								givar[7]=165;
							}
						}
						// The sound plays only on frame 225 and only for a new best counter (rank
						// 0).
						if(givar[7]==225 && givar[39]==0){
							soundPlay(11);
						}
						// Hit-tests only bt[17] and bt[18]. Value 17 replays and value 18 returns
						// to the title, both through the cover.
						if(givar[7]>=225){
							givar[11]=givar[10];
							givar[10]=0;
							
							if(si_up!=0 || si_down!=0 || si_touch!=0){
								for(int i=1;i<3;i++){
									if(si_x>=bt[i+16][0] && si_x<bt[i+16][0]+bt[i+16][2]
                        		       && si_y>=bt[i+16][1] && si_y<bt[i+16][1]+bt[i+16][3]){
										givar[10]=i+16;
										break;
									}
								}
								if(si_up!=0 && givar[10]!=0){
									if(givar[10]==16){
										setScene(SCN_M_K4);
										soundPlay(4);
									}else if(givar[10]==17){
										kabe_s(0);
										soundPlay(3);
									}else if(givar[10]==18){
										kabe_s(0);
										soundPlay(4);
									}
								}
							}
							if(givar[10]!=0 && givar[10]!=givar[11]){
								soundPlay(2);
							}
						}
					}
				}else{
					// r==1 comes while the screen is covered and picks the next scene from
					// givar[14] and givar[10]. r==2 comes once the cover has opened, and kabe_s(1)
					// then sets up the current stage.
					int r=kiri_s();
					if(r==1){
						if(givar[14]>=40){
							setScene(SCN_TAIKEN);
							soundStop(IS_BGM);
						}else if(givar[10]==17){
							setScene(SCN_G_MAIN);
							game_s();
						}else if(givar[10]==18){
							setScene(SCN_T_MAIN);
							soundStop(IS_BGM);
						}
					}else if(r==2){
						kabe_s(1);
					}
				}
			}
			break;
		case SCN_TAIKEN:
			// A release closes the cover; once closed, the scene returns to the title and stops
			// the music.
			if(givar[6]==0){
				if(si_up!=0){
					kabe_s(0);
					soundPlay(4);
				}
			}else{
				int r=kiri_s();
				if(r==1){
					setScene(SCN_T_MAIN);
					soundStop(IS_BGM);
				}
			}
			break;
		case SCN_M_K1:
		case SCN_M_K2:
			// givar[1]=1 defers rank_t(1) by one frame so draw can show its message first. Success
			// moves to SCN_M_K7 and failure shows message 5 until a release.
			if(givar[1]==1){
				if(rank_t(1)<0){
					givar[1]=2;
				}else{
					setScene(SCN_M_K7);
				}
			}else if(givar[1]==2){
				if(si_up!=0){
					givar[1]=0;
					soundPlay(4);
				}
			}else{
				if(givar[6]==0){
					if(si_back!=0){
						kabe_s(0);
						givar[10]=21;
						soundPlay(4);
					}else{
						givar[11]=givar[10];
						givar[10]=0;
						if(si_up!=0 || si_down!=0 || si_touch!=0){
							for(int i=0;i<3;i++){
								// Button 19 is hit-tested only while ten[4] is nonzero; buttons 20
								// and 21 are always active.
								if(ten[4]!=0 || i!=0){
									if(si_x>=bt[i+19][0] && si_x<bt[i+19][0]+bt[i+19][2]
		   		   						&& si_y>=bt[i+19][1] && si_y<bt[i+19][1]+bt[i+19][3]){
										givar[10]=i+19;
										break;
									}
								}
							}
							if(si_up!=0 && givar[10]!=0){
								if(givar[10]==19){
									if(si_scn==SCN_M_K1){
										setScene(SCN_M_K3);
									}else{
										setScene(SCN_M_K4);
									}
									soundPlay(4);
								}else if(givar[10]==20){
									// In SCN_M_K1, button 20 fetches the ranking. In SCN_M_K2 it
									// closes the cover and then starts a new game.
									if(si_scn==SCN_M_K1){
										givar[1]=1;
									}else{
										kabe_s(0);
									}
									soundPlay(4);
								}else if(givar[10]==21){
									kabe_s(0);
									soundPlay(4);
								}
							}
						}
						if(givar[10]!=0 && givar[10]!=givar[11]){
							soundPlay(2);
						}
					}
				}else{
					int r=kiri_s();
					if(r==1){
						if(givar[10]==20)
						{
							setScene(SCN_G_MAIN);
							game_s();
						}else if(givar[10]==21){
							setScene(SCN_T_MAIN);
							soundStop(IS_BGM);
						}
					}
				}
			}
			break;
		case SCN_M_K3:
		case SCN_M_K4:
			// Name entry with five vertical reels. givar[1] drives the upload with rank_t(0) in
			// the same deferred way as the fetch.
			if(givar[1]==1){
				if(rank_t(0)<0){
					givar[1]=2;
				}else{
					if(si_scn==SCN_M_K3){
						setScene(SCN_M_K5);
					}else{
						setScene(SCN_M_K6);
					}
				}
			}else if(givar[1]==2){
				if(si_up!=0){
					givar[1]=0;
					soundPlay(4);
				}
			}else{
				if(si_back!=0){
					givar[10]=23;
					if(si_scn==SCN_M_K3){
						setScene(SCN_M_K1);
					}else{
						setScene(SCN_M_K2);
					}
					soundPlay(4);
				}else{
					givar[11]=givar[10];
					givar[10]=0;
					if(givar[12]==0){
						if(si_up!=0 || si_down!=0 || si_touch!=0){
							if(si_down==1){
								// Picks a reel from x: reel i is chosen for the first i with si_x
								// < i*93+100, and the last reel for everything to the right. For
								// example, x=250 gives reel 2, since 250 < 286. The drag starts
								// from the reel's current offset.
								if(si_y>=379 && si_y<620){
									givar[12]=0;
									for(int i=0;i<5;i++){
										if(si_x<i*93+100 || i==4){
											givar[12]=i+1;
											break;
										}
									}
									givar[42]=name_c[givar[12]-1];
									name_v[givar[12]-1]=0;
									givar[40]=givar[41]=givar[43]=si_y;
								}
							}
							if(givar[12]==0){
								for(int i=0;i<2;i++){
									if(si_x>=bt[i+22][0] && si_x<bt[i+22][0]+bt[i+22][2]
		                       		   && si_y>=bt[i+22][1] && si_y<bt[i+22][1]+bt[i+22][3]){
										givar[10]=i+22;
										break;
									}
								}
								if(si_up!=0 && givar[10]!=0){
									givar[12]=0;
									if(givar[10]==22){
										givar[1]=1;
										soundPlay(4);
									}else if(givar[10]==23){
										if(si_scn==SCN_M_K3){
											setScene(SCN_M_K1);
										}else{
											setScene(SCN_M_K2);
										}
										soundPlay(4);
									}
								}
								if(givar[10]!=0 && givar[10]!=givar[11]){
									soundPlay(2);
								}
							}
						}
					}else{
						// While dragging, the offset is the start offset plus the upward distance
						// from the press. On release, the velocity is the last one-frame y
						// difference.
						if(si_touch!=0){
							givar[40]=givar[41];
							givar[41]=si_y;
							
							name_c[givar[12]-1]=givar[42]+(givar[43]-si_y);
						}else{
							name_v[givar[12]-1]=givar[40]-givar[41];
							givar[12]=0;
						}
					}
					// Before applying a fling, the loop simulates the decay by 0.8 per frame until
					// it reaches zero. If the reel would end on the same character anyway, the
					// velocity is dropped and the reel snaps instead.
					for(int i=0;i<5;i++){
						if(name_v[i]!=0){
							int a,b,c=0;
							c=name_c[i]/54;
							a=name_c[i];
							b=name_v[i];
							while(true){
								a+=b;
								b=b*8/10;
								if(b==0){
									break;
								}
							}
							if(a/54==c){
								name_v[i]=0;
							}else{
								name_c[i]+=name_v[i];
								name_v[i]=name_v[i]*8/10;
							}
						}
						// An idle reel that is not held rounds to the nearest 54-pixel cell, with
						// remainders from 27 up rounding to the next cell. For example, 80 leaves
						// remainder 26 and rounds to 54, which is 'A'.
						if(name_v[i]==0 && i!=givar[12]-1){
							if(name_c[i]%54<27){
								name_c[i]=name_c[i]/54*54;
							}else{
								name_c[i]=name_c[i]/54*54+54;
							}
						}
						// Wraps the offset into 0..38*54-1 so the reel cycles, then derives the
						// selected character.
						name_c[i]=(name_c[i]+name_str.length*54)%(name_str.length*54);
						name_e[i]=name_c[i]/54;
					}
				}
			}
			break;
		case SCN_M_K5:
		case SCN_M_K6:
			{
				// Scrollable ranking list. givar[44] is the scroll offset and givar[45] the fling
				// velocity; button 25 toggles givar[1], which selects the table that is drawn.
				if(si_back!=0){
					if(si_scn==SCN_M_K5){
						setScene(SCN_M_K1);
					}else{
						setScene(SCN_M_K2);
					}
					soundPlay(4);
				}else{
					givar[0]++;
					givar[11]=givar[10];
					givar[10]=0;
					if(givar[12]==0){
						if(si_up!=0 || si_down!=0 || si_touch!=0){
							if(si_down==1){
								if(si_y>=402){
									givar[12]=1;
									givar[42]=givar[44];
									givar[45]=0;
									givar[40]=givar[41]=givar[43]=si_y;
								}
							}
							if(givar[12]==0){
								for(int i=0;i<2;i++){
									if(si_x>=bt[i+24][0] && si_x<bt[i+24][0]+bt[i+24][2]
		                       		   && si_y>=bt[i+24][1] && si_y<bt[i+24][1]+bt[i+24][3]){
										givar[10]=i+24;
										break;
									}
								}
								if(si_up!=0 && givar[10]!=0){
									givar[12]=0;
									if(givar[10]==24){
										if(si_scn==SCN_M_K5){
											setScene(SCN_M_K1);
										}else{
											setScene(SCN_M_K2);
										}
										soundPlay(4);
									}else if(givar[10]==25){
										givar[1]^=1;
										givar[10]=0;
										givar[11]=0;
										givar[12]=0;
										givar[44]=0;
										givar[45]=0;
										soundPlay(4);
									}
								}
								if(givar[10]!=0 && givar[10]!=givar[11]){
									soundPlay(2);
								}
							}
						}
					}else{
						if(si_touch!=0){
							givar[40]=givar[41];
							givar[41]=si_y;
							
							// Dragging sets the offset from the press point. Release turns the
							// last one-frame movement into a fling.
							givar[44]=givar[42]+(givar[43]-si_y);
						}else{
							givar[45]=givar[40]-givar[41];
							givar[12]=0;
						}
					}
					// The fling decays by 0.8 per frame. The clamp to 0..2795 stops it at either
					// end: 100 rows of 32 pixels minus the visible height.
					if(givar[45]!=0){
						givar[44]+=givar[45];
						givar[45]=givar[45]*8/10;
					}
					if(givar[44]<0){
						givar[44]=0;
						givar[45]=0;
					}
					if(givar[44]>2795){
						givar[44]=2795;
						givar[45]=0;
					}
				}
			}
			break;
		case SCN_M_K7:
			if(si_back!=0){
				setScene(SCN_M_K1);
				soundPlay(4);
			}else{
				givar[0]++;
				int yy=0;
				// The SCN_M_K7 layout moves down 74 pixels when koukoku is 1, which also shrinks
				// the visible height and raises the scroll limit.
				if(koukoku==1){
					yy=74;
				}
				givar[11]=givar[10];
				givar[10]=0;
				if(givar[12]==0){
					if(si_up!=0 || si_down!=0 || si_touch!=0){
						if(si_down==1){
							if(si_y>=yy+164){
								givar[12]=1;
								givar[42]=givar[44];
								givar[45]=0;
								givar[40]=givar[41]=givar[43]=si_y;
							}
						}
						if(givar[12]==0){
							for(int i=0;i<2;i++){
								if(si_x>=bt[i+26][0] && si_x<bt[i+26][0]+bt[i+26][2]
									&& si_y>=bt[i+26][1]+yy && si_y<bt[i+26][1]+bt[i+26][3]+yy){
									givar[10]=i+26;
									break;
								}
							}
							if(si_up!=0 && givar[10]!=0){
								givar[12]=0;
								if(givar[10]==26){
									setScene(SCN_M_K1);
									soundPlay(4);
								}else if(givar[10]==27){
									givar[1]^=1;
									givar[10]=0;
									givar[11]=0;
									givar[12]=0;
									givar[44]=0;
									givar[45]=0;
									soundPlay(4);
								}
							}
							if(givar[10]!=0 && givar[10]!=givar[11]){
								soundPlay(2);
							}
						}
					}
				}else{
					if(si_touch!=0){
						givar[40]=givar[41];
						givar[41]=si_y;
						
						givar[44]=givar[42]+(givar[43]-si_y);
					}else{
						givar[45]=givar[40]-givar[41];
						givar[12]=0;
					}
				}
				if(givar[45]!=0){
					givar[44]+=givar[45];
					givar[45]=givar[45]*8/10;
				}
				if(givar[44]<0){
					givar[44]=0;
					givar[45]=0;
				}
				if(givar[44]>3193-(636-yy)){
					givar[44]=3193-(636-yy);
					givar[45]=0;
				}
			}
			break;
		}
	}
	/**
	 * Renders the layer in si_lyr on the 480x800 layout, using the state func left this frame. The
	 * button under the finger uses the highlighted image, and idle buttons take a random source x
	 * each frame.
	 */
	void draw(GL10 gl)
	{
		switch(si_lyr)
		{
		case SCN_I_MAIN:
			g.begin();
			g.setColor(0,0,0);
			g.fillRect(0,0,480,800);
			break;
		case SCN_I_LOAD:
			g.begin();
			g.setColor(0,0,0);
			g.fillRect(0,0,480,800);
			g.setColor(55,56,74);
			g.fillRect(60,399,360,3);
			g.setColor(155,156,165);
			// Progress width is loaded/total*360. setScene sets the total in givar[3] to 1 before
			// counting, so no division by zero can happen.
			g.fillRect(60,400,givar[2]*360/givar[3],1);
			break;
		case SCN_T_MAIN:
			{
				g.begin();
				g.drawImage(img[11],0,0);
				for(int i=0;i<3;i++){
					if(givar[10]==i+1){
						g.drawImage(img[12],106,i*68+540,644,816,268,44);
					}else{
						g.drawImage(img[13],113,i*68+541,rand(466),965,254,42);
					}
					g.setColor(255,255,255);
					g.drawString(text_tex[i],(254-text_tex[i].getWidth())/2+113,i*68+541+(42-text_tex[i].getHeight())/2);
				}
				if(givar[10]==4){
					g.drawImage(img[12],416,726,828,168,50,50);
				}
				if(givar[10]==5){
					g.drawImage(img[12],14,726,885,168,50,50);
				}
				// Overlay state 1 or 2 shows text slot 3 or 4, matching the pending link call or
				// its failure.
				if(givar[1]!=0){
					g.setColor(64,64,64,192);
					g.fillRect(0,380,480,40);
					g.setColor(255,255,255);

					int i=givar[1]-1+3;
					g.drawString(text_tex[i],240-text_tex[i].getWidth()/2,400-text_tex[i].getHeight()/2);
				}
				if(givar[6]!=0){
					kabe_k();
				}
			}
			break;
		case SCN_T_OPT:
		case SCN_G_OPT:
			{
				// Draws the four mode buttons, the mute toggles, and one bar for each volume step
				// at 15-pixel spacing, the same spacing the slider hit test uses.
				g.drawImage(img[13],0,0,0,407,480,484);
				g.drawImage(img[14],0,484,0,0,480,316);
				if(sousa==0 || givar[10]==1){
					g.drawImage(img[12],38,137,828,24,190,44);
				}else{
					g.drawImage(img[13],45,138,rand(544),965,176,42);
				}
				g.drawImage(img[12],45,138,550,479,176,42);

				if(sousa==1 || givar[10]==2){
					g.drawImage(img[12],252,137,828,24,190,44);
				}else{
					g.drawImage(img[13],259,138,rand(544),965,176,42);
				}
				g.drawImage(img[12],259,138,720,563,176,42);

				if(sousa==2 || givar[10]==3){
					g.drawImage(img[12],38,213,828,24,190,44);
				}else{
					g.drawImage(img[13],45,214,rand(544),965,176,42);
				}
				g.drawImage(img[12],45,214,720,521,176,42);

				if(sousa==3 || givar[10]==4){
					g.drawImage(img[12],252,213,828,24,190,44);
				}else{
					g.drawImage(img[13],259,214,rand(544),965,176,42);
				}
				g.drawImage(img[12],259,214,726,479,176,42);

				if(snd_mute_bgm==1 || givar[10]==5){
					g.drawImage(img[12],76,352,896,568,119,44);
				}else{
					g.drawImage(img[13],83,353,rand(615),965,105,42);
				}
				g.setColor(255,255,255);
				g.drawString(text_tex[0],(105-text_tex[0].getWidth())/2+83,((42-text_tex[0].getHeight())/2)+353);
				for(int i=0;i<snd_vol_bgm;i++){
					g.drawImage(img[12],230+i*15,349,878,168,7,50);
				}

				if(snd_mute_se==1 || givar[10]==6){
					g.drawImage(img[12],76,440,896,568,119,44);
				}else{
					g.drawImage(img[13],83,441,rand(615),965,105,42);
				}
				g.setColor(255,255,255);
				g.drawString(text_tex[0],(105-text_tex[0].getWidth())/2+83,((42-text_tex[0].getHeight())/2)+441);
				for(int i=0;i<snd_vol_se;i++){
					g.drawImage(img[12],230+i*15,437,878,168,7,50);
				}

				if(si_lyr==SCN_T_OPT){
					g.setColor(100,100,100);
					g.drawString(text_tex[1],(254-text_tex[1].getWidth())/2+113,((42-text_tex[1].getHeight())/2)+541);
					g.setColor(100,100,100);
					g.drawString(text_tex[2],(254-text_tex[2].getWidth())/2+113,((42-text_tex[2].getHeight())/2)+609);

					if(givar[10]==9){
						g.drawImage(img[12],106,676,644,816,268,44);
					}else{
						g.drawImage(img[13],113,677,rand(466),965,254,42);
					}
					g.setColor(255,255,255);
					g.drawString(text_tex[3],(254-text_tex[3].getWidth())/2+113,((42-text_tex[3].getHeight())/2)+677);
				}else{
					for(int i=0;i<3;i++){
						if(givar[10]==7+i){
							g.drawImage(img[12],106,i*68+540,644,816,268,44);
						}else{
							g.drawImage(img[13],113,i*68+541,rand(466),965,254,42);
						}
						g.setColor(255,255,255);
						g.drawString(text_tex[1+i],(254-text_tex[1+i].getWidth())/2+113,i*68+541+((42-text_tex[1+i].getHeight())/2));
					}
				}
				
				// The confirm dialog dims the whole screen and draws the two bt[14] and bt[15]
				// choices with hover from givar[28].
				if(givar[1]!=0){
					g.setColor(0,0,0,128);
					g.fillRect(0,0,480,800);
					g.setColor(255,255,255);
					g.fillRect(15,313,450,174);
					g.setColor(0,0,0);
					g.fillRect(16,314,448,172);
					g.drawImage(img[12],16,314,550,362,448,67);
					if(givar[28]==14){
						g.drawImage(img[12],36,413,828,118,196,50);
					}else{
						g.drawImage(img[12],36,413,828,68,196,50);
					}
					if(givar[28]==15){
						g.drawImage(img[12],248,413,828,118,196,50);
					}else{
						g.drawImage(img[12],248,413,828,68,196,50);
					}
					g.setColor(255,255,255);
					int i=4;
					g.drawString(text_tex[i],16+(448-text_tex[i].getWidth())/2,314+(67-text_tex[i].getHeight())/2);
					i=5;
					g.drawString(text_tex[i],36+(196-text_tex[i].getWidth())/2,413+(50-text_tex[i].getHeight())/2);
					i=6;
					g.drawString(text_tex[i],248+(196-text_tex[i].getWidth())/2,413+(50-text_tex[i].getHeight())/2);
				}
				if(givar[6]!=0){
					kabe_k();
				}
			}
			break;
		case SCN_G_MAIN:
			{
				// Scales a 240x400 source image to full screen; the frame counter chooses among
				// img[0..9].
				g.drawScaledImage(img[givar[0]%10],0,0,480,800,0,0,240,400);
				for(int i=0;i<tiri.length;i++){
					if(tiri[i][0]!=0){
						g.drawImage(img[12],tiri[i][1],tiri[i][2],300+(tiri[i][0]-1)*5,950,5,6);
					}
				}
				p_kaku();
				if(givar[13]>=4){
					kabe_k();
				}
				// target column marker for the tap control mode
				if(sousa==1 && givar[13]>=5 && givar[13]<=6 && givar[25]!=0){
					g.setRenderMode(1);
					g.setImageAlpha(givar[25]*255/10);
					g.drawImage(img[12],24+givar[24]*48,givar[4]-kabe[1][givar[24]],865,860,48,139);
					if(givar[24]==9){
						g.drawImage(img[12],-24,givar[4]-kabe[1][givar[24]],865,860,48,139);
					}
					g.setImageAlpha(255);
					g.setRenderMode(0);
				}
				for(int i=0;i<ase.length;i++){
					if(ase[i][0]!=0){
						g.drawImage(img[12],ase[i][1],ase[i][2],(ase[i][0]-1)*180+ase[i][3]*30,988,30,26);
					}
				}
				// Crush flash: the frame f counts 4 down to 0 as givar[19] counts down from 10. It
				// is drawn a second time 480 pixels to the left when it crosses the right edge.
				if(givar[18]==14 && givar[19]!=0){
					int f=4-(givar[19]-1)/2;
					int X=(givar[20]*48+givar[2]-31+480)%480;
					int Y=560-kabe[1][givar[20]]-55;
					g.drawImage(img[12],X,Y,f*110,420,110,110);
					if(X>=370){
						g.drawImage(img[12],X-480,Y,f*110,420,110,110);
					}
				}
				// In step 11 the counter panel slides down 2 pixels per frame after frame 30,
				// stopping at 260.
				int yy=0;
				if(givar[37]==1 && givar[13]==11){
					yy=(givar[7]-30)*2;
					if(yy<0){
						yy=0;
					}else if(yy>260){
						yy=260;
					}
				}
				g.drawImage(img[12],384,yy+640,725,236,96,24);
				// Digits are drawn right to left with a do-while, so a counter of 0 still shows
				// one digit.
				int n=436,s=givar[14];
				do{
					g.drawImage(img[12],n,yy+663,s%10*41+360,985,41,29);
					s/=10;
					n-=38;
				}while(s>0);
				g.drawImage(img[12],0,yy+695,0,sousa*105,480,105);
				if(sousa==0){
					if(givar[24]==1){
						g.drawImage(img[12],0,695,480,141,124,105);
					}
					if(givar[25]==1){
						g.drawImage(img[12],356,695,480,141,124,105);
					}
				}else if(sousa==2){
					if(givar[24]==1){
						g.drawImage(img[12],0,695,480,141,124,105);
					}
					if(givar[25]==1){
						g.drawImage(img[12],124,695,480,141,124,105);
					}
				}else if(sousa==3){
					if(givar[24]==1){
						g.drawImage(img[12],232,695,480,141,124,105);
					}
					if(givar[25]==1){
						g.drawImage(img[12],356,695,480,141,124,105);
					}
				}
				if(givar[37]==0){
					int y=0;
					if(koukoku==1){
						y=74;
					}
					if(givar[10]==13){
						g.drawImage(img[12],0,y,604,141,112,62);
					}else{
						g.drawImage(img[12],0,y,604,203,112,62);
					}
				}
				// Stage-0 caption during the last 96 countdown frames of step 5, placed over the
				// first cracked column.
				if(givar[15]==0 && givar[13]==5 && givar[7]>=sdat[givar[15]*10+6]-96){
					int t=96-(givar[7]-(sdat[givar[15]*10+6]-96));
					int j;
					for(j=0;j<10 && kabe[2][j]==0;j++){
					}
					g.drawImage(img[12],j*48+givar[2],givar[3]-68,t/2%4*48+480,0,48,68);
					g.drawImage(img[12],j*48+givar[2]-98,givar[3]+18-k_moji[t%16],480,68,245,73);
				}
				if(givar[37]==1 && givar[13]==11){
					int j=(givar[7]-60)*2;
					if(j<0){
						j=0;
					}else if(j>201){
						j=201;
					}
					g.drawImage(img[12],0,-97+j,480,265,480,97);
					if(givar[7]>=165){
						j=givar[7]-165;
						if(j>60){
							j=60;
						}
						g.setImageAlpha(j*255/60);
						g.drawImage(img[12],149,321,828,0,181,24);
						int c=0;
						s=givar[14];
						do{
							c++;
							s/=10;
						}while(s>0);
						// Centres c big digits that are 81 wide with a 2-pixel gap. For two digits
						// the width is 164, so the units digit goes at (480-164)/2+83=241 and the
						// tens digit at 158.
						int X=c*81+(c-1)*2;
						X=(480-X)/2+(X-81);
						s=givar[14];
						do{
							g.drawImage(img[14],X,352,s%10*81,874,81,108);
							s/=10;
							X-=83;
						}while(s>0);
						for(int i=1;i<3;i++){
							g.setImageAlpha(j*255/60);
							g.drawImage(img[12],97,i*68+531,644,620,286,63);
							if(givar[10]==i+16){
								g.drawImage(img[12],106,i*68+540,644,816,268,44);
							}else{
								g.drawImage(img[13],113,i*68+541,rand(466),965,254,42);
							}
							g.setColor(255,255,255,j*255/60);
							g.drawString(text_tex[i],(254-text_tex[i].getWidth())/2+113,i*68+541+(42-text_tex[i].getHeight())/2);
						}
						g.setImageAlpha(255);
					}
					// The blinking banner for a new best counter alternates every two frames.
					if(givar[7]>=225 && givar[39]==0){
						int f=givar[0]/2%2;
						g.drawImage(img[12],140,453,644,860+f*24,199,24);
					}
				}
				if(givar[6]>=1 && givar[6]<=3){
					kabe_k();
				}
			}
			break;
		case SCN_TAIKEN:
			g.drawImage(img[16],0,0);
			if(givar[6]>=1 && givar[6]<=3){
				kabe_k();
			}
			break;
		case SCN_M_K1:
		case SCN_M_K2:
			{
				g.drawImage(img[13],0,0,0,0,480,243);
				g.drawImage(img[13],0,243,480,407,480,241);
				g.drawImage(img[14],0,484,0,0,480,316);
				// The large number is ten[3], the latest counter; the three small rows below it
				// are the top three.
				int n=380,s=ten[3];
				do{
					g.drawImage(img[14],n,121,s%10*81,874,81,108);
					s/=10;
					n-=83;
				}while(s>0);
				for(int i=0;i<3;i++){
					n=280+i*20;
					s=ten[i];
					do{
						g.drawImage(img[12],n,324+i*61,s%10*41+360,985,41,29);
						s/=10;
						n-=41;
					}while(s>0);
				}
				// While ten[4] is 0, the first button is drawn without its plate and with grey
				// text, matching its disabled hit test.
				if(ten[4]==1){
					if(givar[10]==19){
						g.drawImage(img[12],106,540,644,816,268,44);
					}else{
						g.drawImage(img[13],113,541,rand(466),965,254,42);
					}
					g.setColor(255,255,255);
				}else{
					g.setColor(100,100,100);
				}
				g.drawString(text_tex[0],(254-text_tex[0].getWidth())/2+113,((42-text_tex[0].getHeight())/2)+541);

				if(givar[10]==20){
					g.drawImage(img[12],106,608,644,816,268,44);
				}else{
					g.drawImage(img[13],113,609,rand(466),965,254,42);
				}
				g.setColor(255,255,255);
				int t=1;
				if(si_scn==SCN_M_K1){
					t=2;
				}
				g.drawString(text_tex[t],(254-text_tex[t].getWidth())/2+113,((42-text_tex[t].getHeight())/2)+609);

				if(givar[10]==21){
					g.drawImage(img[12],106,676,644,816,268,44);
				}else{
					g.drawImage(img[13],113,677,rand(466),965,254,42);
				}
				g.setColor(255,255,255);
				g.drawString(text_tex[3],(254-text_tex[3].getWidth())/2+113,((42-text_tex[3].getHeight())/2)+677);

				if(givar[1]!=0){
					g.setColor(64,64,64,192);
					g.fillRect(0,380,480,40);
					g.setColor(255,255,255);

					int i=givar[1]-1+4;
					g.drawString(text_tex[i],240-text_tex[i].getWidth()/2,400-text_tex[i].getHeight()/2);
				}
				if(givar[6]!=0){
					kabe_k();
				}
			}
			break;
		case SCN_M_K3:
		case SCN_M_K4:
		{
			g.drawImage(img[14],0,379,0,632,480,242);
			for(int i=0;i<5;i++){
				for(int j=0;j<name_str.length;j++)
				{
					// Each reel draws all 38 characters at 54-pixel spacing from its offset and
					// wraps them by the full reel height. Only those inside the window between y
					// 348 and 620 are drawn.
					int Y=j*54+485-name_c[i];
					if(Y<0){
						Y+=name_str.length*54;
					}else if(Y>800){
						Y-=name_str.length*54;
					}
					if(Y>348 && Y<620){
						g.drawImage(img[14],i*93+41,Y,narabi[j]%13*27+480,narabi[j]/13*31+50,27,31);
					}
				}
			}
			g.drawImage(img[13],0,0,0,0,480,243);
			g.drawImage(img[13],0,242,480,828,480,137);
			g.drawImage(img[13],0,620,480,648,480,180);
			int n=380,s=ten[3];
			while(true){
				g.drawImage(img[14],n,121,s%10*81,874,81,108);
				s/=10;
				n-=83;
				if(s<=0){
					break;
				}
			}
			for(int i=0;i<5;i++){
				g.drawImage(img[14],153+i*37,316,narabi[name_e[i]]%13*27+480,narabi[name_e[i]]/13*31+50,27,31);
			}
			if(givar[10]==22){
				g.drawImage(img[12],31,675,828,24,190,44);
			}else{
				g.drawImage(img[13],38,676,rand(544),965,176,42);
			}
			g.setColor(255,255,255);
			g.drawString(text_tex[0],(176-text_tex[0].getWidth())/2+38,((42-text_tex[0].getHeight())/2)+676);

			if(givar[10]==23){
				g.drawImage(img[12],259,675,828,24,190,44);
			}else{
				g.drawImage(img[13],266,676,rand(544),965,176,42);
			}
			g.setColor(255,255,255);
			g.drawString(text_tex[1],(176-text_tex[1].getWidth())/2+266,((42-text_tex[1].getHeight())/2)+676);
				
			if(givar[1]!=0){
				g.setColor(64,64,64,192);
				g.fillRect(0,380,480,40);
				g.setColor(255,255,255);
	
				int i=givar[1]-1+2;
				g.drawString(text_tex[i],240-text_tex[i].getWidth()/2,400-text_tex[i].getHeight()/2);
			}
			break;
		}
		case SCN_M_K5:
		case SCN_M_K6:
			{
				int i=givar[1]^1;
				g.setColor(0,0,0);
				g.fillRect(0,402,480,398);
				for(int j=0;j<100;j++){
					// Rows are 32 pixels apart, shifted by the scroll, and rows outside the list
					// area are skipped.
					int Y=j*32-givar[44]+3+402;
					if(Y<383 || Y>=800){
						continue;
					}
					suuji_l(j+1,67,Y);
					for(int a=0;a<5;a++){
						g.drawImage(img[12],177+a*17,Y,narabi[get_name[i][j][a]]%13*17+644,narabi[get_name[i][j][a]]/13*19+908,17,19);
					}
					suuji_l(get_score[i][j][0],337,Y);
				}
				g.setColor(65,65,65);
				g.fillRect(469,404,10,393);
				g.setColor(131,131,131);
				int s=48,p=givar[44];
				// The thumb is 48 pixels tall and moves 343 pixels over the full 0..2795 scroll
				// range.
				int Y=p*343/2795;
				g.fillRect(470,Y+405,8,s);
				if(i==1){
					g.drawImage(img[13],0,0,0,0,480,243);
					g.drawImage(img[13],0,238,480,243,480,164);
					s=ten[3];
				}else{
					g.drawImage(img[13],0,0,480,0,480,243);
					g.drawImage(img[13],0,238,0,243,480,164);
					s=ten[0];
				}
				int n=380;
				while(true){
					g.drawImage(img[14],n,121,s%10*81,874,81,108);
					s/=10;
					n-=83;
					if(s<=0){
						break;
					}
				}
				int f=givar[0]/2%2;
				if(givar[10]==24){
					g.drawImage(img[12],4,270,725,59,103,59);
				}else{
					g.drawImage(img[12],4,270,725,0,103,59);
				}
				g.drawImage(img[12],3,270,550+f*105,429,105,50);
				if(givar[10]==25){
					if(i==1){
						g.drawImage(img[12],373,270,725,177,103,59);
					}else{
						g.drawImage(img[12],373,270,644,742,103,59);
					}
				}else{
					if(i==1){
						g.drawImage(img[12],373,270,725,118,103,59);
					}else{
						g.drawImage(img[12],373,270,644,683,103,59);
					}
				}
				g.drawImage(img[12],372,270,760+f*105,429,105,50);

				s=get_rank[i];
				int c=0;
				do{
					c++;
					s/=10;
				}while(s>0);
				// Centres the rank digits together with the 71-pixel suffix image that follows
				// them.
				int X=c*41-(c-1)*3+53;
				X=X/2+240-71;
				g.drawImage(img[12],X,280,930,620,71,53);
				Y=280;
				X=X-41;
				
				s=get_rank[i];
				while(true){
					g.drawImage(img[12],X,Y,s%10*41+360,985,41,29);
					s/=10;
					X-=38;
					if(s<=0){
						break;
					}
				}
			}
			break;
		case SCN_M_K7:
			{
				int i=givar[1]^1;
				int yy=0;
				if(koukoku==1){
					yy=74;
				}
				g.setColor(0,0,0);
				g.fillRect(0,0,480,800);
				for(int j=0;j<100;j++){
					// Same list as SCN_M_K5/6 but starting higher, at 164 plus the koukoku offset.
					int Y=j*32-givar[44]+3+164+yy;
					if(Y<yy+164-19 || Y>=800){
						continue;
					}
					suuji_l(j+1,67,Y);
					for(int a=0;a<5;a++){
						g.drawImage(img[12],177+a*17,Y,narabi[get_name[i][j][a]]%13*17+644,narabi[get_name[i][j][a]]/13*19+908,17,19);
					}
					suuji_l(get_score[i][j][0],337,Y);
				}
				g.setColor(65,65,65);
				g.fillRect(469,yy+166,10,636-yy-5);
				g.setColor(131,131,131);
				// Thumb length is the visible height times the track length over the total list
				// height 3193. Its position scales the offset over the scroll limit used in func.
				int s=(636-yy)*(629-yy)/3193;
				int p=givar[44];
				int Y=p*(629-yy-s)/(3193-(636-yy));
				g.fillRect(470,Y+167+yy,8,s);
				if(i==1){
					g.setColor(69,0,124);
					g.fillRect(0,0,480,7+yy);
					g.drawImage(img[13],0,0+yy,480,243,480,164);
				}else{
					g.setColor(80,19,37);
					g.fillRect(0,0,480,7+yy);
					g.drawImage(img[13],0,0+yy,0,243,480,164);
				}
				int f=givar[0]/2%2;
				if(givar[10]==26){
					g.drawImage(img[12],4,yy+32,725,59,103,59);
				}else{
					g.drawImage(img[12],4,yy+32,725,0,103,59);
				}
				g.drawImage(img[12],3,yy+32,550+f*105,429,105,50);
				if(givar[10]==27){
					if(i==1){
						g.drawImage(img[12],373,yy+32,725,177,103,59);
					}else{
						g.drawImage(img[12],373,yy+32,644,742,103,59);
					}
				}else{
					if(i==1){
						g.drawImage(img[12],373,yy+32,725,118,103,59);
					}else{
						g.drawImage(img[12],373,yy+32,644,683,103,59);
					}
				}
				g.drawImage(img[12],372,yy+32,760+f*105,429,105,50);
			}
			break;
		}
	}
	/**
	 * Skips every frame until the activity's handler exists, then latches input, runs func and
	 * then draw. Any exception ends only the current frame.
	 */
	public void onDrawFrame(GL10 gl)
	{
		try{
		if(((SpaceActivity)context).handler==null){
			return;
		}
		
		// fps_cnt restarts at 1 each time a second has passed since fps_time.
		fps_cnt++;
		if(System.currentTimeMillis()>=fps_time+1000){
			fps_cnt=1;
			fps_time=System.currentTimeMillis();
		}
		//[key]
		si_x_p=si_x;
		si_y_p=si_y;
		si_x=si_x_tmp;
		si_y=si_y_tmp;
		// A press takes priority over a release that arrives in the same frame: si_up_tmp is left
		// pending and becomes si_up on the next frame. On a press the previous position is set to
		// the press point.
		if(si_down_tmp!=0){
			si_touch=1;
			si_down=1;
			si_down_tmp=0;
			si_x_p=si_x_down=si_x_down_tmp;
			si_y_p=si_y_down=si_y_down_tmp;
			si_up=0;
		}else if(si_up_tmp!=0){
			si_touch=0;
			si_down=0;
			si_up=si_up_tmp;
			si_up_tmp=0;
		}else{
			si_down=0;
			si_up=0;
		}
		// Back and menu presses are one-shot; clearing the _tmp fields means each press is seen
		// for exactly one frame.
		si_back=si_back_tmp;
		si_back_tmp=0;
		si_menu=si_menu_tmp;
		si_menu_tmp=0;

		si_cnt=(si_cnt+1)%Integer.MAX_VALUE;

		// Snapshots the touch tables so func sees one consistent set for the whole frame while new
		// events collect in key_tmp.
		key_cnt2=key_cnt;
		key_cnt=0;
		for(int i=0;i<KEYMAX;i++){
			for(int j=0;j<3;j++){
				key_tbl[i][j]=key_tmp[i][j];
				key_tmp[i][j]=0;
			}
		}
		// g.clear runs between the logic and the drawing. ondraw_cnt records how far the frame
		// got.
		func(gl);
		ondraw_cnt=1;
		
		g.clear();
		
		draw(gl);
		ondraw_cnt=2;
		}catch(Exception e){
		}
	}
	
	/**
	 * Builds kabe for a fresh cover (lv 0) or for the current stage (lv nonzero). Random heights
	 * use rand(ma-mi+1)+mi, so lv 0 gives 0..90 and stage 0, with ma=0, gives flat rows.
	 */
	void kabe_s(int lv)
	{
		int mi=0,ma=90;
		int r;
		
		//kabe
		if(lv!=0){
			ma=sdat[givar[15]*10+0];
		}
		for(int i=0;i<10;i++){
			kabe[0][i]=kabe[1][i]=rand(ma-mi+1)+mi;
			kabe[2][i]=0;
		}
		//初期クラック
		if(lv!=0){
			// The crack count lies between sdat k=1 and k=2. Stage 0 places its crack in columns
			// 3..5. Later stages retry rand(9) until they find an uncracked column among 0..8, so
			// the count must stay at or below 9, and the table keeps it at 3 or less.
			r=sdat[givar[15]*10+1]+rand(sdat[givar[15]*10+2]-sdat[givar[15]*10+1]+1);
			for(int i=0;i<r;i++){
				int no=0,sk=0;
				if(givar[15]==0){
					no=rand(3)+3;
				}else{
					do{
						no=rand(9);
					}while(kabe[2][no]!=0);
				}
				//crack
				sk=sdat[givar[15]*10+3]+
					rand(sdat[givar[15]*10+4]-sdat[givar[15]*10+3]+1);
				// Depth is capped at 90 and raises the upper row. Anything above height 90 is
				// taken from the lower row instead, so the total gap stays the same.
				if(sk>90){
					sk=90;
				}
				kabe[2][no]=sk;
				kabe[0][no]+=sk;
				if(kabe[0][no]>90){
					sk=kabe[0][no]-90;
					kabe[0][no]=90;
					kabe[1][no]-=sk;
				}
				// With even odds, both rows drop by the same random amount up to the lower height;
				// the crack is deepened without changing its width.
				if(rand(100)>=50){
					sk=rand(kabe[1][no]+1);
					kabe[0][no]-=sk;
					kabe[1][no]-=sk;
				}
			}
		}
		// lv 0 leaves the rows fully open at 0 and 890 and starts the closing phase of kiri_s with
		// givar[6]=1.
		if(lv==0){
			kabe[0][10]=48+rand(496);
			kabe[0][11]=580+rand(444);
			kabe[0][12]=10;
			kabe[1][10]=48+rand(496);
			kabe[1][11]=rand(444);
			kabe[1][12]=10;

			givar[2]=24;
			givar[3]=0;
			givar[4]=890;

			givar[5]=6000;
			givar[6]=1;
			givar[8]=0;

			soundPlay(9);
		}else{
			// The texture x range starts at 48 and ends at 1024-480, narrowed by k_t2 for the
			// landing column, so the source x in kabe_k stays within 0..1024 after givar[8] has
			// moved by the same amount. For column 0, mi=240 and the range width is 304.
			mi=44+4;
			ma=480;
			givar[9]=givar[20];
			int k=k_t2[givar[9]];
			if(k>0){
				mi+=k;
			}else{
				ma+=k*-1;
			}
			k=1024-ma-mi;
			kabe[0][10]=mi+rand(k);
			kabe[0][11]=580+rand(444);
			kabe[0][12]=10;
			kabe[1][10]=mi+rand(k);
			kabe[1][11]=rand(444);
			kabe[1][12]=10;
			givar[2]=k_t1[givar[9]];
			givar[3]=givar[30]=560-sdat[givar[15]*10+5];
			givar[4]=560;

			r=0;
			// Pushes the rows off screen with steps of 1, 2, 5, 10, 20 and then 40. Stage 0 starts
			// the upper row at 560-240=320, and after 13 steps totalling 358 it sits at -38 and
			// the lower row at 918; step 4 later returns them by the same total.
			do{
				givar[3]-=k_t4[r];
				givar[4]+=k_t4[r];
				if(++r>k_t4.length-1){
					r=k_t4.length-1;
				}
			}while(givar[3]>=0 || givar[4]<=800);
			givar[5]=6000;
			givar[6]=0;

			givar[13]=4;
			givar[7]=0;
			givar[8]=0;
			givar[18]=7;
			givar[19]=0;
			givar[20]=4;
			// In mode 1 the tap target starts at the landing column 4, so the character does not
			// move before the first tap.
			if(sousa==1){
				givar[24]=givar[20];
				givar[25]=0;
			}
			for(int i=0;i<key_buf.length;i++){
				key_buf[i]=0;
			}
		}
	}

	/**
	 * Draws the two kabe rows as 11 visible columns, each with a green edge on the exposed face
	 * and bevels where a neighbour is taller.
	 */
	void kabe_k()
	{
		int p,y,x,o,b,d,i,j=0;
		// Finds the first column index whose slot reaches the right edge, which is the column
		// drawn at the left. With scroll 24 this gives i=9, so column 9 is drawn at x=-24 and
		// column 0 at 24, matching p_kaku's col*48+scroll.
		for(i=0;true;i++){
			if(givar[2]+i*48+48<480){
				continue;
			}
			break;
		}
		j=i%10;
		for(i=0;i<11;i++){
			p=givar[2]%48-48+i*48;
			y=givar[3]-kabe[0][(j+i)%10];
			x=kabe[0][10]-givar[8]-(48-givar[2]%48)+i*48;
			g.drawImage(img[kabe[0][12]],p,givar[3]-580,x,kabe[0][11],48,580-kabe[0][(j+i)%10]);

			g.setColor(0,0,0);
			g.fillRect(p,y-3-4,48,7);
			g.setColor(108,255,0);
			g.fillRect(p,y-3-3,48,5);
			o=kabe[0][(j+i+9)%10];
			d=kabe[0][(j+i+0)%10];
			// A bevel is drawn only where the left or right neighbour is taller (b>0); equal or
			// shorter neighbours get only the top edge.
			if((b=o-d)>0){
				g.setColor(0,0,0);
				g.fillRect(p,y-3-4-b,3+4,b+7);
				g.setColor(108,255,0);
				g.fillRect(p+1,y-3-4-b+1,5,b+5);
				g.fillRect(p+1,y-3-3,5+1,5);
				g.fillRect(p,y-3-4-b+1,5+1,5);
			}
			o=kabe[0][(j+i+1)%10];
			d=kabe[0][(j+i+0)%10];
			if((b=o-d)>0){
				int q=p+41;
				g.setColor(0,0,0);
				g.fillRect(q,y-3-4-b,3+4,b+7);
				g.setColor(108,255,0);
				g.fillRect(q+1,y-3-4-b+1,5,b+5);
				g.fillRect(q,y-3-3,5+1,5);
				g.fillRect(q+1,y-3-4-b+1,5+1,5);
			}
			
			y=givar[4]-kabe[1][(j+i)%10];
			x=kabe[1][10]-givar[8]-(48-givar[2]%48)+i*48;
			// The source y is moved by 90 minus the height so the texture stays aligned with the
			// world as column heights change.
			g.drawImage(img[kabe[1][12]],p,y,x,kabe[1][11]+(90-kabe[1][(j+i)%10]),48,580);

			g.setColor(0,0,0);
			g.fillRect(p,y,48,3+4);
			g.setColor(108,255,0);
			g.fillRect(p,y+1,48,3+2);
			
			o=kabe[1][(j+i+0)%10];
			d=kabe[1][(j+i+9)%10];
			if((b=o-d)>0){
				g.setColor(0,0,0);
				g.fillRect(p,y,3+4,b+7);
				g.setColor(108,255,0);
				g.fillRect(p+1,y+1,5,b+5);
				g.fillRect(p+1,y+1,5+1,5);
				g.fillRect(p,y+b+1,5+1,5);

			}
			o=kabe[1][(j+i+0)%10];
			d=kabe[1][(j+i+1)%10];
			if((b=o-d)>0){
				int q=p+41;
				g.setColor(0,0,0);
				g.fillRect(q,y,3+4,b+7);
				g.setColor(108,255,0);
				g.fillRect(q+1,y+1,5,b+5);
				g.fillRect(q,y+1,5+1,5);
				g.fillRect(q+1,y+b+1,5+1,5);
			}
		}
	}
	/**
	 * Cover transition. Phase 1 closes both rows with speed times 1.3 per frame from 6 pixels (6,
	 * 7, 10, 13 and so on); phase 2 shakes; phase 3 opens. The method returns 1 once at the end of
	 * the shake, 2 once when fully open, and 0 otherwise.
	 */
	int kiri_s()
	{
		int ret=0;
		if(givar[6]==1){
			givar[3]+=givar[5]/1000;
			givar[4]-=givar[5]/1000;
			givar[5]=givar[5]*1300/1000;
			// The rows meet at 445; whichever row gets there first, both are snapped to 445.
			if(givar[3]>=445 || givar[4]<=445){
				givar[3]=givar[4]=445;
				givar[6]=2;
				givar[7]=yure_t.length;
				soundPlay(5);
			}
		}else if(givar[6]==2){
			// Shakes through yure_t from index length-1 down to 1; reaching 0 ends the shake and
			// restarts the speed for opening.
			givar[7]--;
			if(givar[7]<=0){
				ret=1;
				givar[5]=6000;
				givar[6]=3;
				soundPlay(10);
			}else{
				givar[3]+=yure_t[givar[7]];
				givar[4]+=yure_t[givar[7]];
			}
		}else if(givar[6]==3){
			givar[3]-=givar[5]/1000;
			givar[4]+=givar[5]/1000;
			givar[5]=givar[5]*1300/1000;
			if(givar[3]<=0 || givar[4]>=890){
				givar[3]=0;
				givar[4]=890;
				givar[6]=0;
				ret=2;
			}
		}
		return ret;
	}
	/**
	 * Advances the character state in givar[18] with its timer givar[19], y position givar[21] and
	 * base pattern givar[22]. Once the state is 0, it reads the next move or the hold-to-pose
	 * input.
	 */
	void jiki()
	{
		// The state machine is frozen while a pose in givar[38] is held.
		if(givar[38]==0){
			switch(givar[18]){
			case 0:
			case 9:
				{
					//pos
					givar[19]++;
					// Idle states track the top of the lower row under the character every frame
					// and pick a new random base pattern every two frames.
					givar[21]=givar[4]-kabe[1][givar[20]];
					if(givar[19]>=2){
						givar[19]=0;
						givar[22]=rand(6);
					}
					break;
				}
			case 1:
			case 2:
			case 3:
			case 4:
				{
					//pos
					givar[19]++;
					givar[21]=givar[4]-kabe[1][givar[20]];
					if(givar[18]==1 || givar[19]==2){
						givar[22]=rand(6);
					}
					if(givar[19]>=4){
						givar[18]=0;
						givar[19]=0;
						givar[22]=rand(6);
					}
					break;
				}
			case 5:
				{
					// State 5 rises by p_t2 each frame, then moves to state 6, which only holds
					// the timer at 0.
					givar[19]++;
					if(givar[19]>=p_t2.length){
						givar[18]=6;
						givar[19]=0;
					}
					//pos
					givar[21]-=p_t2[givar[19]];
					break;
				}
			case 6:
				{
					givar[19]=0;
					break;
				}
			case 7:
				{
					//大
					givar[19]++;
					// State 7 falls by p_t1 per frame until it reaches the row top, then snaps to
					// it and moves to state 8.
					int a=givar[19];
					if(a>p_t1.length-1){
						a=p_t1.length-1;
					}
					//pos
					givar[21]+=p_t1[a];
					ase_set(25,-14,31,-15);
					if(givar[21]>=givar[4]-kabe[1][givar[20]])
					{
						givar[18]=8;
						givar[19]=0;
						givar[21]=givar[4]-kabe[1][givar[20]];
					}
					break;
				}
			case 8:
				{
					//仕上げ
					givar[19]++;
					//pos
					givar[21]=givar[4]-kabe[1][givar[20]];
					if(givar[19]>=2){
						givar[18]=0;
						givar[19]=0;
						//pat
						givar[22]=rand(6);
					}
					break;
				}
			case 10:
				{
					//小
					givar[19]++;
					//pos
					givar[21]=givar[4]-kabe[1][givar[20]];
					ase_set(10,-17,28,-5);
					if(givar[19]>=2){
						givar[19]=0;
						//pat
						givar[22]=rand(4)+2;
					}
					break;
				}
			case 11:
				{
					//太寝
					//pos
					givar[21]=givar[4]-kabe[1][givar[20]];
					// State 11 only spawns sprites using the chance and ase_t row chosen at
					// contact.
					ase_set(givar[35],ase_t[givar[36]*3+0],ase_t[givar[36]*3+1],ase_t[givar[36]*3+2]);
					break;
				}
			case 12:
				{
					//クリア下
					givar[19]++;
					//pos
					givar[21]++;
					break;
				}
			case 13:
				{
					//クリア上
					givar[19]++;
					// After 17 frames state 13 becomes state 6, which step 10 in func watches for
					// in order to restart play.
					if(givar[19]>=17){
						givar[18]=6;
						givar[19]=0;
					}
					break;
				}
			case 14:
				{
					//仕上げ2
					//anime
					if(givar[19]>0){
						givar[19]--;
					}
					break;
				}
			case 15:
				{
					//落下2
					givar[19]++;
					break;
				}
			}
		}
		// Moves are taken only in state 0, so a move cannot start while a step animation is still
		// playing.
		if(givar[18]==0){
			int r,l=givar[20];
			r=0;
			if(sousa==1){
				if(givar[20]!=givar[24]){
					int a=l;
					int b=l;
					// Walks left and right from the current column in parallel until one side
					// reaches the target; the left side is checked first, so ties go left. From 4
					// to 9, both walks take 5 steps and the move is left.
					while(true){
						a=(a-1+10)%10;
						b=(b+1)%10;
						if(a==givar[24]){
							r=1;
							break;
						}else if(b==givar[24]){
							r=2;
							break;
						}
					}
				}
			}else{
				// Outside mode 1, the next queued press is popped and the queue shifts down,
				// keeping its order.
				if(key_buf[0]!=0){
					r=key_buf[0];
					for(int i=0;i<key_buf.length-1;i++){
						key_buf[i]=key_buf[i+1];
					}
					key_buf[key_buf.length-1]=0;
				}
			}
			if(r==0){
				givar[23]=0;
				int koe_on=0;
				// With no move, holding a finger in the play area (y from 74 up to the control
				// strip) sets a pose: the left half gives pose 1 with voice 12..15, or 20 at 30 in
				// 1000; the right half gives poses 2..5 with voices 16..19.
				if(si_touch!=0){
					int hi=695;
					if(sousa==1){
						hi=400;
					}
					if(si_y<hi && si_y>=74){
						koe_on=1;
						if(si_x<480/2){
							if(givar[38]!=1){
								givar[38]=1;
								givar[19]=0;
								//コエストップ
								koe_stop();
								if(rand(1000)<30)
								{
									r=20;
								}else{
									r=rand(4)+12;
								}
								soundPlay(r);
							}else{
								givar[19]++;
							}
						}else{
							if(givar[38]<=1){
								givar[38]=rand(4)+2;
								koe_stop();
								soundPlay(rand(4)+16);
							}
						}
					}
				}
				// Releasing, or touching outside the area, stops the voice and returns to state 0.
				if(koe_on==0 && givar[38]!=0){
					koe_stop();
					givar[38]=0;
					givar[18]=0;
					givar[19]=0;
					givar[22]=rand(6);
				}
			}else{
				koe_stop();
				givar[38]=0;
				givar[19]=0;
				int a=kabe[1][givar[20]];
				if(r==1){
					givar[20]=(givar[20]-1+10)%10;
					givar[23]=1;
				}else if(r==2){
					givar[20]=(givar[20]+1)%10;
					givar[23]=2;
				}
				int b=kabe[1][givar[20]];
				// wa is the old column height minus the new one. Up to -42 means a big climb
				// (state 3), up to -10 a climb (state 2), up to 9 a level step (state 1) with
				// givar[26] set to the higher of the two, and anything larger a drop (state 4)
				// from the old height.
				int wa=a-b;
				if(wa<=-42){
					givar[18]=3;
				}else if(wa<=-10){
					givar[18]=2;
				}else if(wa<=9){
					givar[18]=1;
					givar[26]=a;
					if(wa<0){
						givar[26]=b;
					}
				}else{
					givar[18]=4;
					givar[26]=a;
				}
			}
		}
	}
	/**
	 * Draws the character at x=column*48+scroll on the lower row top, using an offset and cell
	 * chosen from the held pose or from the jiki state.
	 */
	void p_kaku()
	{
		int x,y,p=0;
		x=givar[20]*48+givar[2];
		y=givar[4]-kabe[1][givar[20]];
		if(givar[38]!=0){
			if(givar[38]==1){
				p=17;
				if(givar[19]%4>=2){
					p=16;
				}
			}else if(givar[38]>=2 && givar[38]<=5){
				p=givar[38]+10;
			}
		}else{
			switch(givar[18]){
			case 0:
			case 9:
			case 10:
			case 11:
				{
					//pat
					p=givar[22];
					break;
				}
			case 1:
				{
					//pat
					p=givar[22];
					//flip
					if(givar[19]<2){
						if(givar[23]==1){
							x+=24;
						}else{
							x-=24;
						}
					}
					y=givar[4]-givar[26];
					break;
				}
			case 2:
				{
					//flip
					if(givar[19]<2){
						if(givar[23]==1){
							p=10;
							x+=24;
						}else{
							p=11;
							x-=24;
						}
					}else{
						if(givar[23]==1){
							p=8;
						}else{
							p=9;
						}
					}
					break;
				}
			case 3:
				{
					//pos
					if(givar[19]<2){
						y+=45;
						if(givar[23]==1){
							p=6;
							x+=48;
						}else{
							p=7;
							x-=48;
						}
					}else{
						if(givar[23]==1){
							p=8;
						}else{
							p=9;
						}
					}
					break;
				}
			case 4:
				//落下1
				{
					//pos
					if(givar[19]<2){
						if(givar[23]==1){
							p=10;
							x+=24;
						}else{
							p=11;
							x-=24;
						}
						y=givar[4]-givar[26];
					}else{
						if(givar[23]==1){
							p=8;
						}else{
							p=9;
						}
					}
					break;
				}
			case 5:
				//da-
				{
					p=16;
					//pos
					y=givar[21];
					break;
				}
			case 6:
				//da-
				{
					//pos
					y=givar[21];
					p=16;
					break;
				}
			case 7:
				//da-lv2
				{
					//pos
					y=givar[21];
					p=17;
					if(givar[19]%4>=2){
						p=16;
					}
					break;
				}
			case 8:
				//爆発
				{
					p=18;
					break;
				}
			case 12:
				//クリア
				{
					p=23;
					x-=79;
					//pos
					y=givar[21];
					break;
				}
			case 13:
				//クリア2
				{
					p=24;
					x-=13;
					//pos
					y=givar[21];
					break;
				}
			case 14:
				//仕上げ2
				{
					p=25;
					break;
				}
			case 15:
				//落下2
				{
					p=17;
					if(givar[19]%4>=2){
						p=16;
					}
					break;
				}
			}
		}
		// Cells 0..22 come from a 4-wide sheet of 48x60 cells. Any sprite within 48 pixels of the
		// right edge is drawn a second time 480 pixels to the left, so it wraps around.
		if(p<=22){
			x=(x+480)%480;
			g.drawImage(img[12],x,y-60,p%4*48+444,p/4*60+620,48,60);
			if(x>=480-48){
				g.drawImage(img[12],x-480,y-60,p%4*48+444,p/4*60+620,48,60);
			}
		}else if(p==23){
			x=(x+480)%480;
			// Pattern 23 uses img[15], with frame p drawn from column p/11 and row p%11. The flip
			// mode is reset after drawing so later images are not mirrored.
			p=p_t3[givar[19]%p_t3.length];
			if(p>=21){
				g.setFlipMode(1);
				p-=21;
			}
			g.drawImage(img[15],x,y-101,p/11*206,p%11*72,206,72);
			if(x>=480-206){
				g.drawImage(img[15],x-480,y-101,p/11*206,p%11*72,206,72);
			}
			g.setFlipMode(0);
		}else if(p==24){
			x=(x+480)%480;
			p=givar[19];
			g.drawImage(img[12],x,y-93,p%6*74,p/6*110+620,74,110);
			if(x>=274){
				g.drawImage(img[12],x-480,y-93,p%6*74,p/6*110+620,74,110);
			}
		}
	}
	/**
	 * Resets the run state. givar[14] starts at 1, and the lower row layout comes later from
	 * kabe_s(1) once the cover opens.
	 */
	void game_s()
	{
		givar[0]=0;
		//ブロック関係
		givar[13]=0;		//ステップ
		givar[14]=1;		//スペースの数
		givar[15]=0;		//ステージ
		givar[16]=0;		//ステージ記憶
		givar[17]=0;		//ステージスキップフラグ	

		//キャラ関係
		givar[18]=6;		//キャラ画像・アニメパターン
		givar[19]=0;		//キャラアニメタイマー
		givar[20]=4;		//位置
		givar[21]=430;		//Y
		givar[22]=0;		//base画像
		givar[23]=0;		//キャラ向き
		//操作関係
		givar[25]=0;
		givar[24]=0;
		if(sousa==1)
		{
			givar[24]=givar[20];
		}
		
		givar[31]=0;
		givar[32]=0;
		givar[33]=0;
		givar[37]=0;		//ランキング入力フラグ
		givar[38]=0;
		
		int i;
		for(i=0;i<tiri.length;i++){
			tiri[i][0]=0;
		}
		for(i=0;i<ase.length;i++){
			ase[i][0]=0;
		}
		
		soundPlay(0);
	}
	/**
	 * With a chance of p percent, fills the first free sprite slot: a random pattern 1 or 2
	 * selects the sx or ax offset from the character, x wraps into 0..479, and y is placed
	 * relative to givar[21]. If every slot is in use, nothing is added.
	 */
	void ase_set(int p,int sx,int ax,int y)
	{
		if(rand(100)<p){
			for(int j=0;j<ase.length;j++){
				if(ase[j][0]==0){
					ase[j][0]=rand(2)+1;
					ase[j][1]=givar[20]*48+givar[2];
					if(ase[j][0]==1){
						ase[j][1]+=sx;
					}else{
						ase[j][1]+=ax;
					}
					ase[j][1]=(ase[j][1]+480)%480;
					ase[j][2]=givar[21]-60+y;
					ase[j][3]=0;
					break;
				}
			}
		}
	}
	/**
	 * Stops any stream started for sound indices 12..20, the voices that jiki plays.
	 */
	void koe_stop()
	{
		for(int i=12;i<=20;i++){
			if(sp!=null && stream_id[i]!=0){
				sp.stop(stream_id[i]);
			}
		}
	}
	/**
	 * Maps a name character to its name_str index. Characters outside the set give -1, and '-'
	 * gives 38.
	 */
	int convChar(char ch)
	{
		int n=-1;
		if(ch==' '){
			n=0;
		}else if(ch>='A' && ch<='Z'){
			n=ch+1-'A';
		}else if(ch>='0' && ch<='9'){
			n=ch+27-'0';
		}else if(ch=='.'){
			n=37;
		}else if(ch=='-'){
			n=38;
		}
		return n;
	}
	/**
	 * Set 0 uploads the entered name and the scores, then reads the result; set 1 only reads. The
	 * request carries the device id and a check value from Utility.md5 over it. The method returns
	 * 0 when the status byte is 49 and -1 otherwise or on any exception.
	 */
	int rank_t(int set)
	{
		int ret=-1;
		HttpURLConnection http=null;
		try{
			TelephonyManager tel=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			URL url;
			if(set==0){
				String name="";
				for(int i=0;i<name_e.length;i++){
					name+=name_str2[name_e[i]];
				}
				String ss="http://www.game-server.example/android/appli/mrspace/rank.php?id="+tel.getDeviceId()+
				// 保存用
					"&flag=write"+
					"&name="+name+
					"&score="+ten[3]+
					"&hiscore="+ten[0]+
					"&check="+Utility.md5("SALT_PLACEHOLDER_"+tel.getDeviceId()+"_"+ten[3]+"_"+ten[0])
				+"";
				url=new URL(ss);
			}else{
				// 読み込み用
				url=new URL("http://www.game-server.example/android/appli/mrspace/rank.php?id="+tel.getDeviceId()
					+"&flag=read&check="+Utility.md5("SALT_PLACEHOLDER_"+tel.getDeviceId()));
			}
			http=(HttpURLConnection)url.openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);

			http.connect();
			is=http.getInputStream();
			// Response layout: one status byte, then for each of two tables the rank (upload
			// only), a row count, and for each row a name length, the name bytes and a 4-byte
			// little-endian score.
			int r=readData(is,1);
			if(r==49)
			{
				for(int j=0;j<2;j++){
					if(set==0){
						get_rank[j]=readData(is,4);
					}
					// Rows beyond 100 break the loop and leave the rest of the stream unread. Rows
					// not sent are zeroed after the loop.
					int k=readData(is,4);
					int i;
					for(i=0;i<k;i++){
						if(i>=get_score[j].length){
							break;
						}
						int n=readData(is,4);
						for(int m=0;m<get_name[j][i].length;m++){
							get_name[j][i][m]=0;
						}
						// Keeps the first five name bytes and skips the rest one byte at a time,
						// so the next field starts in the right place.
						if(n>0){
							int len=Math.min(n,get_name[j][i].length);
							byte[] byt=new byte[len];
							new DataInputStream(is).readFully(byt);
							for(int m=len;m<n;m++){
								if(is.read()<0){
									break;
								}
							}
							String nm=new String(byt);
							for(int m=0;m<nm.length() && m<get_name[j][i].length;m++){
								get_name[j][i][m]=convChar(nm.charAt(m));
								
							}
						}
						for(int m=0;m<get_score[j][i].length;m++){
							get_score[j][i][m]=readData(is,4);
						}
					}
					for(;i<get_score[j].length;i++){
						for(int m=0;m<get_name[j][i].length;m++){
							get_name[j][i][m]=0;
						}
						for(int m=0;m<get_score[j][i].length;m++){
							get_score[j][i][m]=0;
						}
					}
				}
			}
			is.close();
			http.disconnect();
			// Only a successful upload clears ten[4] and writes the save file.
			if(r==49)
			{
				if(set==0){
					ten[4]=0;
					save("save.dat");
				}
				ret=0;
			}
		}catch(Exception e){
			if(http!=null)http.disconnect();
		}
		return ret;
	}
	/**
	 * Asks the server for a link, reads up to 256 bytes of body text as a URI, and opens it with
	 * ACTION_VIEW. It returns 0 on success and -1 on any failure.
	 */
	int link(int type)
	{
		int ret=-1;
		byte[] buf=new byte[256];
		HttpURLConnection http=null;
		try{
			TelephonyManager tel=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			URL url=null;
			if(type==0){
				url=new URL("http://www.game-server.example/android/appli/games/link.php?"
					+"type=1&id="+tel.getDeviceId()+"&appli=mrspacelite&page=twitter&lang="+context.getString(R.string.lang)+"&ref=mrspacelite");
			}else{
				url=new URL("http://www.game-server.example/android/appli/games/link.php?"
					+"type=1&id="+tel.getDeviceId()+"&appli=mrspacelite&page=facebook&lang="+context.getString(R.string.lang)+"&ref=mrspacelite");
			}
			http=(HttpURLConnection)url.openConnection();
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);

			http.connect();
			is=http.getInputStream();
			// Keeps reading until the buffer is full or the stream ends; an empty body makes new
			// String throw, which gives -1.
			int n=is.read(buf),c;
			while(n>0 && (c=is.read(buf,n,buf.length-n))>0)n+=c;
			is.close();
			http.disconnect();
			String ss=new String(buf,0,n);
			
			Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse(ss));
			context.startActivity(it);
			ret=0;
		}catch(Exception e){
			if(http!=null)http.disconnect();
		}
		return ret;
	}

	/**
	 * Draws n left to right from the 100000000 place down, skipping leading zeros. 305 draws 3, 0
	 * and 5 at x, x+17 and x+34, and 0 draws a single zero.
	 */
	void suuji_l(int n,int x,int y)
	{
		int a=0,b=100000000,c;
		if(n==0){
			a=1;
			b=1;
		}
		while(true){
			c=n/b;
			if(c!=0 || a!=0){
				a=1;
				g.drawImage(img[12],x,y,644+c*17,908,17,19);
				x+=17;
			}
			n%=b;
			b/=10;
			if(b==0){
				break;
			}
		}
	}

	/**
	 * Draws |n| right-aligned so its last digit ends at x, then places a minus sign to the left of
	 * the digits for a negative n.
	 */
	void suuji(int n,int x,int y)
	{
		int a=0;
		if(n<0){
			a=1;
			n=Math.abs(n);
		}
		while(true){
			g.drawImage(img[12],x-17,y,644+n%10*17,908,17,19);
			n/=10;
			x-=17;
			if(n==0){
				break;
			}
		}
		if(a==1){
			g.drawImage(img[12],x-17,y,661,965,17,19);
		}
	}

	void setScene(int newscn){
		setScene(newscn,0);
	}
	/**
	 * Switches scene and layer together, remembers the old ones for save, and resets only the
	 * slots the new scene reads. createText needs g, so this must run after onSurfaceCreated.
	 */
	void setScene(int newscn,int options)
	{
		si_scn_p=si_scn;
		si_lyr_p=si_lyr;
		si_lyr=si_scn=newscn;
		if(newscn==SCN_I_MAIN){
			for(int i=0;i<givar.length;i++){
				givar[i]=0;
			}
			for(int j=0;j<kabe.length;j++){
				for(int i=0;i<kabe[j].length;i++){
					kabe[j][i]=0;
				}
			}
		}else if(newscn==SCN_I_LOAD){
			//totalcnt
			givar[2]=0;
			//all img
			givar[1]=0;
			givar[0]=0;
			// The total starts at 1 so the progress bar division is safe before the images are
			// counted.
			givar[3]=1;
		}else if(newscn==SCN_T_MAIN)
		{
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			createText(0,R.string.tai1,32);
			createText(1,R.string.tai2,32);
			createText(2,R.string.tai3,32);
			createText(3,R.string.tai4,32);
			createText(4,R.string.tai5,32);
		}else if(newscn==SCN_T_OPT)
		{
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			givar[12]=0;	//詳細操作
			createText(0,R.string.opt1,32);
			createText(1,R.string.opt2,32);
			createText(2,R.string.opt3,32);
			createText(3,R.string.opt4,32);
		}else if(newscn==SCN_G_MAIN)
		{
			givar[10]=0;
			givar[11]=0;
			createText(0,R.string.game1,32);
			createText(1,R.string.game2,32);
			createText(2,R.string.game3,32);
		}else if(newscn==SCN_G_OPT)
		{
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			givar[12]=0;	//詳細操作
			givar[27]=sousa;
			createText(0,R.string.opt1,32);
			createText(1,R.string.opt2,32);
			createText(2,R.string.opt3,32);
			createText(3,R.string.opt4,32);
			createText(4,R.string.opt5,32);
			createText(5,R.string.opt6,32);
			createText(6,R.string.opt7,32);
		}else if(newscn==SCN_TAIKEN){
		}else if(newscn==SCN_M_K1 || newscn==SCN_M_K2){
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			createText(0,R.string.k1,32);
			createText(1,R.string.k2,32);
			createText(2,R.string.k3,32);
			createText(3,R.string.k4,32);
			createText(4,R.string.k5,30);
			createText(5,R.string.k6,30);
		}else if(newscn==SCN_M_K3 || newscn==SCN_M_K4){
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			givar[12]=0;
			// Puts each reel at its saved character with no motion.
			for(int i=0;i<5;i++){
				name_c[i]=name_e[i]*54;
				name_v[i]=0;
			}
			createText(0,R.string.e1,32);
			createText(1,R.string.e2,32);
			createText(2,R.string.e3,30);
			createText(3,R.string.e4,30);
		}else if(newscn==SCN_M_K5 || newscn==SCN_M_K6){
			givar[0]=0;
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			givar[12]=0;	//詳細操作
			givar[44]=0;
			givar[45]=0;
		}else if(newscn==SCN_M_K7){
			givar[0]=0;
			givar[1]=0;
			givar[10]=0;
			givar[11]=0;
			givar[12]=0;	//詳細操作
			givar[44]=0;
			givar[45]=0;
		}
	}
	/**
	 * Returns a value from 0 to mod-1. mod must be positive, since 0 makes the % operator throw.
	 */
	int rand(int mod){
		return Math.abs(random.nextInt()%mod);
	}
	/**
	 * The angle unit is 1/1024 of a turn, using 3.14 for pi, and the result is scaled by 4096, so
	 * sin(256) is about 4096.
	 */
	int sin(int r)
	{
		return((int)(Math.sin(3.14*r/512)*4096));
	}
	int cos(int r){
		return((int)(Math.cos(3.14*r/512)*4096));
	}
	/**
	 * Returns the angle of (x, y) in the same 1024-unit turn. x=0 gives 256 or 768 depending on
	 * the sign of y.
	 */
	int atan2(int x,int y){
		int ret=0,j,k,a,b,c;
		if(x==0){
			if(y>=0){
				ret=256;
			}else{
				ret=768;
			}
		}else{
			// Binary searches the first-quadrant angle 0..255 whose tangent brackets |y/x|, scaled
			// by 4096. Anything steeper than angle 255 is taken as 256.
			k=Math.abs(y*4096/x);
			a=0;
			b=255;
			c=(a+b)/2;
			while(true){
				j=c;
				if(k>sin(255)*4096/cos(255)){
					c=256;
					break;
				}
				if(((sin(c)*4096/cos(c))<=k) &&
					(k<=(sin(b)*4096/cos(b)))){
					a=c;
				}else{
					b=c;
				}
				c=(a+b)/2;
				if(c==j){
					break;
				}
			}
			// Maps the first-quadrant result into the right quadrant from the signs of x and y.
			if(x>=0){
				if(c==0){
					ret=0;
				}else{
					if(y>=0){
						ret=c;
					}else{
						ret=1024-c;
					}
				}
			}else{
				if(y>=0){
					ret=512-c;
				}else{
					ret=512+c;
				}
			}
		}
		return(ret);
	}
	/**
	 * Reads little-endian values. Length 1 gives a signed byte, length 2 a signed short and length
	 * 4 an int; any other length returns 0 without reading.
	 */
	int readData(InputStream in,int len)throws Exception{
		int ret=0;
		if(len==1){
			byte a=(byte)in.read();
			ret=a;
		}else if(len==2){
			short a=0;
			for(int i=0;i<len;i++){
				a=(short)(a+(in.read()<<(i<<3)));
			}
			ret=a;
		}else if(len==4){
			int a=0;
			for(int i=0;i<len;i++){
				a=a+(in.read()<<(i<<3));
			}
			ret=a;
		}
		return(ret);
	}
	/**
	 * Writes the low len bytes of value, least significant first, matching readData.
	 */
	void writeData(OutputStream out,int value,int len)throws Exception{
		for(int i=0;i<len;i++){
			out.write((value>>(i<<3))&0xff);
		}
	}

	/**
	 * The format is a one-byte presence flag, then a length of len bytes, then the string bytes in
	 * the default charset; a flag of 0 means null.
	 */
	String readString(InputStream in,int len)throws Exception{
		String s=null;
		if(readData(in,1)==0){	// null
		}else{
			byte byt[]=new byte[readData(in,len)];
			in.read(byt,0,byt.length);
			s=new String(byt);
		}
		return(s);
	}
	void writeString(OutputStream out,String str,int len)throws Exception{
		if(str==null){
			writeData(out,0,1);
		}else{
			writeData(out,1,1);
			byte byt[]=str.getBytes();
			writeData(out,byt.length,len);
			out.write(byt);
		}
	}

	/**
	 * Writes every persistent field in a fixed order that load must mirror exactly. The file is
	 * written under a .tmp name and renamed only after it closes, so a failed write leaves the
	 * previous file in place.
	 */
	void save(String name){
		if(si_scn/100==0){	// シーンが設定されていないときはセーブしない
			return;
		}
		if(load_flag){
			return;
		}
		try{
			os=context.openFileOutput(name+".tmp",Context.MODE_PRIVATE);
			//ver
			writeData(os,SAVE_VER,4);
			writeData(os,si_scn,4);
			writeData(os,si_scn_p,4);
			writeData(os,si_lyr,4);
			writeData(os,si_lyr_p,4);
			//sound
			writeData(os,snd_play_bgm,4);
			writeData(os,snd_bak_bgm,4);
			writeData(os,snd_vol_bgm,4);
			writeData(os,snd_vol_se,4);
			writeData(os,snd_mute_bgm,4);
			writeData(os,snd_mute_se,4);
			//text
			for(int i=0;i<text_tex.length;i++){
				writeString(os,text_str[i],4);
				if(text_str[i]!=null){
					writeData(os,text_size[i],4);
				}
			}
			writeData(os,sousa,4);
			for(int i=0;i<ten.length;i++){
				writeData(os,ten[i],4);
			}
			for(int i=0;i<givar.length;i++){
				writeData(os,givar[i],4);
			}
			for(int j=0;j<kabe.length;j++){
				for(int i=0;i<kabe[j].length;i++){
					writeData(os,kabe[j][i],4);
				}
			}
			for(int j=0;j<tiri.length;j++){
				for(int i=0;i<tiri[j].length;i++){
					writeData(os,tiri[j][i],4);
				}
			}
			for(int j=0;j<ase.length;j++){
				for(int i=0;i<ase[j].length;i++){
					writeData(os,ase[j][i],4);
				}
			}
			for(int i=0;i<name_e.length;i++){
				writeData(os,name_e[i],4);
			}
			os.close();
			context.getFileStreamPath(name+".tmp").renameTo(context.getFileStreamPath(name));
		}catch(Exception e){
			try{os.close();}catch(Exception e2){}
		}
	}
	/**
	 * Restores the state that save wrote. A missing file, an unknown version or any exception
	 * falls back to saveinit and the title, and load_flag stays set throughout so nothing is saved
	 * partway.
	 */
	void load(String name){
		load_flag=true;
		try{
			File fl=new File(context.getFilesDir()+"/"+name);
			if(fl.exists()){
			is=context.openFileInput(name);
			int ver=readData(is,4);
			if(ver!=SAVE_VER && ver!=1){	// バージョンが異なるときは初期化
				saveinit();
				setScene(SCN_T_MAIN);
			}else{
				si_scn=readData(is,4);
				si_scn_p=readData(is,4);
				si_lyr=readData(is,4);
				si_lyr_p=readData(is,4);
				//sound
				snd_play_bgm=readData(is,4);
				snd_bak_bgm=readData(is,4);
				snd_vol_bgm=readData(is,4);
				snd_vol_se=readData(is,4);
				snd_mute_bgm=readData(is,4);
				snd_mute_se=readData(is,4);
				//text
				for(int i=0;i<text_tex.length;i++){
					text_str[i]=readString(is,4);
					if(text_str[i]!=null){
						text_size[i]=readData(is,4);
						createText(i,text_str[i],text_size[i]);
					}
				}
				sousa=readData(is,4);
				for(int i=0;i<ten.length;i++){
					ten[i]=readData(is,4);
				}
				for(int i=0;i<givar.length;i++){
					givar[i]=readData(is,4);
				}
				for(int j=0;j<kabe.length;j++){
					for(int i=0;i<kabe[j].length;i++){
						kabe[j][i]=readData(is,ver==1?1:4);	// version 1 kept walls in one byte
					}
				}
				for(int j=0;j<tiri.length;j++){
					for(int i=0;i<tiri[j].length;i++){
						tiri[j][i]=readData(is,4);
					}
				}
				for(int j=0;j<ase.length;j++){
					for(int i=0;i<ase[j].length;i++){
						ase[j][i]=readData(is,4);
					}
				}
				for(int i=0;i<name_e.length;i++){
					name_e[i]=readData(is,4);
				}
				// Ranking scenes are not resumed: music is cleared, givar is zeroed and the title
				// is shown. Any other scene resumes its saved music.
				if(si_scn>=SCN_M_K1){
					//ランキング場面のときはタイトルに戻す
					snd_bak_bgm=snd_play_bgm=-1;
					for(int i=0;i<givar.length;i++){
						givar[i]=0;
					}
					setScene(SCN_T_MAIN);
				}else{
					if(snd_play_bgm>=0){
						soundPlay(snd_play_bgm);
					}
				}
			}
			is.close();
			}else{
				saveinit();
				setScene(SCN_T_MAIN);
			}
		}catch(Exception e){
			try{is.close();}catch(Exception e2){}
			saveinit();
			setScene(SCN_T_MAIN);
		}
		load_flag=false;
	}
	/**
	 * Default settings: full volume, no mute, mode 0, the top three and the latest counter at 1,
	 * ten[4] at 0, and all play state cleared.
	 */
	void saveinit(){
		snd_bak_bgm=snd_play_bgm=-1;
		snd_vol_bgm=snd_vol_se=VOL_MAX;
		snd_mute_bgm=snd_mute_se=0;
		sousa=0;
		for(int i=0;i<4;i++){
			ten[i]=1;
		}
		ten[4]=0;

		for(int i=0;i<givar.length;i++){
			givar[i]=0;
		}
		for(int j=0;j<kabe.length;j++){
			for(int i=0;i<kabe[j].length;i++){
				kabe[j][i]=0;
			}
		}
		for(int j=0;j<tiri.length;j++){
			for(int i=0;i<tiri[j].length;i++){
				tiri[j][i]=0;
			}
		}
		for(int j=0;j<ase.length;j++){
			for(int i=0;i<ase[j].length;i++){
				ase[j][i]=0;
			}
		}
	}
	/**
	 * Counts consecutive snd000, snd001 and so on fields in R.raw, sizes the sound arrays to that
	 * count, reads each resource id, and then sets default volumes with no music playing.
	 */
	void initSound(){
		R.raw con=new R.raw();
		int i=0;
		while(true)
		{
			try
			{
				con.getClass().getField("snd"+(i/100)+(i/10%10)+(i%10));
				i++;
				continue;
			}catch(Exception e){
				snd=new int[i];
				snd_list=new int[i];
				stream_id=new int[snd_list.length];
				break;
			}
		}
		i=0;
		while(i<snd_list.length){
			try
			{
				Field fld=con.getClass().getField("snd"+(i/100)+(i/10%10)+(i%10));
				snd_list[i]=fld.getInt(context);
				i++;
				continue;
			}catch(Exception e){
				break;
			}
		}
		snd_bak_bgm=-1;
		snd_play_bgm=-1;
		snd_vol_se=VOL_MAX;
		snd_vol_bgm=VOL_MAX;
		snd_mute_se=0;
		snd_mute_bgm=0;
	}
	/**
	 * Does nothing until the activity's handler exists. Music always records its index, so mute
	 * and resume can replay it, but is started only when not muted; each call releases the old
	 * player and creates a new one.
	 */
	void soundPlay(int num)
	{
		if(((SpaceActivity)context).handler==null){
			return;
		}
		if((snd_ele[num]&IS_BGM)!=0){
			snd_play_bgm=num;
			snd_bak_bgm=num;
			if(snd_mute_bgm==0){
				if(mp!=null){
					mp.stop();
					mp.release();
				}
				mp=MediaPlayer.create(context,snd_list[num]);
				if((snd_ele[num]&IS_LOOP)!=0){
					mp.setLooping(true);
				}
				mp.setVolume((float)snd_vol_bgm/VOL_MAX,(float)snd_vol_bgm/VOL_MAX);
				mp.start();
			}
		}else if((snd_ele[num]&IS_SE)!=0){
			if(snd_mute_se==0){
				// Stops this effect's previous stream first, so each effect has at most one stream
				// playing.
				if(stream_id[num]!=0){
					sp.stop(stream_id[num]);
				}
			
				// play (soundId,leftVolume,rightVolume,priority,loop,rate)
				stream_id[num]=sp.play(snd[num],(float)snd_vol_se/VOL_MAX,(float)snd_vol_se/VOL_MAX,1,0,1.0f);
			}
		}
	}
	void soundStop(int ele)
	{
		soundStop(ele,0);
	}
	/**
	 * With bak set to 0 the remembered music is forgotten too. Muting passes 1 so that unmuting
	 * can still restart it.
	 */
	void soundStop(int ele,int bak)
	{
		if((ele&IS_BGM)!=0){
			snd_play_bgm=-1;
			if(bak==0){
				snd_bak_bgm=-1;
			}
			if(mp!=null){
				mp.stop();
			}
		}
		if((ele&IS_SE)!=0){
			if(sp!=null){
				for(int i=0;i<snd_ele.length;i++){
					if((snd_ele[i]&IS_SE)!=0){
						if(stream_id[i]!=0){
							sp.stop(stream_id[i]);
						}
					}
				}
			}
		}
	}
	void soundPause()
	{
		if(mp!=null){
			mp.pause();
		}
		soundStop(IS_SE);
	}
	/**
	 * Restarts the current music from the beginning, because soundPlay always creates a new
	 * player.
	 */
	void soundResume()
	{
		if(snd_play_bgm>=0){
			soundPlay(snd_play_bgm);
		}
	}
	/**
	 * Releases both players and drops them; later sound calls then find them null.
	 */
	void soundRelease()
	{
		if(mp!=null){
			mp.release();
			mp=null;
		}
		if(sp!=null){
			sp.release();
			sp=null;
		}
	}
	/**
	 * Applies the current volumes to the playing music and to every live effect stream.
	 */
	void setVolume(){
		if(mp!=null){
			mp.setVolume((float)snd_vol_bgm/VOL_MAX,(float)snd_vol_bgm/VOL_MAX);
		}
		if(sp!=null){
			for(int i=0;i<snd_ele.length;i++){
				if((snd_ele[i]&IS_SE)!=0){
					if(stream_id[i]!=0){
						sp.setVolume(stream_id[i],(float)snd_vol_se/VOL_MAX,(float)snd_vol_se/VOL_MAX);

					}
				}
			}
		}
	}

	void createText(int num,int resid,int size){
		String str=context.getString(resid);
		createText(num,str,size);
	}
	/**
	 * Stores the string and size with the texture so save can persist them and load can rebuild
	 * the texture.
	 */
	void createText(int num,String str,int size){
		text_str[num]=str;
		text_size[num]=size;
		text_tex[num]=new Texture(g._gl,text_str[num],text_size[num]);
	}
}
