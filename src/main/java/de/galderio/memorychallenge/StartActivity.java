/*
 * Main menu of a memory game that keeps all game state in the private "DATA" preferences and
 * starts GameActivity after writing MODE, LEVEL, SCORE and JOKERS there. onCreate wires the four
 * buttons and warns when the screen is narrower than 320 pixels. onResume reloads every stored
 * value, seeds defaults on first run, records a new high score from a finished normal game and
 * shows it. The click listeners and dialogs write through the editor field created in onResume, so
 * they rely on onResume having run, which Android does before the user can tap anything.
 */
package de.galderio.memorychallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class StartActivity extends Activity {
      // used classes, values, variables
      public Button buttonStartGame, buttonContinueGame, buttonStartSolo;
      public Button buttonOptions;
      /**
       * Copies of the stored best score, the level reached with it and its formatted date,
       * refreshed and possibly replaced in every onResume.
       */
      public int highScore, highLevel;
      public TextView textHighScore, textHighLevel, textHighDate;
      public String highDate;

      /**
       * Mirrors of the stored values, reloaded on each resume; mode 0 is what the start-game
       * button writes and 2 what the solo button writes, while language 1 is German, 2 English and
       * 0 not yet chosen.
       */
      public int level, score, mode, jokers, language;
      public int tutGame, tutSolo;
      public boolean sound = true;

      public SharedPreferences pref;
      /**
       * A fresh editor is taken on each onResume; the listeners and dialogs commit through it,
       * except the continue listener, which takes its own.
       */
      public SharedPreferences.Editor editor;

      /** Called when the activity is first created. */
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          setContentView(R.layout.start);

          // get buttons
          buttonStartGame = (Button) findViewById(R.id.buttonStartGame);
          buttonStartGame.setOnClickListener(buttonStartGameOnClickListener);

          buttonContinueGame = (Button) findViewById(R.id.buttonContinueGame);
          buttonContinueGame
                    .setOnClickListener(buttonContinueGameOnClickListener);

          buttonStartSolo = (Button) findViewById(R.id.buttonStartSolo);
          buttonStartSolo.setOnClickListener(buttonStartSoloOnClickListener);

          buttonOptions = (Button) findViewById(R.id.buttonOptions);
          buttonOptions.setOnClickListener(buttonOptionsOnClickListener);

          // get highscore textViews
          textHighScore = (TextView) findViewById(R.id.textHighscore);
          textHighLevel = (TextView) findViewById(R.id.textHighLevel);
          textHighDate = (TextView) findViewById(R.id.textHighDate);

          // The real display width in pixels decides compatibility; anything under 320 gets the
          // warning dialog, whose OK button closes the activity.
          DisplayMetrics dm = new DisplayMetrics();
          getWindowManager().getDefaultDisplay().getMetrics(dm);

          int wp = dm.widthPixels;

          if (wp < 320) { // check minimum screen width
                // The dialog does not block, so onCreate returns and onResume still runs behind
                // it.
                notCompatible(wp);
          }
      }// onCreate

      @Override
      public void onResume() {
          super.onResume();

          // The intents below carry no extras; the game settings are passed by committing these
          // keys before startActivity.
          pref = getSharedPreferences("DATA", MODE_PRIVATE);

          // get values from Preferences
          editor = pref.edit();
          language = pref.getInt("LANGUAGE", 0);
          mode = pref.getInt("MODE", 0);
          level = pref.getInt("LEVEL", 0);
          score = pref.getInt("SCORE", 0);
          jokers = pref.getInt("JOKERS", 0);
          tutGame = pref.getInt("TUTGAME", 0);
          tutSolo = pref.getInt("TUTSOLO", 0);
          sound = pref.getBoolean("SOUND", true);
          highScore = pref.getInt("HIGHSCORE", 0);
          highLevel = pref.getInt("HIGHLEVEL", 0);
          highDate = pref.getString("HIGHDATE", "");

          // init first run
          if (language == 0) {
                // Dialog.show returns at once, so language is still 0 when it is written below;
                // a tap on a dialog button then saves the choice and relabels the buttons.
                languageDialog();

                editor.putInt("LANGUAGE", language);
                editor.putInt("MODE", 0);
                editor.putInt("LEVEL", 0);
                editor.putInt("SCORE", 0);
                editor.putInt("JOKERS", 0);

                // Tutorial flags start at 1 while scores and the high score start at 0; SOUND
                // starts true, matching the getBoolean fallback above.
                editor.putInt("TUTGAME", 1);
                editor.putInt("TUTSOLO", 1);
                editor.putBoolean("SOUND", true);
                editor.putInt("HIGHSCORE", 0);
                editor.putInt("HIGHLEVEL", 0);
                editor.putString("HIGHDATE", "");
                // commit writes synchronously, so the defaults are stored before this method goes
                // on.
                editor.commit();
          }

          // Runs on every resume; on first run language is still 0 here, so the German labels show
          // until a dialog choice relabels them.
          setButtonText(); // set text on buttons

          // calculate new highscore
          if (mode == 0 && (score > highScore)) {
                // Only mode 0 counts, and only a strictly higher score: stored 120 with a
                // returning score of 150 saves 150, the current level and today's date, while 120
                // again, or any score in mode 2, leaves the record alone.
                highScore = score;
                highLevel = level;
                // The date is formatted once in the default locale's date style and stored as
                // text, so it is later shown exactly as formatted now.
                highDate = DateFormat.getDateInstance().format(
                            Calendar.getInstance().getTime());

                editor.putInt("HIGHSCORE", score);
                editor.putInt("HIGHLEVEL", level);
                editor.putString("HIGHDATE", highDate);
                editor.commit();
          }

          // With no record yet the three views keep whatever text the layout gives them.
          if (highScore > 0) {
                textHighScore.setText("Highscore: " + String.valueOf(highScore));
                textHighLevel.setText("Level " + String.valueOf(highLevel));
                textHighDate.setText(highDate);
          }
      }// onResume

      // menu
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
          // Inflate the menu; this adds items to the action bar if it is present.
          getMenuInflater().inflate(R.menu.gamemenu, menu);
          return true;
      }// onCreateOptionsMenu

      // onOptionsItemSelected
      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
          // Unknown item ids fall through, yet true is still returned for them.
          switch (item.getItemId()) {
          case R.id.menuHelp:
                tutorial();
                break;
          case R.id.menuOptions:
                optionsDialog();
                break;
          }
          return true;
      }

      // OnClick Listener
      View.OnClickListener buttonStartGameOnClickListener = 
	new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A normal game starts at level 0 with score 0 and 3 jokers; commit is
                // synchronous, so these values are stored before GameActivity is launched.
                editor.putInt("MODE", 0);
                editor.putInt("LEVEL", 0);
                editor.putInt("SCORE", 0);
                editor.putInt("JOKERS", 3);
                editor.commit();
                startActivity(new Intent(StartActivity.this,GameActivity.class));
            }
      };

      View.OnClickListener buttonContinueGameOnClickListener =
        new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Does nothing when level is 0; otherwise stores one less than the level read at
                // the last resume, so 4 becomes 3, and leaves MODE, SCORE and JOKERS as they were.
                if (level > 0) {
                    // This local editor shadows the field; both edit the same preferences.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("LEVEL", level - 1);
                    editor.commit();
                    startActivity(new Intent(StartActivity.this, GameActivity.class));
                }
            }

      };

      View.OnClickListener buttonStartSoloOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Solo writes mode 2 and 5 jokers instead of 3; because onResume only records a
                // high score for mode 0, solo scores never become the record.
                editor.putInt("MODE", 2);
                editor.putInt("LEVEL", 0);
                editor.putInt("SCORE", 0);
                editor.putInt("JOKERS", 5);
                editor.commit();
                startActivity(new Intent(StartActivity.this, GameActivity.class));
            }
      };

      View.OnClickListener buttonOptionsOnClickListener = 
          new View.OnClickListener() {
              @Override
              public void onClick(View arg0) {
                  optionsDialog();
              }
      };

