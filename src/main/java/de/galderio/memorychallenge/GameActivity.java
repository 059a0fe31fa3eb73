/*
 * Runs one memory card game screen: an 8 by 6 grid of image buttons is dealt pairs and triples of
 * hidden icons, and matched groups are removed for points. Either the human plays against a
 * computer opponent (mode 0), or the human plays alone and pays a joker for every move (mode 2).
 * Play loops from newMove to a tap or a delayed android() move, then through the shared Runnable
 * and the flip animations, and back to newMove. newMove deals the next level whenever the board is
 * empty. Parallel per-card arrays hold the board and are read and written by nearly every method.
 * Level, total score, jokers, sound and language persist in SharedPreferences.
 */
package de.galderio.memorychallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Random;

/**
 * The activity is its own click listener, its own flip-animation listener and the single Runnable
 * posted to the handler. run() therefore reads androidWait and matchIcon to decide which delayed
 * step is due.
 */
public class GameActivity	extends Activity
					implements OnClickListener, AnimationListener, Runnable {
		
	public TableLayout	table;
	public TextView	textPlayer, textAndroid, textLevel;
	public ImageView	imagePlayer,imageAndroid;
	/**
	 * Slots 1 to 8 hold the joker views and slot 0 stays empty. Every loop starts at 1, so at most
	 * 8 jokers are drawn even when maxJokers allows 10.
	 */
	ImageView[] joker = new ImageView[9];
	public Animation	turn1Anim, turn2Anim, deleteAnim, shakeAnim, jokerAnim,
					aktPlayerAnim, infoAnim;
	public MediaPlayer	turnSound, getSound, jokerSound, newLevelSound,
					gameOverSound;	
	private Handler	handler = new Handler();          
	public  Random	random	= new Random();
	public SharedPreferences pref;
	public SharedPreferences.Editor editor;
		
	/**
	 * Valid icon numbers are 1 to 59; a 0 in cardIcon marks an empty board slot.
	 */
	public int icons = 59;
	public int reihen = 8; 
	public int spalten = 6; 
	/**
	 * 8 rows times 6 columns gives 48 slots. createTable must never place more cards than this,
	 * because getNewCard keeps drawing until it finds an empty slot.
	 */
	public int maxCards = reihen * spalten;		
	public int maxJokers = 8;
	/**
	 * Percent chance that a card opened by either side is remembered in cardAndroid; newLevel
	 * overwrites it per level.
	 */
	public int androidSkill = 75;
	/**
	 * Both times are handler delays in milliseconds: how long a non-matching set stays face up,
	 * and the shorter wait before a match is removed or the android moves.
	 */
	public int cardOpenTime = 2000;
	public int delayTime = 500;
	
	public boolean sound = true;
	/**
	 * wholeScore is the total over finished levels and is saved as SCORE; the two per-level scores
	 * are reset by each new level or try.
	 */
	public int wholeScore, playerScore = 0, androidScore = 0;
	/**
	 * matchIcon is the icon of a complete open group waiting for removal, 0 if none; while it is
	 * set, taps are ignored.
	 */
	public int jokers, matchIcon = 0;
	/**
	 * language 1 selects German texts and 2 English ones; mode 2 hides the android's side and
	 * keeps the human on turn.
	 */
	public int language, mode, tutorial, level;
	/**
	 * aktPlayer true means the human's turn. serie records that the human's previous move in this
	 * turn was a match. thirdCard means two cards of a triple are open and a third tap is allowed.
	 * androidWait tells run() to play the android's move.
	 */
	public boolean aktPlayer = true, serie = false, thirdCard = false,
					androidWait = false;
    /**
     * Maps an icon number to its drawable; entry 0 is never shown because icon 0 means an empty
     * slot.
     */
    public int[] iconId = new int[icons + 1];
    ImageButton[] card  = new ImageButton[maxCards];
    /**
     * Icon per slot, 0 for an empty slot; cardsLeft counts the nonzero entries.
     */
    int[] cardIcon = new int[maxCards];
    /**
     * cardGroup is the size of the group a card belongs to (1, 2 or 3). cardAnim is its animation
     * stage: 0 idle, 1 first half of a flip, 2 second half, 3 being removed.
     */
    boolean[] cardOpen = new boolean[maxCards];
    int[] cardGroup = new int[maxCards];
    int[] cardAnim = new int[maxCards];
    /**
     * The android's memory: the icon seen at a slot, or 0 if not remembered. Only deleteCard and
     * createTable clear an entry.
     */
    int[] cardAndroid = new int[maxCards];
    public int[] jokerId = {0, R.id.joker1, R.id.joker2, R.id.joker3, R.id.joker4,
    						R.id.joker5, R.id.joker6, R.id.joker7, R.id.joker8};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.game);
                
                
                
                // Preferences auslesen
                pref = getSharedPreferences("DATA", MODE_PRIVATE);
                // One editor serves every later save; each group of puts is followed by commit.
                editor = pref.edit();
                language = pref.getInt("LANGUAGE", 0);
                mode = pref.getInt("MODE", 0);
                level = pref.getInt("LEVEL", 0);
                wholeScore = pref.getInt("SCORE", 0);
                jokers = pref.getInt("JOKERS", 0);
                sound = pref.getBoolean("SOUND", true);
                
                // Tutorial checken
                if(mode == 0) {
                	// A nonzero flag makes newGame show the help dialog once in mode 0 and then
                	// store 0.
                	tutorial = pref.getInt("TUTGAME", 0);
                } else if(mode == 2) {
                	tutorial = pref.getInt("TUTSOLO", 0);
                }
                
                textPlayer = (TextView) findViewById(R.id.textPlayer);
                textAndroid = (TextView) findViewById(R.id.textAndroid);
                textLevel = (TextView) findViewById(R.id.textLevel);
                imagePlayer = (ImageView) findViewById(R.id.imagePlayer);
                imageAndroid = (ImageView) findViewById(R.id.imageAndroid);
                
               	// Solo mode blanks the opponent's picture and score; setStatus keeps that score
               	// text empty.
               	if(mode == 2)  {
                	imageAndroid.setImageResource(R.drawable.player_empty);
                	textAndroid.setText("");
                }
                
                // die Anim laden
                turn1Anim = AnimationUtils.loadAnimation(this, R.anim.turn1);
                turn2Anim = AnimationUtils.loadAnimation(this, R.anim.turn2);
                deleteAnim = AnimationUtils.loadAnimation(this, R.anim.delete);
                shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
                jokerAnim = AnimationUtils.loadAnimation(this, R.anim.joker);
                aktPlayerAnim = AnimationUtils.loadAnimation(this, R.anim.aktplayer);
                infoAnim = AnimationUtils.loadAnimation(this, R.anim.info);
                
                // Animation auf reset
                turn1Anim.reset();
                turn2Anim.reset();
                deleteAnim.reset();
                
                // Listener für Anim
                turn1Anim.setAnimationListener(this);                        
                // These three listeners (turn1 above, turn2 and delete) send their ends to
                // onAnimationEnd, which drives the flip and removal stages; the shake, joker and
                // player animations have no listener.
                turn2Anim.setAnimationListener(this);                        
                deleteAnim.setAnimationListener(this);                        
                
                // die Sounds laden
                turnSound = MediaPlayer.create(this, R.raw.turnsound);
                getSound = MediaPlayer.create(this, R.raw.getsound);
                jokerSound = MediaPlayer.create(this, R.raw.jokersound);
                gameOverSound = MediaPlayer.create(this, R.raw.gameoversound);
                newLevelSound = MediaPlayer.create(this, R.raw.newlevelsound);
                
                // die Ids holen
                
                for(int i=1; i<=icons; i++) {
                	// Fills entries 1 to 59 one by one.
                	switch(i) {
                		case 1:		iconId[i] = R.drawable.icon1;  break;
                		case 2:		iconId[i] = R.drawable.icon2;  break;
                		case 3:		iconId[i] = R.drawable.icon3;  break;
                		case 4:		iconId[i] = R.drawable.icon4;  break;
                		case 5:		iconId[i] = R.drawable.icon5;  break;
                		case 6:		iconId[i] = R.drawable.icon6;  break;
                		case 7:		iconId[i] = R.drawable.icon7;  break;
                		case 8:		iconId[i] = R.drawable.icon8;  break;
                		case 9:		iconId[i] = R.drawable.icon9;  break;
                		case 10:	iconId[i] = R.drawable.icon10; break;
                		case 11:	iconId[i] = R.drawable.icon11; break;
                		case 12:	iconId[i] = R.drawable.icon12; break;
                		case 13:	iconId[i] = R.drawable.icon13; break;
                		case 14:	iconId[i] = R.drawable.icon14; break;
                		case 15:	iconId[i] = R.drawable.icon15; break;
                		case 16:	iconId[i] = R.drawable.icon16; break;
                		case 17:	iconId[i] = R.drawable.icon17; break;
                		case 18:	iconId[i] = R.drawable.icon18; break;
                		case 19:	iconId[i] = R.drawable.icon19; break;
                		case 20:	iconId[i] = R.drawable.icon20; break;
                		case 21:	iconId[i] = R.drawable.icon21; break;
                		case 22:	iconId[i] = R.drawable.icon22; break;
                		case 23:	iconId[i] = R.drawable.icon23; break;
                		case 24:	iconId[i] = R.drawable.icon24; break;
                		case 25:	iconId[i] = R.drawable.icon25; break;
                		case 26:	iconId[i] = R.drawable.icon26; break;
                		case 27:	iconId[i] = R.drawable.icon27; break;
                		case 28:	iconId[i] = R.drawable.icon28; break;
                		case 29:	iconId[i] = R.drawable.icon29; break;
                		case 30:	iconId[i] = R.drawable.icon30; break;
                		case 31:	iconId[i] = R.drawable.icon31; break;
                		case 32:	iconId[i] = R.drawable.icon32; break;
                		case 33:	iconId[i] = R.drawable.icon33; break;
                		case 34:	iconId[i] = R.drawable.icon34; break;
                		case 35:	iconId[i] = R.drawable.icon35; break;
                		case 36:	iconId[i] = R.drawable.icon36; break;
                		case 37:	iconId[i] = R.drawable.icon37; break;
                		case 38:	iconId[i] = R.drawable.icon38; break;
                		case 39:	iconId[i] = R.drawable.icon39; break;
                		case 40:	iconId[i] = R.drawable.icon40; break;
                		case 41:	iconId[i] = R.drawable.icon41; break;
                		case 42:	iconId[i] = R.drawable.icon42; break;
                		case 43:	iconId[i] = R.drawable.icon43; break;
                		case 44:	iconId[i] = R.drawable.icon44; break;
                		case 45:	iconId[i] = R.drawable.icon45; break;
                		case 46:	iconId[i] = R.drawable.icon46; break;
                		case 47:	iconId[i] = R.drawable.icon47; break;
                		case 48:	iconId[i] = R.drawable.icon48; break;
                		case 49:	iconId[i] = R.drawable.icon49; break;
                		case 50:	iconId[i] = R.drawable.icon50; break;
                		case 51:	iconId[i] = R.drawable.icon51; break;
                		case 52:	iconId[i] = R.drawable.icon52; break;
                		case 53:	iconId[i] = R.drawable.icon53; break;
                		case 54:	iconId[i] = R.drawable.icon54; break;
                		case 55:	iconId[i] = R.drawable.icon55; break;
                		case 56:	iconId[i] = R.drawable.icon56; break;
                		case 57:	iconId[i] = R.drawable.icon57; break;
                		case 58:	iconId[i] = R.drawable.icon58; break;
                		case 59:	iconId[i] = R.drawable.icon59; break;
                	}
                }
                
                // Joker Views
        		for(int i=1; i < joker.length; i++) {
        			// Fills only slots 1 to 8, matching the entries in jokerId.
        			joker[i] = (ImageView) findViewById(jokerId[i]);
        		}
                
                // tableLayout anlegen
                table = (TableLayout) findViewById(R.id.tableLayout1);

                // die cards vorbereiten
                for(int i=0; i < reihen; i++){
                	// Tabellenzeile
                	TableRow	row = new TableRow(this);
                	
                	// Buttons anlegen
                	for(int j=0; j < spalten; j++) {
                		// Slots are numbered row by row, e.g. row 2, column 3 gives 2 * 6 + 3 =
                		// 15.
                		int cd = i * spalten + j;
                		card[cd] = new ImageButton(this);
                		// The tag is the slot plus 100; onClick subtracts 100 to find the slot
                		// again.
                		card[cd].setTag(cd+100);
                		card[cd].setImageResource(R.drawable.card_empty);
                		card[cd].setBackgroundDrawable(null);
                		card[cd].setPadding(0, 0, 0, 0);
	           			row.addView(card[cd]);
	           			card[cd].setOnClickListener(this);
	           			cardIcon[cd] = 0;
	           			cardOpen[cd] = false;
                	}
                	table.addView(row, new TableLayout.LayoutParams(
    				   TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
                // The board is still empty here, so newMove falls through to newLevel, which deals
                // the board. In mode 2 it first takes one joker, or ends the game at once if none
                // are stored.
                newGame();
		}

	@Override
	public void onDestroy() {
		
		// Drops any pending android move or card closing so it can't run after the activity is
		// gone.
		handler.removeCallbacks(this);
		turnSound.release();
		getSound.release();
		jokerSound.release();
		gameOverSound.release();
		newLevelSound.release();
		super.onDestroy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.gamemenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
	        case R.id.menuHelp:
	            tutorial();
	            break;
	        case R.id.menuOptions:
	            optionsDialog();
	            break;		
	    }	
	    return true;
	}
	
	public void newGame(){
		
		// The help is shown only when a stored flag asked for it and only in mode 0; storing 0
		// stops it from showing again.
		if(tutorial > 0 && mode == 0) {
			tutorial = 0;
			tutorial();
			editor.putInt("TUTGAME", 0);
			editor.commit();
		}
		playerScore = 0;
		androidScore = 0;
		newMove();
	}
	
	public void newTry() {
		
		playerScore = 0;
		androidScore = 0;
		// Restores the total score and jokers saved when the current level was dealt, undoing what
		// was gained during the lost level.
		wholeScore = pref.getInt("SCORE", 0);
		jokers = pref.getInt("JOKERS", 0);
		// Worked case: losing on level 5 lowers it to 4, and the next newLevel raises it back to 5
		// and deals it again. In mode 0 the board is empty at game over, so newMove calls
		// newLevel. Mode 2 can lose with cards left, so it deals here.
		level--;
		if(mode == 2) newLevel(); 
		newMove();
	}
		
	public void newLevel() {
		
		// Moves to the next level, adds this level's player points to the total and saves level,
		// total and jokers so that newTry can restore them.
		if(sound){
			if(!newLevelSound.isPlaying()) newLevelSound.start();
		}
		level++;
		wholeScore = wholeScore + playerScore;
		playerScore = 0;
		androidScore = 0;
		aktPlayer = true;
		serie = false;
		editor.putInt("LEVEL", level);
        editor.putInt("SCORE", wholeScore);
        editor.putInt("JOKERS", jokers);
        editor.commit();
		
        // Opponent memory rises 2 points per level, e.g. level 1 gives 66 and level 18 reaches the
        // cap of 100.
        androidSkill = 64 + level * 2;
        if(androidSkill > 100) androidSkill = 100;
        
        // Arguments are singles, pairs and triples. Level 1 deals 12 cards, level 16 deals 19 * 2
        // + 3 * 3 = 47, and the default fills all 48 with 15 pairs and 6 triples. maxJokers caps
        // how many jokers can be earned.
        switch(level) {
        	case 1:		createTable( 0,  6,  0); maxJokers =  5; break;
        	case 2:		createTable( 0,  5,  1); maxJokers =  5; break;
        	case 3:		createTable( 0,  6,  1); maxJokers =  5; break;
        	case 4:		createTable( 0,  7,  1); maxJokers =  6; break;
        	case 5:		createTable( 0,  6,  2); maxJokers =  6; break;
        	case 6:		createTable( 0,  7,  2); maxJokers =  6; break;
        	case 7:		createTable( 0,  8,  2); maxJokers =  7; break;
        	case 8:		createTable( 0,  9,  2); maxJokers =  7; break;
        	case 9:		createTable( 0,  8,  3); maxJokers =  7; break;
        	case 10:	createTable( 0,  9,  3); maxJokers =  8; break;
        	case 11:	createTable( 0, 10,  3); maxJokers =  8; break;
        	case 12:	createTable( 0, 12,  3); maxJokers =  8; break;
        	case 13:	createTable( 0, 14,  3); maxJokers =  8; break;
        	case 14:	createTable( 0, 16,  3); maxJokers =  9; break;
        	case 15:	createTable( 0, 18,  3); maxJokers =  9; break;
        	case 16:	createTable( 0, 19,  3); maxJokers =  9; break;
        	case 17:	createTable( 0, 17,  4); maxJokers =  9; break;
        	case 18:	createTable( 0, 18,  4); maxJokers = 10; break;
        	case 19:	createTable( 0, 18,  4); maxJokers = 10; break;
        	default:	createTable( 0, 15,  6); maxJokers = 10; break;
        }
	}
		
	public void newMove() {
		
	    	// A lone card can never be matched, so a board with exactly one card left shows the
	    	// error dialog, which ends the activity.
	    	if(cardsLeft() == 1) error(0);
		// Every new move starts with all cards face down and no animation stage left over.
		cleanField();
		
		// In solo mode each move that follows a non-match costs a joker, and running out ends the
		// game. A match lets the next move start free.
		if(mode == 2 && matchIcon == 0) {
			if(jokers > 0) jokers--;
			else {
				setStatus();
				gameOver();
				return;
			}
		}
		
		if(cardsLeft() > 0) {
			// In mode 0 the turn passes only after a non-match; a match lets the same side move
			// again.
			if(matchIcon == 0 && mode == 0) {
				if(aktPlayer) aktPlayer = false;
				else aktPlayer = true;
			}
		} else {
			// On an empty board the human advances unless the android scored more, so a tie still
			// wins the level.
			if(androidScore > playerScore) {
				setStatus();
				gameOver();
				return;
			} else newLevel();
		}
		setStatus();
		// These flags are cleared after the game-over returns above, so they only reset when play
		// continues.
		matchIcon = 0; thirdCard = false; androidWait = false;
		// The android's move is not run directly: it is posted after delayTime, and run() sees
		// androidWait and calls android().
		if(aktPlayer == false) {
			androidWait = true;
			handler.removeCallbacks(this);
			handler.postDelayed(this, delayTime);
			imageAndroid.startAnimation(aktPlayerAnim);
		} else if(mode < 2) imagePlayer.startAnimation(aktPlayerAnim);
	}
	
	@Override
	public void onClick(View v) {
		
		boolean ok = false;
		int i, j, cd = (Integer) v.getTag() -100;
		// Taps count only on a card still on the board, with no flip or removal running and no
		// matched group waiting for removal.
		if(cardIcon[cd] > 0 && animFinished() && matchIcon == 0) {
			if(aktPlayer && !cardOpen[cd]) {
				// A third or later card may open only as the awaited third card of a triple, or in
				// mode 0 by spending a joker.
				if(cardsOpen() < 2) ok = true;
				else {
				    if(thirdCard) {
				    	ok = true;
				    	thirdCard = false;
				   		removeShake();
					} else if(jokers > 0 && mode < 2){
					    	jokers--;
					    	ok = true;
						setStatus();
					}
				}
				if(ok) {
			    	openCard(cd);
			    	// checkMatch compares only the card just opened with the other open cards.
			    	if(cardsOpen() > 1) {
			    		j = checkMatch(cd);
			    		// Worked cases: two cards of a pair give j = 2, equal to their group, so
			    		// they match. Two cards of a triple give j = 2, not 3, and take the next
			    		// branch. All three give j = 3 and match.
			    		if(j > 1 && j == cardGroup[cd]) { 
			    			matchIcon = cardIcon[cd];
			    			handler.removeCallbacks(this);
			    			handler.postDelayed(this, delayTime);
			    		} else if(j == 2 && cardsOpen() == 2) {
			    			thirdCard = true;
			    		} else { 
			    			matchIcon = 0;
			    			handler.removeCallbacks(this);
			    			handler.postDelayed(this, cardOpenTime);
			    		}
			    	}
				}
			} else if(cardsOpen() > 1 && cardOpen[cd] && !thirdCard) {
				
				// Tapping an open card while two or more are open closes them at once. The branch
				// can also be reached on the android's turn, because it only needs the tapped card
				// to be open. Removing the pending callback keeps closeAllCards from running a
				// second time.
				handler.removeCallbacks(this);
				closeAllCards();
			}
		} else if(cardsLeft() == 0) {
			// On an emptied board a tap clears leftover animations and starts a move, which deals
			// the next level or ends the game.
			for(i=0; i < maxCards; i++) {
				cardAnim[i] = 0;
				card[i].clearAnimation();
			}
			newMove();
			return;
		}
	}
	
	/**
	 * Clears all per-card state, then places each group with a new unique icon in random empty
	 * slots. It needs g1 + 2 * g2 + 3 * g3 not above 48.
	 */
	public void createTable(int g1, int g2, int g3) {
				
	    int cd, icon, first, second, third;
	    int i;
		
		for(i=0; i < maxCards; i++) {
			cardIcon[i] = 0;
			cardOpen[i] = false;
			cardGroup[i] = 0;
			cardAnim[i] = 0;
			cardAndroid[i] = 0;
			card[i].setImageResource(R.drawable.card_empty);
		}
		
		if (g1 > 0) {
			for(i=1; i <= g1; i++) {
		   		cd = getNewCard();
		   		cardIcon[cd] = getNewIcon();
	    			cardGroup[cd] = 1;
				card[cd].setImageResource(R.drawable.card_back);
			} 
		}
		
		if(g2 > 0) {
			for(i=1; i <= g2; i++) {
				// The icon is drawn before its cards are placed, so at least one slot is still
				// empty and getNewIcon rejects icon 0.
				icon = getNewIcon();
				first = getNewCard();
				cardIcon[first] = icon;
				cardGroup[first] = 2;
				card[first].setImageResource(R.drawable.card_back);
				second = getNewCard();
				cardIcon[second] = icon;
				cardGroup[second] = 2;
				card[second].setImageResource(R.drawable.card_back);
			}
		}
		
		if(g3 > 0) {
			for(i=1; i <= g3; i++) {
				icon = getNewIcon();
				first = getNewCard();
				cardIcon[first] = icon;
				cardGroup[first] = 3;
				card[first].setImageResource(R.drawable.card_back);
			    	second = getNewCard();
				cardIcon[second] = icon;
				cardGroup[second] = 3;
				card[second].setImageResource(R.drawable.card_back);
			    third = getNewCard();
				cardIcon[third] = icon;
				cardGroup[third] = 3;
				card[third].setImageResource(R.drawable.card_back);
			}
		}		
	}
		
	/**
	 * Draws from 0 to 59 and redraws any number already on the board. While any slot is empty, 0
	 * matches that slot and is also rejected. A level uses at most 22 of the 59 icons, so a draw
	 * soon succeeds.
	 */
	int getNewIcon() {
		
		boolean ok;
		int icon;
		int j;
	
		do {	
			icon = random.nextInt(icons + 1);
	    		ok = true;
			for(j=0; j<maxCards; j++) {
				if(cardIcon[j] == icon) {
					ok = false;
					break;
				}
			}
		} while(!ok);
	    	return icon;
	}

	/**
	 * Rejection-samples a random slot until it finds an empty one; it needs at least one empty
	 * slot.
	 */
	int getNewCard() {
		
		int		cd;
		boolean ok = false;
	
		do {	
			cd = random.nextInt(maxCards);
	    		if(cardIcon[cd] == 0) ok = true;
		} while(!ok);
		return cd;
	}
	
    /**
     * Every card opened by either side passes through here, so the android may remember cards the
     * human turns over.
     */
    public void openCard(int cd) {

    	if(sound){
    		if(!turnSound.isPlaying()) turnSound.start();
    	}
		cardOpen[cd] = true;
		// Worked case: with androidSkill 66, draws 0 to 65 of the 100 possible values are
		// remembered. A miss leaves any earlier memory of the slot unchanged.
		if(random.nextInt(100) < androidSkill) cardAndroid[cd] = cardIcon[cd];
		// Stage 1: onAnimationEnd swaps the face image at the midpoint of the flip.
		cardAnim[cd] = 1;
    	card[cd].startAnimation(turn1Anim);
    }
    
    /**
     * Closing keeps the android's memory of the card; only deleteCard clears it.
     */
    public void closeCard(int cd) {
    	
    	if(sound){
    		if(!turnSound.isPlaying()) turnSound.start();
    	}
		cardOpen[cd] = false;
		
		cardAnim[cd] = 1;
    	card[cd].startAnimation(turn1Anim);
    }

     /**
      * Clearing the icon makes the slot empty for cardsLeft and every picker, and clearing the
      * memory stops the android from choosing a removed slot.
      */
     public void deleteCard(int cd) {
	
		cardOpen[cd] = false;
		cardIcon[cd] = 0;
	    	cardGroup[cd] = 0;
	    	cardAndroid[cd] = 0;
		cardAnim[cd] = 3;
		card[cd].startAnimation(deleteAnim);
    }

	int cardsOpen() {
			
		int i, j;
		for(i=0, j=0; i < maxCards; i++) if(cardOpen[i]) j++;
	    	return j;
	}

	int cardsLeft() {
		
		int i, j;
		for(i=0, j=0; i < maxCards; i++) if(cardIcon[i] > 0) j++;
	    return j;
	}

	/**
	 * True when no card is in any flip or removal stage; onClick and onAnimationEnd wait for this.
	 */
	boolean animFinished() {
			
		int i;
		boolean ok = true;
		for(i=0; i < maxCards; i++) {
		    	if(cardAnim[i] > 0) {
		    		ok = false;
		    		break;
		    	}
		}
		return ok;
	}

    public void closeAllCards() {
    	
    	int i;
    	
    	for(i=0; i < maxCards; i++) {
    		if(cardOpen[i]) closeCard(i);
    	}
    }

	/**
	 * Removes every open card showing matchIcon and scores the count for the side on turn: 2 for a
	 * pair, 3 for a triple.
	 */
	public void getCards() {
		
	    	int i, j;

	    	for(i = 0, j = 0; i < maxCards; i++) {
		    	if(cardOpen[i] && cardIcon[i] == matchIcon) {
		    	   	deleteCard(i);
		    		j++;
		    	}
		}
	    	if(j > 1 && j < 4) {
		    	if(aktPlayer) {
		    		playerScore = playerScore + j;
		    		// In mode 0 the first match in the human's turn sets serie, and every further
		    		// match in that turn earns a joker while below maxJokers. android() clears
		    		// serie when the turn passes.
		    		if(mode == 0) {
					if(serie) {
						if(jokers < maxJokers) getJoker();
					}
					serie = true;
					
				} else if(mode == 2 && jokers < maxJokers) getJoker();
		    	} else androidScore = androidScore + j;
			if(sound){
				// The match sound is skipped while the joker sound from getJoker is playing.
				if(!getSound.isPlaying() && !jokerSound.isPlaying()) getSound.start();
			}
		} else serie = false;
	}
	
	public void getJoker() {
		
		if(sound){
			if(!jokerSound.isPlaying()) jokerSound.start();
		}
		// The count is not capped here; callers check maxJokers first.
		jokers++;
		setStatus();
		// nur 8 Joker werden angezeigt
		if(jokers < joker.length) joker[jokers].startAnimation(jokerAnim);
	}
	
	/**
	 * Returns 0 if no other open card shares the icon, 2 if one does, and 3 if the card's group is
	 * larger than 2 and a second such card lies after the first. Example: triple at 5, 12 and 30,
	 * all open, cd = 30: i = 5 is found, the inner loop finds 12, and the result is 3.
	 */
	int checkMatch(int cd) {
		
		int i, j, icon, wert = 0;
		
		icon = cardIcon[cd];
		
		for(i=0; i < maxCards; i++) {
			if(i != cd && cardOpen[i] && cardIcon[i] == icon) {
				wert = 2;
				if(i < maxCards -1 && cardGroup[cd] > 2) {
					for(j=i+1; j < maxCards; j++) {
						if(j != cd && cardOpen[j] && cardIcon[j] == icon) wert = 3;
					}
				}
				break;
			}
		}
		return wert;
    }
	
    public void setStatus() {
    	
    	int i;
    	
    	textPlayer.setText(String.valueOf(playerScore));
		if(mode < 2) textAndroid.setText(String.valueOf(androidScore));
    	textLevel.setText("Level " + String.valueOf(level));
    	
    	// Worked case: jokers = 3 shows slots 1 to 3 filled and 4 to 8 empty.
    	for(i=1; i < joker.length; i++) {
    		if(i <= jokers) joker[i].setImageResource(R.drawable.joker);
    		else joker[i].setImageResource(R.drawable.joker_empty);
    	}
    }
    
    /**
     * Plays one move in three stages. First it plays a complete group it already remembers. Next
     * it picks a card and looks for remembered partners. Last it opens a second, and maybe a
     * third, card at random. It always ends by scheduling run() to remove a match or close the
     * cards.
     */
    public void android() {
    	
    	int i, j, k;
    	int cd1 = 0, cd2 = 0, cd3 = 0, anz = 0;
    	
    	serie = false;
    	matchIcon = 0;

    	// Sind gleiche Karten schon bekannt ?
    	for(i=0; i < maxCards; i++) {
    		if(cardAndroid[i] > 0) {
  					// anz == 0 keeps the first complete group found and skips the rest.
  					if(i < (maxCards - 1) && anz == 0) {
  					for(j=i+1; j < maxCards; j++) {
  		    				if(cardAndroid[i] == cardAndroid[j] && anz == 0) {
  		    					// A triple is played here only when all three cards are
  		    					// remembered; two remembered cards of a triple are not enough.
  		    					if(cardGroup[i] == 3 && j < (maxCards - 1)){
  		    						for(k=j+1; k < maxCards; k++) {
  		    							if(cardAndroid[i] == cardAndroid[k]) {
  						    				cd1 = i; cd2 = j; cd3 = k;
  						    				anz = 3;
  						    				break;	
  		    							}
  									}
 		 		    			} else if(cardGroup[i] == 2) {
 		 		    				cd1 = i; cd2 = j;
 		 		    				anz = 2;
 		 		    				break;
 		 		    				}
  		    					}
  		    			}
  					}
   		}
   	}
    	if(anz > 1) {
    		  matchIcon = cardIcon[cd1];
    		  openCard(cd1);
    			openCard(cd2);
    			if(anz == 3) openCard(cd3);
    	} else { 
   	    	// Gibt es gleiche Karten ?
    			anz = 0;
    			// getAndroidCard prefers a card the android has not yet seen, and returns -1 when
    			// fewer than two cards are left.
    			cd1 = getAndroidCard(-1);
    			if(cd1 == -1) {
    				error(0);
    				return;
    			}

    			for(i=0; i < maxCards; i++) {
					// Looks for remembered partners of the picked card: two for a triple, one for
					// a pair.
					if(cardIcon[cd1] == cardAndroid[i] && i != cd1 && anz == 0) {
						if(cardGroup[cd1] == 3 && i < (maxCards - 1)){
							for(k=i+1; k < maxCards; k++) {
								if(cardIcon[cd1] == cardAndroid[k] && k != cd1 && anz == 0) {
									cd2 = i;
									cd3 = k;
									anz = 3;
									break;		
								}
							}
			    			} else if(cardGroup[cd1] == 2) {
			    				anz = 2;
			    				cd2 = i;
			    				break;
							}
		    		}
				}
    		if(anz > 1) {
				matchIcon = cardIcon[cd1];
				openCard(cd1);
				openCard(cd2);
				if(anz == 3) openCard(cd3);
    		} else {
				// Nothing useful is remembered, so a second card is opened at random.
				anz = 0;
				// Noch eine beliebige Karte anklicken
 				
				cd2 = getAndroidCard(cd1);
				if(cd2 == -1) {
					error(0);
					return;
				}
				if(cardIcon[cd1] == cardIcon[cd2]) {
					if(cardGroup[cd1] == 3){
						// Ist die 3. gleiche Karte bekannt ?
						for(k=0; k < maxCards; k++) {
	    						if(cardIcon[cd1] == cardAndroid[k] && k != cd1 && k != cd2 && anz == 0){
								cd3 = k;
								anz = 3;
								break;
							}
						}
	    					if(anz == 0) {
							// die 3. gleiche Karte zufällig anklicken
 			    				do {
						cd3 = getAndroidCard(cd1);
	    		    			} while(cd3 == cd2) ;
							if(cd3 == -1) {
								error(0);
								return;
							}
		    		    		anz = 3;
					}
					// matchIcon is set only if the third card also matches; otherwise three cards
					// show with matchIcon 0 and close after cardOpenTime.
					if(cardIcon[cd1] == cardIcon[cd3]) {
						matchIcon = cardIcon[cd1];
						anz = 3;
					}
				} else {
					anz = 2;
	    			matchIcon = cardIcon[cd1];
				}
				}
				// Mismatched cards are still opened, and openCard may add them to memory for later
				// moves.
				openCard(cd1);
				openCard(cd2);
				if(anz == 3) openCard(cd3);
    		}
    	}

    		// A match is removed after the short delayTime; a miss stays visible for cardOpenTime.
    		if(matchIcon > 0) {
			handler.removeCallbacks(this);
			handler.postDelayed(this, delayTime);
		} else {
			handler.removeCallbacks(this);
			handler.postDelayed(this, cardOpenTime);
		}
    }
     
    /**
     * Returns a random closed card on the board other than cd0, or -1 if fewer than two cards are
     * left. The scan first checks whether any such card is unremembered. If one is, sampling is
     * limited to unremembered cards, and the scan ensures the loop has a candidate.
     */
    int getAndroidCard(int cd0) {
    	
    	int i, cd = -1;
    	boolean unknown = false;
    	
    	if(cardsLeft() >= 2) {
    		// Gibt es noch unbekannte Karten ?
    		for(i=0; i < maxCards; i++) {
    			if(cardAndroid[i] == 0 && cardIcon[i] > 0 && !cardOpen[i] && i != cd0) {
    				unknown = true;
    				break;
    			}
    		}
    		if(unknown) {
    			do {	
    				cd = random.nextInt(maxCards);
		    	} while(cardIcon[cd] == 0 || cardOpen[cd] || cardAndroid[cd] > 0 || cd == cd0);
    		} else {	
    			do {	
    				cd = random.nextInt(maxCards);
		    	} while(cardIcon[cd] == 0 || cardOpen[cd] || cd == cd0);
    		}
    	}
    	return cd;
    }
	
	/**
	 * The one posted step serves two uses: the android's move when newMove asked for it, otherwise
	 * ending a move by removing the matched group or closing the open cards.
	 */
	public void run() {
			
		if(androidWait) {
			androidWait = false;
			android();
		} else {
			if(matchIcon > 0) getCards();
			else closeAllCards();
		}
	}

	/**
	 * Steps every card that is in an animation stage, so cards flipped together move through the
	 * stages together.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		
		int i;
		int anim = 0;
			
		for(i=0; i < maxCards; i++) {
				
			// Stage 1 ended: the face is swapped to the icon or the back, depending on cardOpen,
			// and the second half of the flip starts.
			if(cardAnim[i]==1) {
		    		if(cardOpen[i]) card[i].setImageResource(iconId[cardIcon[i]]);
		    		else card[i].setImageResource(R.drawable.card_back);
				cardAnim[i] = 2;
		    		card[i].startAnimation(turn2Anim);								
					
			} else if(cardAnim[i]==2) {
		    		// Stage 2 ended; if two cards of a triple wait for a third, the open cards
		    		// start shaking.
		    		cardAnim[i] = 0;
		    		if(thirdCard) setShake();
		    		anim = 2;
					
			} else if(cardAnim[i]==3) {
		    		// Removal ended: the slot shows the empty image.
		    		card[i].setImageResource(R.drawable.card_empty);
			        cardAnim[i] = 0;
				anim = 3;
			}
		}
		
		// Acts only when no card is in any stage. If cards finished in different stages, the one
		// seen last in the loop decides what happens.
		if(animFinished()) {
			if(anim == 2) {
		    		// Closing flips done leave no card open, so the next move starts. Opening
		    		// flips leave cards open and wait for the posted run().
		    		if(cardsOpen() == 0) newMove();
			} else if(anim == 3) {
		    		// After a removal, open cards outside the group (e.g. an extra joker card)
		    		// close first; their closing flip ends here again and then starts the next
		    		// move.
		    		if(cardsOpen() > 0) closeAllCards();
		    		else newMove();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
    
    public void gameOver() {
    	
    	if(sound){
    		if(!gameOverSound.isPlaying()) gameOverSound.start();
    	}
    	// Cancels any posted android move or card closing so nothing changes behind the dialog.
    	handler.removeCallbacks(this);

    	final Dialog lostDialog = new Dialog(GameActivity.this);
    	lostDialog.setContentView(R.layout.gameoverdialog);
    	lostDialog.setTitle(getString(R.string.youLose));
    
    	final Button buttonTryAgain = (Button) lostDialog.findViewById(R.id.buttonTryAgain);
    	buttonTryAgain.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				lostDialog.dismiss();
				newTry();
			}
		});
		
		final Button buttonNewGame = (Button) lostDialog.findViewById(R.id.buttonNewGame);
		buttonNewGame.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Level 0 makes the next newLevel deal level 1 again.
				wholeScore = 0;
				level = 0;
				// A new solo game gets the Solo button's 5 jokers and an empty board to deal afresh.
				if(mode == 2) { jokers = 5; createTable(0, 0, 0); }
				lostDialog.dismiss();
				newGame();
			}
		});
    
		final Button buttonQuitGame = (Button) lostDialog.findViewById(R.id.buttonQuitGame);
		buttonQuitGame.setOnClickListener(new OnClickListener() {
	
			public void onClick(View view) {
				lostDialog.dismiss();
				finish();
			}
		});	
    
		// Only language 2 swaps in the English texts; the German title set above stays otherwise.
		if(language == 2) {
			lostDialog.setTitle(getString(R.string.youLoseEng));
			buttonTryAgain.setText(R.string.tryAgainEng);
			buttonNewGame.setText(R.string.newGameEng);
			buttonQuitGame.setText(R.string.quitGameEng);
		}
    
		lostDialog.show();
    }
   
    /**
     * Shakes the open cards to show that a third card of the triple may be tapped; the third tap
     * stops the shaking through removeShake.
     */
    public void setShake() {
    	
    	int i;
    	
    	for(i=0; i < maxCards;i++) {
			
		    if(cardOpen[i]) card[i].startAnimation(shakeAnim);								
		}
    }
    
    public void removeShake() {
    	
    	int i;
    	
    	for(i=0; i < maxCards;i++) {
			
		    if(cardOpen[i]) card[i].clearAnimation();								
		}
    }

    /**
     * Shows a generic error message; tapping OK closes the dialog and ends the activity.
     */
    public void error(int error) {
    	
    	AlertDialog errorDialog = new AlertDialog.Builder(this).create();
	    	errorDialog.setTitle("Error");
	    	errorDialog.setMessage(getString(R.string.errorMessage));
	    	errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    	      @Override
	    	      public void onClick(DialogInterface dialog, int which) {
	    	        dialog.dismiss();
			finish();
	      		}
		});
		errorDialog.show();
    }
    
    public void tutorial() {
    
		final Dialog tutDialog = new Dialog(GameActivity.this);
		tutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		tutDialog.setContentView(R.layout.tutdialog);
	
		final ImageView tutImage = (ImageView) tutDialog.findViewById(R.id.tutImage);
	
		// Only language 2 replaces the help image with the English one.
		if(language == 2) tutImage.setImageResource(R.drawable.help_english);
    
		final Button tutButton = (Button) tutDialog.findViewById(R.id.tutButton);
		tutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				tutDialog.dismiss();
			}
		});	
	
		tutDialog.show();
   }
    
    public void optionsDialog() {
  
    	final Dialog optionsDialog = new Dialog(GameActivity.this);
    	optionsDialog.setContentView(R.layout.optionsdialog);
    
    	if(language == 1) optionsDialog.setTitle("Einstellungen");
    	else optionsDialog.setTitle("Options");
    
    	final CheckBox checkBoxSound = (CheckBox) optionsDialog.findViewById(R.id.checkBoxSound);
    	final RadioGroup radioGroup = (RadioGroup) optionsDialog.findViewById(R.id.languageRadioGroup);
    	final RadioButton radioButtonGerman = (RadioButton) optionsDialog.findViewById(R.id.radioButtonGerman);
    	final RadioButton radioButtonEnglish = (RadioButton) optionsDialog.findViewById(R.id.radioButtonEnglish);
    	final Button buttonOptionsOk = (Button) optionsDialog.findViewById(R.id.buttonOptionsOk);
    
		checkBoxSound.setChecked(sound);
	
		// A language other than 1, including the stored default 0, preselects English. Confirming
		// stores 1 or 2, so 0 is replaced on first save.
		if(language==1) radioButtonGerman.setChecked(true);
		else radioButtonEnglish.setChecked(true);
    
		buttonOptionsOk.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
	
				// Sound takes effect on the next sound played, since every start checks this flag.
				sound = checkBoxSound.isChecked();
				if(radioGroup.getCheckedRadioButtonId() == R.id.radioButtonGerman) {
					language = 1;
				} else language = 2;
				editor.putInt("LANGUAGE", language);
				editor.putBoolean("SOUND", sound);
				editor.commit();
				optionsDialog.dismiss();
			}
		});
   
    	optionsDialog.show();
    }
    
    public void stopSounds() {
    	
		turnSound.stop();
		getSound.stop();
		jokerSound.stop();
		newLevelSound.stop();
		gameOverSound.stop();
    }
    
    /**
     * Turns every card face down without a flip animation and clears all animation stages. The
     * android's memory and the board contents stay as they are.
     */
    public void cleanField() {
    	
    	int i;
    	
        for(i=0; i < maxCards; i++) {
        	cardOpen[i] = false;
        	cardAnim[i] = 0;
        	card[i].clearAnimation();
        	if(cardIcon[i] == 0) card[i].setImageResource(R.drawable.card_empty);
        	else card[i].setImageResource(R.drawable.card_back);
        }
    }

  
 }
