/*
 * Adds a device from an identifier, login and password. Save checks the input with checkData and
 * sets connectState to 1. connectLoop then steps a state machine on the UI thread every 500ms,
 * while timerLoop counts timeoutCounter down once a second. The machine finds an address and
 * starts a request, then polls the answer. It stores the device and waits for the user to confirm,
 * then finishes, or shows an error and returns to idle. onResume builds everything and starts both
 * threads, and onPause calls closeAll, which ends them.
 */
package com.cymevia.cymevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymevia.cymevia.extensiones.SaveAPI;
import com.cymevia.cymevia.extensiones.UDP;
import com.cymevia.cymevia.extensiones.XML;
import com.cymevia.cymevia.extensiones.devices;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewGGG extends Activity {

	/**
	 * Counted in timerLoop ticks of about one second, so a request gets about 20 seconds before it
	 * times out.
	 */
	public static final int TimeOutConnection = 20;

	private XML xml;
	private UDP udp;
	private SaveAPI deviceList;
	/**
	 * 0 idle, 1 start request, 2 poll answer, 3 saved and waiting for the dialog's OK, 4 leave the
	 * screen.
	 */
	int connectState = 0;
	boolean stopped = false;
	/**
	 * Each loop thread copies this value when it starts and runs only while it still matches.
	 * closeAll increments it, so old threads stop even if a later onResume sets stopped back to
	 * false before they check.
	 */
	volatile int loopGeneration = 0;
	String gggId = "";
	String gggLogin = "";
	String gggPassword = "";
	int timeoutCounter = 0;
	ProgressDialog waitDialog;

	private EditText tLogin;
	private EditText tPassword;
	private EditText tUDI;

	private void connectLoop() {
		final int generation = loopGeneration;
		Thread connectThread = new Thread() {
			public void run() {
				while (!stopped && generation == loopGeneration) {
					// All state work is posted to the UI thread, so dialogs and xml calls run
					// there; the background thread only sets the pace.
					runOnUiThread(new Runnable() {
						public void run() {
							if (connectState == 0) {
								if (waitDialog != null) {
									if (waitDialog.isShowing()) {
										waitDialog.dismiss();
									}
								}
							} else if (connectState == 1 && udp != null) {
								if (waitDialog != null) {
									if (!waitDialog.isShowing()) {
										waitDialog.show();
									}
								}
								// INIT THE CONNECTION FOR NEW DEVICE
								String foundAddr = udp
										.findIPForThisID(gggId);

								String addr = "";
								// A lookup result that is null or shorter than 5 characters counts
								// as not found, and the device is then reached through a hostname
								// built from its id.
								if (foundAddr != null && foundAddr.length() >= 5) {
									addr = "http://" + foundAddr;
								} else {
									addr = "https://" + gggId + ".my-cymevia.com";
								}

								xml.reset();
								xml.setCurrentAddress(addr);
								xml.setCurrentLogin(gggLogin);
								xml.setCurrentPass(gggPassword);
								xml.getFastInfoFromGGGWithAddress();
								// The timeout is armed here, before moving to state 2, so polling
								// always starts with the full count.
								timeoutCounter = TimeOutConnection;
								connectState++;

							} else if (connectState == 2) {
								Map<String, String> answer = xml.getAnswerFastInfoFromGGGwithAddress();
								// The answer must hold a numeric "error" entry. Positive means the
								// device answered, negative means failure, and zero leaves the
								// state at 2, so it is polled again on the next tick.
								int error = Integer.parseInt(answer.get("error"));
								String errorCode = answer.get("errorcode");
								String name = answer.get("name");
								if (name == null)
									name = "";
								if (error > 0) {
									// OK! DEVICE CONNECTED SUCCESFULLY
									if (waitDialog != null) {
										if (waitDialog.isShowing()) {
											waitDialog.dismiss();
										}
									}
									// Error 2 gets the restricted-access message; any other
									// positive value gets the plain message. In both cases the
									// device is stored below.
									if (error == 2) {
										// ALERT! DEVICE FOUND BUT ACCESS RESTRICTED
										AlertDialog.Builder builder = new AlertDialog.Builder(
												NewGGG.this);
										builder.setTitle("Info");
										builder.setCancelable(false);
										builder.setMessage("Device saved.\nThe access to this Cymevia 2 is currently restricted."
												+ "Try later");

										builder.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														connectState = 4;
													}
												});
										builder.setIcon(android.R.drawable.ic_dialog_alert)
												.show();
									} else {
										if (waitDialog != null) {
											if (waitDialog.isShowing()) {
												waitDialog.dismiss();
											}
										}
										AlertDialog.Builder builder = new AlertDialog.Builder(
												NewGGG.this);
										builder.setTitle("Info");
										builder.setCancelable(false);
										builder.setMessage("Device saved");
										builder.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														connectState = 4;
													}
												});
										builder.setIcon(android.R.drawable.ic_dialog_alert)
												.show();
									}
									devices device = new devices();
									device.gggID = gggId;
									device.gggPass = gggPassword;
									device.gggName = name;
									device.gggLog = gggLogin;
									deviceList.addNewDevice(device);
									// State 3 does nothing in the loop, which idles until the
									// dialog's OK sets state 4.
									connectState = 3;

								}
								else if (timeoutCounter == 0) {
									error = -1;
									errorCode = "Request Timeout";
								}
								if (error < 0) {
									// ALERT! CONNECTION FAILED
									if (waitDialog != null) {
										if (waitDialog.isShowing()) {
											waitDialog.dismiss();
										}
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											NewGGG.this);
									builder.setTitle("Info");
									builder.setCancelable(false);
									builder.setMessage(xml
											.getErrorText(errorCode));
									builder.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									builder.setIcon(android.R.drawable.ic_dialog_alert)
											.show();

									// Going back to idle lets the user edit the fields and press
									// Save again.
									connectState = 0;
								}

							} else if (connectState == 4) {
								if (waitDialog != null) {
									if (waitDialog.isShowing()) {
										waitDialog.dismiss();
									}
								}
								// Stores index 1 under "newDevice" before closing. commit writes
								// it synchronously, so it is saved before the activity goes away.
								SharedPreferences sharedPreferences = getSharedPreferences("newDevice",Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putInt("index", 1);
								editor.commit();
							finish();
							onBackPressed();
							}
						}
					});
					try {
						// A 500ms pace means state 2 is checked about twice a second until the
						// answer or the timeout.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		connectThread.start();
	}

	/**
	 * Does nothing when no activity is given or no view has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus != null) {
				inputMethodManager.hideSoftInputFromWindow(currentFocus
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void timerLoop() {
		final int generation = loopGeneration;
		Thread timerThread = new Thread() {
			public void run() {
				while (!stopped && generation == loopGeneration) {
					// The count stops at 0 and does not go negative. From 20, it reaches 0 after
					// about 20 ticks, which is what state 2 treats as a timeout.
					timeoutCounter--;
					if (timeoutCounter < 0) {
						timeoutCounter = 0;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		timerThread.start();
	}

	/**
	 * Checks all three fields every time. Each bad field opens its own dialog, so several may
	 * stack, and the result is false if any check failed.
	 */
	public boolean checkData() {
		boolean res = true;
		int numero = ((EditText) findViewById(R.id.editTextPassword)).getText()
				.length();
		if (numero == 0) {
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
					NewGGG.this);
			alertDialog2.setTitle("Invalid CymeVia Password")
					.setMessage("Cannot be empty")
					.setNeutralButton("Ok", new OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).show();
			res = false;
		}
		numero = ((EditText) findViewById(R.id.editTextLogin)).getText()
				.length();
		if (numero == 0) {
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
					NewGGG.this);
			alertDialog2.setTitle("Invalid CymeVia Login")
					.setMessage("Cannot be empty")
					.setNeutralButton("Ok", new OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).show();
			res = false;
		}
		Pattern pattern;
		Matcher matcher;
		CharSequence inputStr = ((EditText) findViewById(R.id.editTextIdentifier))
				.getText();
		// Exactly 10 hex digits in either case. For example "0A1b2C3d4E" passes, while 9 digits or
		// any "G" fails.
		String regHex = "^[0-9A-Fa-f]{10}$";
		pattern = Pattern.compile(regHex);
		matcher = pattern.matcher(inputStr);

		if (!matcher.matches()) {
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
					NewGGG.this);
			alertDialog2
					.setTitle("Invalid CymeVia UDI")
					.setMessage("Please use letters from A to F or numbers")
					.setNeutralButton("Ok", new OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).show();
			res = false;
		}

		return res;
	}

	/**
	 * Stops both loop threads through the flag and the generation. udp is stopped and cleared so
	 * the next onResume builds a new one, while xml is stopped but kept for reuse.
	 */
	public void closeAll() {

		stopped = true;
		loopGeneration++;

		if (waitDialog != null) {
			waitDialog.dismiss();
		}

		if (udp != null) {
			udp.stop();
			udp = null;
		}

		if (xml != null) {
			xml.stopXML();
		}



		Log.v("debug", "--------------------------------------");
		Log.v("debug", "---------> CLOSE ALL NewGGG <---------");
		Log.v("debug", "--------------------------------------");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before any content view is set; here the layout is set later, in
		// onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // for No title bar
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Leaving the foreground ends the loops and the network helpers; onResume rebuilds the
		// layout and restarts them.
		closeAll();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.v("debug", "--------------------------------------");
		Log.v("debug", "---------> INIT ALL NewGGG <----------");
		Log.v("debug", "--------------------------------------");

		if (xml == null) {
			xml = XML.createXML();
		}

		if (udp == null) {
			udp = new UDP(this);
		}

		// A new device store is taken and initialised on every resume.
		deviceList = SaveAPI.createSaveAPI();
		deviceList.initSaveAPI(this);

		connectState = 0;
		stopped = false;
		timeoutCounter = 0;
		setContentView(R.layout.new_ggg);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View rootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		setupUI(rootView);

		Typeface typeFaceLight = Typeface.createFromAsset(getResources()
				.getAssets(), "fonts/Lato-Light.ttf");
		TextView textViewAddCymeviaDevice = findViewById(R.id.textViewAddCymeviaDevice);
		textViewAddCymeviaDevice.setTypeface(typeFaceLight);

		tUDI = findViewById(R.id.editTextIdentifier);
		tUDI.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(tUDI, InputMethodManager.SHOW_IMPLICIT);

		tLogin = findViewById(R.id.editTextLogin);
		tPassword = findViewById(R.id.editTextPassword);

		// No suggestions combined with visible-password input turns off autocorrect while still
		// showing the typed text.
		tUDI.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		tLogin.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		tPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		connectState = 0;
		stopped = false;
		timeoutCounter = 0;

		// Both threads start with the generation current at this point and stop at the next
		// closeAll.
		connectLoop();
		timerLoop();

		Button buttonSave = findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Id and login are lowercased, while the password keeps its case and loses only
				// leading and trailing whitespace.
				gggId = tUDI.getText().toString().toLowerCase();
				gggLogin = tLogin.getText().toString().toLowerCase();
				gggPassword = tPassword.getText().toString();
				gggPassword = gggPassword.trim();
				boolean res = checkData();
				if (res) {
					// Only a valid form starts the connection; the loop picks up state 1 on its
					// next tick.
					connectState = 1;
				}
			}
		});
		// The dialog is built after the loops start; their UI work checks it for null before use.
		waitDialog = new ProgressDialog(this);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage("wait please...");
		waitDialog.setIndeterminate(true);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Walks the whole view tree and gives every view except text fields a touch listener that
	 * hides the keyboard. The listener returns false, so the touched views still handle the touch.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(NewGGG.this);
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}

	}
}