//----------------Functions----------------
      /*
       * languageDialog
       * A Dialog showing the selectable languages
       */
      public void languageDialog() {
          // Picking a language saves it at once and shows the buttons in that language.
          final Dialog langDialog = new Dialog(this);
          langDialog.setContentView(R.layout.languagedialog);
          langDialog.setTitle("Choose language");


          // Each button fixes the language, commits it at once and relabels the menu before
          // dismissing; closing the dialog with back instead leaves LANGUAGE at 0, so the dialog
          // appears again on the next resume.
          Button buttonGerman = (Button) langDialog.findViewById(R.id.buttonGerman);
          buttonGerman.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    language = 1;
                    editor.putInt("LANGUAGE", language);
                    editor.commit();
                    setButtonText();
                    langDialog.dismiss();
                }
          });

          Button buttonEnglish = (Button) langDialog.findViewById(R.id.buttonEnglish);
          buttonEnglish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    language = 2;
                    editor.putInt("LANGUAGE", language);
                    editor.commit();
                    setButtonText();
                    langDialog.dismiss();
                }
          });
          langDialog.show();
      } // languageDialog

      /*
       * tutorial
       * the tutorial image
       */
      public void tutorial() {
          final Dialog tutDialog = new Dialog(this);
          // requestWindowFeature has to come before setContentView, or the dialog throws.
          tutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

          tutDialog.setContentView(R.layout.tutdialog);

          ImageView tutImage = (ImageView) tutDialog.findViewById(R.id.tutImage);
          // Only English swaps the image; language 1 or 0 keeps the image set in the layout.
          if (language == 2) {
                tutImage.setImageResource(R.drawable.help_english);
          }

          Button tutButton = (Button) tutDialog.findViewById(R.id.tutButton);
          tutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutDialog.dismiss();
                }
          }); // setOnClick Listener
          tutDialog.show();
      } // tutorial

      /*
       * optionsDialog
       * A Dialog showing the selectable options
       */
      public void optionsDialog() {
          final Dialog optionsDialog = new Dialog(this);
          optionsDialog.setContentView(R.layout.optionsdialog);
          // Only language 1 gets the German title; any other value, including 0, gets English.
          if (language == 1) { // deutsch
                optionsDialog.setTitle("Einstellungen");
          } 
          else { // english
                optionsDialog.setTitle("Options");
          }
          final CheckBox checkBoxSound = (CheckBox) optionsDialog.findViewById(R.id.checkBoxSound);
          final RadioGroup radioGroup = (RadioGroup) optionsDialog.findViewById(R.id.languageRadioGroup);
          final RadioButton radioButtonGerman = (RadioButton) optionsDialog.findViewById(R.id.radioButtonGerman);
          final RadioButton radioButtonEnglish = (RadioButton) optionsDialog.findViewById(R.id.radioButtonEnglish);

          Button buttonOptionsOk = (Button) optionsDialog.findViewById(R.id.buttonOptionsOk);

          checkBoxSound.setChecked(sound);

          // The preselected button follows the same rule, so German is checked only for language
          // 1.
          if (language == 1) {
                radioButtonGerman.setChecked(true);
          } 
          else { // english
                radioButtonEnglish.setChecked(true);
          }

          buttonOptionsOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is saved unless OK is tapped; any selection other than the German
                    // button, including none, is stored as English.
                    sound = checkBoxSound.isChecked();
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonGerman) {
                          language = 1;
                    } else {
                          language = 2;
                    }

                    editor.putInt("LANGUAGE", language);
                    editor.putBoolean("SOUND", sound);
		    editor.commit();

                    optionsDialog.dismiss();

                    // Relabelling after the commit makes the menu match the language just stored.
                    setButtonText(); // reset text on buttons
                }
             }); // onClick Listener
             optionsDialog.show();
      } // optionsDialog

      /*
       * setButtonText
       * Initialisation of the button texts for german and english
       */
      public void setButtonText() {
          // Only 2 selects English; 0 and 1 both give the German labels.
          if (language == 2) { // English
                buttonStartGame.setText(R.string.startGameEng);
                buttonContinueGame.setText(R.string.continueGameEng);
                buttonStartSolo.setText(R.string.startSoloEng);
                buttonOptions.setText(R.string.optionsEng);
          } 
          else { // German (default)
                buttonStartGame.setText(R.string.startGame);
                buttonContinueGame.setText(R.string.continueGame);
                buttonStartSolo.setText(R.string.startSolo);
                buttonOptions.setText(R.string.options);
          }
      }

      /*
       * notCompatible
       * screen density is not supported
       */
      public void notCompatible(int wp) {
          // The message is in both languages because onCreate runs before onResume reads LANGUAGE,
          // so no language is known yet.
          CharSequence text = "Your screen density is not supported" + "\nIhre Displayauflösung wird nicht unterstützt";

          AlertDialog errorDialog = new AlertDialog.Builder(this).create();

          errorDialog.setTitle("Sorry");

          errorDialog.setMessage(text);

          // Tapping OK closes the dialog and finishes the activity, leaving the menu.
          errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
          });
          errorDialog.show();
      }

  } // StartActivity
/* EOF */
